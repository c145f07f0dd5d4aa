/*
 * Stand-in for ExoPlayer's extractor sample source. prepare() reads all of the media through the
 * data source it was given and takes the duration and the video size from the MP4 header
 * (isoparser); media that is not an MP4 throws. It extracts no samples.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.googlecode.mp4parser.MemoryDataSourceImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ExtractorSampleSource {

    private final Uri uri;
    private final DataSource dataSource;

    public long durationMs;
    public int width;
    public int height;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    public void prepare() throws IOException {
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        dataSource.open(new DataSpec(uri, 0, -1));
        try {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                media.write(buffer, 0, read);
            }
        } finally {
            dataSource.close();
        }
        byte[] bytes = media.toByteArray();
        // An MP4 opens with its ftyp box; other bytes would make isoparser size boxes from noise.
        if (bytes.length < 8 || !"ftyp".equals(new String(bytes, 4, 4, StandardCharsets.ISO_8859_1))) {
            throw new IOException("Not an MP4: " + uri);
        }
        MovieBox movie = new IsoFile(new MemoryDataSourceImpl(bytes)).getMovieBox();
        MovieHeaderBox header = movie == null ? null : movie.getMovieHeaderBox();
        if (header == null) {
            throw new IOException("No movie header: " + uri);
        }
        durationMs = header.getDuration() * 1000 / header.getTimescale();
        for (TrackBox track : movie.getBoxes(TrackBox.class)) {
            if ("vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                width = (int) track.getTrackHeaderBox().getWidth();
                height = (int) track.getTrackHeaderBox().getHeight();
            }
        }
    }
}
