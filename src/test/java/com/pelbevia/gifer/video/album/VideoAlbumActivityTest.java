/*
 * Drives VideoAlbumActivity against MediaProvider, a content provider registered under the media
 * authority. The provider's rows come from the static videos list and its thumbnail lookups from
 * the thumbnails map, while an external ffmpeg process writes the mp4, 3gp and png files into a
 * temporary folder. openAlbum registers the provider and builds the activity while the video query
 * is held on a latch, so the loading view can be seen before any rows arrive. The tests cover
 * folder grouping and order, thumbnails, the start of the converter, the empty state with its
 * buttons, and FolderNameComparator and VideoFolder parceling used directly.
 */
package com.pelbevia.gifer.video.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbevia.gifer.video.bean.FolderNameComparator;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.bean.VideoFolder;
import com.pelbevia.gifer.video.encode.VideoConvertActivity;
import com.pelbevia.gifer.video.record.VideoRecordActivity;
import com.pelbevia.myv2g.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The album under a media provider of the test's own, with mp4s and thumbnails made by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class VideoAlbumActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because Robolectric creates MediaProvider itself and the provider has no other way to
     * reach the test's data; tests that open the album clear videos first.
     */
    static final List<Object[]> videos = new ArrayList<>();
    static final Map<String, String> thumbnails = new HashMap<>();
    /**
     * A one-slot array so the provider always sees the latch openAlbum puts in fresh for each
     * album.
     */
    static final CountDownLatch[] queryAllowed = new CountDownLatch[1];

    /** Video rows, once the test allows the query; thumbnail paths by video_id. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A query on the video table blocks until the test counts the latch down, giving up
            // after 10 s; any other URI is treated as a thumbnail lookup.
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                try {
                    queryAllowed[0].await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videos.forEach(cursor::addRow);
            } else if (thumbnails.containsKey(selection.replaceAll("\\D", ""))) {
                cursor.addRow(new Object[]{thumbnails.get(selection.replaceAll("\\D", ""))});
            }
            return cursor;
        }

        /**
         * The remaining operations do nothing and return null or 0.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs ffmpeg quietly, overwriting with -y, with the given arguments and the output path last;
     * a nonzero exit fails the test.
     */
    private File ffmpeg(String name, String... args) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // Needed for outputs in subfolders such as Alpha/clip.3gp.
        out.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(List.of(args));
        command.add(out.getPath());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return out;
    }

    /** A row in VideoFolderLoader.PROJECTION's order. */
    private static void addVideo(int id, File file, String mime) {
        // Columns six and seven get 100 * id, and the tests expect a higher id to sort first as
        // the newer video. The size column is 0 for a file that does not exist.
        videos.add(new Object[]{id, file.getPath(), file.length(), file.getName(), file.getName(),
                100 * id, 100 * id, mime, 64, 48, 2000L, "64x48"});
    }

    private VideoAlbumActivity openAlbum() {
        // A new latch for each open, so the query blocks again even after an earlier album
        // released one.
        queryAllowed[0] = new CountDownLatch(1);
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        VideoAlbumActivity album = Robolectric.buildActivity(VideoAlbumActivity.class).setup().get();
        // Asserted while the query is still blocked; the countdown after it lets the load finish.
        assertEquals(View.VISIBLE, album.findViewById(R.id.loading_view).getVisibility());
        queryAllowed[0].countDown();
        return album;
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Each round advances the main looper by 50 ms of fake time, then sleeps 10 ms so
        // background loads can post results; the test fails after 200 rounds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns 0 while no bitmap is shown, so idleUntil keeps polling until the decoded thumbnail's
     * width matches.
     */
    private static int thumbnailWidth(RecyclerView list, int position) {
        View item = list.getLayoutManager().findViewByPosition(position);
        Object drawable = ((ImageView) item.findViewById(R.id.album_item_iv)).getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Test
    public void listsMp4sByFolderWithThumbnailsAndOpensTheConverter() throws Exception {
        videos.clear();
        // A 1 s, 64x48, 10 fps test pattern serves as the source copied into every mp4.
        File movie = ffmpeg("src.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-pix_fmt", "yuv420p");
        // Ids follow this order: old.mp4 is 1, only.mp4 is 2 and new.mp4 is 3, so new.mp4 is the
        // newest in Alpha.
        String[] names = {"Alpha/old.mp4", "beta/only.mp4", "Alpha/new.mp4"};
        for (int id = 1; id <= names.length; id++) {
            File video = new File(tmp.getRoot(), names[id - 1]);
            video.getParentFile().mkdirs();
            Files.copy(movie.toPath(), video.toPath());
            addVideo(id, video, "video/mp4");
            // Width 20 + 10 * id marks which video a shown thumbnail belongs to: 30 for id 1, 40
            // for id 2 and 50 for id 3.
            String scale = "scale=" + (20 + 10 * id) + ":20";
            thumbnails.put("" + id, ffmpeg(id + ".png", "-i", video.getPath(), "-vf", scale, "-frames:v", "1").getPath());
        }
        // A 3gp row in Alpha and a row whose file does not exist; Alpha's expected count of 2
        // means neither is listed.
        addVideo(4, ffmpeg("Alpha/clip.3gp", "-i", movie.getPath(), "-c", "copy", "-f", "3gp"), "video/3gpp");
        addVideo(5, new File(tmp.getRoot(), "Alpha/gone.mp4"), "video/mp4");

        VideoAlbumActivity album = openAlbum();
        RecyclerView folders = album.findViewById(R.id.video_album_rv);
        // Two folder rows once loading ends: Alpha and beta.
        idleUntil(() -> folders.getChildCount() == 2);
        assertEquals(View.GONE, album.findViewById(R.id.loading_view).getVisibility());

        // Folders by name, videos newest first; a thumbnail's width tells its video (id * 10 + 20).
        Object[][] expected = {{"Alpha", "new.mp4", 50, 30}, {"beta", "only.mp4", 40}};
        // expected[f] holds the folder name, then the video that clicking position 0 must open,
        // then one thumbnail width per video in list order, so its length minus 2 is the video
        // count.
        for (int f = 0; f < 2; f++) {
            View row = folders.getLayoutManager().findViewByPosition(f);
            assertEquals(expected[f][0], ((TextView) row.findViewById(R.id.album_name)).getText().toString());
            RecyclerView list = row.findViewById(R.id.album_list);
            assertEquals(expected[f].length - 2, list.getAdapter().getItemCount());
            for (int v = 2; v < expected[f].length; v++) {
                int position = v - 2, width = (int) expected[f][v];
                idleUntil(() -> thumbnailWidth(list, position) == width);
            }
            // Clicking the first video must start VideoConvertActivity with that video's data
            // under "extra_video_data_key".
            list.getLayoutManager().findViewByPosition(0).performClick();
            Intent started = shadowOf(album).getNextStartedActivity();
            assertEquals(VideoConvertActivity.class.getName(), started.getComponent().getClassName());
            VideoData data = started.getParcelableExtra("extra_video_data_key");
            assertEquals(expected[f][1], new File(data.getData()).getName());
        }

        // Rebound to "old" while its load for "new" runs (and "old" runs in another holder), a
        // holder takes no late thumbnail of "new".
        RecyclerView alpha = folders.getLayoutManager().findViewByPosition(0).findViewById(R.id.album_list);
        VideoItemAdapter adapter = (VideoItemAdapter) alpha.getAdapter();
        // Two extra holders made straight from the adapter, outside the list's own recycling.
        VideoItemAdapter.VideoItemViewHolder other = adapter.createItemHolder(alpha, 0);
        VideoItemAdapter.VideoItemViewHolder rebound = adapter.createItemHolder(alpha, 0);
        // other loads position 1, while rebound binds position 0 and at once position 1, so its
        // load for position 0 is still running when it is rebound.
        adapter.bindItem(other, 1);
        adapter.bindItem(rebound, 0);
        adapter.bindItem(rebound, 1);
        // Once other's view has an imageUrl, the position 1 load is back; a further 500 ms of
        // looper time gives any late result a chance to reach rebound.
        idleUntil(() -> ReflectionHelpers.getField(other.thumbView, "imageUrl") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // rebound's view must still have a null imageUrl, read by reflection.
        assertNull(ReflectionHelpers.getField(rebound.thumbView, "imageUrl"));
    }

    @Test
    public void noVideosShowsTheEmptyViewAndTheCameraButtonOpensTheRecorder() throws Exception {
        videos.clear();
        VideoAlbumActivity album = openAlbum();
        // With no rows, the empty view shows, and both the loading view and the folder list are
        // gone.
        idleUntil(() -> album.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, album.findViewById(R.id.loading_view).getVisibility());
        assertEquals(View.GONE, album.findViewById(R.id.video_album_rv).getVisibility());

        album.findViewById(R.id.ad_btn).performClick();
        // A click on ad_btn starts no activity.
        assertNull(shadowOf(album).getNextStartedActivity());
        album.findViewById(R.id.camera_btn).performClick();
        Intent started = shadowOf(album).getNextStartedActivity();
        assertEquals(VideoRecordActivity.class.getName(), started.getComponent().getClassName());
        // The camera button starts VideoRecordActivity and finishes the album.
        assertTrue(album.isFinishing());
    }

    @Test
    public void foldersSortByFirstLetterAndVideosNewestFirst() {
        List<VideoFolder> folders = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            VideoFolder folder = new VideoFolder();
            // Names start with one of five letters, lower case for even i and upper case for odd.
            // For example, i = 1 gives 'A' + 7 % 5 = 'C', so sorting by first letter must ignore
            // case.
            folder.setName((char) ((i % 2 == 0 ? 'a' : 'A') + (i * 7) % 5) + "folder" + i);
            folders.add(folder);
        }
        VideoFolder unnamed = new VideoFolder();
        // An unnamed folder, put at index 30, must end up last among 41 and compare equal to
        // another unnamed folder.
        folders.add(30, unnamed);
        Collections.sort(folders, new FolderNameComparator());
        // Only first letters are compared, with case folded, so order within one letter is not
        // checked.
        for (int i = 1; i < 40; i++) {
            char previous = Character.toLowerCase(folders.get(i - 1).getName().charAt(0));
            assertTrue(previous <= Character.toLowerCase(folders.get(i).getName().charAt(0)));
        }
        assertEquals(unnamed, folders.get(40));
        assertEquals(0, new FolderNameComparator().compare(unnamed, new VideoFolder()));

        // A folder rebuilt from a parcel still sorts its videos.
        VideoFolder folder = new VideoFolder();
        // Added out of order: 100, 300, 200.
        for (int added : new int[]{100, 300, 200}) {
            VideoData video = new VideoData();
            video.setDateAdded(added);
            folder.addVideo(video);
        }
        Parcel parcel = Parcel.obtain();
        folder.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before it is read back.
        parcel.setDataPosition(0);
        VideoFolder restored = VideoFolder.CREATOR.createFromParcel(parcel);
        // After the parcel round trip, sortVideos must put the highest dateAdded, 300, first.
        restored.sortVideos();
        assertEquals(300, restored.getVideos().get(0).getDateAdded());
    }
}
