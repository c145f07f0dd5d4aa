/*
 * Builds the renderer set for one piece of media and hands it to a VideoPlayer. prepare picks a
 * byte source by sourceType: a generic URI source, a content source or an AES-decrypting file
 * source. It wraps that source in one extractor sample source, which is shared by the video and
 * audio renderers, and may add a SubRip text renderer. The resulting array goes back through the
 * player's package-private prepare. Playback always starts at window 0, position 0.
 */
package com.android.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.text.TextUtils;

import com.android.player.crypto.ContentDataSource;
import com.android.player.crypto.EncryptedFileDataSource;
import com.android.player.util.StringDecoder;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.util.DigestUtils;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.video.bean.VideoInfo;

import java.io.File;

/**
 * release does no work, so each VideoPlayer.prepare call simply makes prepare build a fresh
 * renderer set.
 */
public class MediaSourceFactory implements VideoPlayer.SourceProvider {

    private static final byte[] keyBytes = hexToBytes(StringDecoder.decode(
            "_hgueqrscea`sbfbrpstctgbaeafqcue"));
    private static final byte[] ivBytes = hexToBytes(StringDecoder.decode(
            "_ph`faf`eptecagc_hggdqgqgahrrq_d"));

    private final Context context;
    private final String userAgent;
    private final Uri uri;
    private final int sourceType;
    /**
     * When this is null, or its cover URL is empty, prepare builds no text renderer.
     */
    private VideoInfo videoInfo;

    /**
     * Both start fields are fixed at zero by the constructor and are read by the VideoPlayer
     * constructor before it creates its ExoPlayer instance.
     */
    private final int startWindowIndex;
    private final int startPositionMs;

    public MediaSourceFactory(Context context, String userAgent, Uri uri, int sourceType) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.sourceType = sourceType;
        startWindowIndex = 0;
        startPositionMs = 0;
    }

    /**
     * The cache file is named by the MD5 digest of the full URL string, so two URLs that differ
     * only in a query parameter map to different files.
     */
    public static Uri resolveUri(String videoUrl) {
        File file = new File(FileUtils.getSubtitleDir(MainApplication.getInstance()),
                DigestUtils.md5(videoUrl));

        // file指代的文件存在的话，就放回file构造的uri，否则uri为videoUrl
        return file.exists() ? Uri.fromFile(file) : Uri.parse(videoUrl);
    }

    /**
     * Converts pairs of hex digits to bytes, high nibble first: "1f" gives (1 << 4) + 15 = 31. The
     * input must have even length, or charAt(i + 1) runs past the end and throws
     * StringIndexOutOfBoundsException.
     */
    private static byte[] hexToBytes(String hex) {
        hex = hex.toLowerCase();
        final int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    @Override
    public void release() {
    }

    @Override
    public void prepare(VideoPlayer player) {
        // Allocates in 64 KiB units; the 16 MiB buffer limit given to the extractor below equals
        // 256 such units.
        DefaultAllocator allocator = new DefaultAllocator(65536);

        DataSource dataSource;
        // 0 selects DefaultUriDataSource, 1 a ContentDataSource for the uri, and any other value,
        // negatives included, the encrypted file source.
        switch (sourceType) {
            case 0:
                dataSource = new DefaultUriDataSource(context, userAgent);
                break;
            case 1:
                dataSource = new ContentDataSource(uri);
                break;
            default:
                dataSource = new EncryptedFileDataSource(uri);
                break;
        }
        // One sample source feeds both the video and the audio renderer, so the container is
        // extracted once and its tracks are split between them.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource,
                allocator, 16 * 1024 * 1024);
        // 5000 is the allowed joining time in milliseconds, and 50 is the dropped-frame count at
        // which onDroppedFrames is raised, a callback VideoPlayer leaves empty.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource,
                MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, 5000,
                player.getHandler(), player, 50);
        // No DRM session manager is given; events arrive on the player's handler, and output goes
        // to the music audio stream.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                MediaCodecSelector.DEFAULT, null, true, player.getHandler(), player,
                AudioCapabilities.getCapabilities(context),
                AudioManager.STREAM_MUSIC);

        TextTrackRenderer textRenderer = null;
        // Subtitles come from the cover URL field, resolved to a locally cached file when one
        // exists.
        if (videoInfo != null && !TextUtils.isEmpty(videoInfo.getCoverUrl())) {
            DefaultUriDataSource textDataSource = new DefaultUriDataSource(
                    context, null, userAgent);
            Uri subtitleUri = resolveUri(videoInfo.getCoverUrl());
            // The sidecar is declared as SubRip with no track id and no language.
            SingleSampleSource source = new SingleSampleSource(subtitleUri, textDataSource,
                    MediaFormat.createTextFormat(null, "application/x-subrip", MediaFormat.NO_VALUE,
                            -2L, null));
            textRenderer = new TextTrackRenderer(source, player, player.getHandler().getLooper());
        }

        // Slots follow VideoPlayer's convention of 0 for video, 1 for audio and 2 for text. Unset
        // slots, slot 3 included, are replaced with dummy renderers in VideoPlayer.prepare, and no
        // bandwidth meter is passed.
        TrackRenderer[] renderers = new TrackRenderer[4];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        if (textRenderer != null) {
            renderers[2] = textRenderer;
        }
        player.prepare(renderers,null);
    }

    @Override
    public int getStartWindowIndex() {
        return startWindowIndex;
    }

    @Override
    public int getStartPositionMs() {
        return startPositionMs;
    }
}
