/*
 * Home screen: it sets the layout and toolbar, then makes each of four views open its own activity
 * when tapped. Every click goes through CommonUtils.startActivitySafely instead of calling
 * startActivity directly.
 */
package com.pelbevia.gifer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pelbevia.gifer.util.CommonUtils;
import com.pelbevia.gifer.video.album.VideoAlbumActivity;
import com.pelbevia.gifer.video.gif.MyGifsActivity;
import com.pelbevia.gifer.video.more.MoreActivity;
import com.pelbevia.gifer.video.record.VideoRecordActivity;
import com.pelbevia.myv2g.R;

/**
 * The start: four entries, each opening its screen.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        bind(R.id.home_album, VideoAlbumActivity.class);
        bind(R.id.home_record, VideoRecordActivity.class);
        bind(R.id.home_my_gifs, MyGifsActivity.class);
        bind(R.id.home_more, MoreActivity.class);
    }

    /**
     * The target is final so the anonymous listener can capture it. The id must exist in
     * activity_home, or findViewById returns null and setting the listener throws.
     */
    private void bind(int id, final Class<?> target) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An explicit intent, so the target activity is chosen by class alone.
                CommonUtils.startActivitySafely(HomeActivity.this, new Intent(HomeActivity.this, target));
            }
        });
    }
}
