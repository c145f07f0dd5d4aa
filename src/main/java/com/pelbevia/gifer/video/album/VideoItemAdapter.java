/*
 * Shows one folder's videos as a horizontal strip of thumbnails and opens VideoConvertActivity for
 * a tapped video. Binding a row asks VideoThumbnailManager for the thumbnail's file path and loads
 * that path into the VolleyImageView. When the path arrives, holder.data tells whether the holder
 * still shows the same video. A tap passes the VideoData to the converter as an intent extra, with
 * a 500 ms throttle kept per adapter.
 */
package com.pelbevia.gifer.video.album;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.extra.VolleyImageView;
import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.util.CommonUtils;
import com.pelbevia.gifer.util.Logger;
import com.pelbevia.gifer.video.VideoThumbnailManager;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.encode.VideoConvertActivity;
import com.pelbevia.myv2g.R;

import java.util.ArrayList;
import java.util.List;

public class VideoItemAdapter extends RecyclerView.Adapter<VideoItemAdapter.VideoItemViewHolder> {
    private Context context;
    private List<VideoData> items = new ArrayList<>();
    /**
     * Time of the last accepted tap. Each folder row has its own adapter, so taps in different
     * rows are throttled separately.
     */
    private long lastClickTime = 0L;

    public VideoItemAdapter(Context context) {
        this.context = context;
    }

    class VideoItemViewHolder extends RecyclerView.ViewHolder {
        VolleyImageView thumbView;
        VideoData data;

        public VideoItemViewHolder(View itemView) {
            super(itemView);
            thumbView = (VolleyImageView)itemView.findViewById(R.id.album_item_iv);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public VideoItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VideoItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(final VideoItemViewHolder holder, int position) {
        final VideoData data = this.items.get(position);
        // Set before the request starts, so the callback below can compare the holder's current
        // video with the one it was started for.
        holder.data = data;
        if (data != null) {
            // Every bind starts a thumbnail request. If the same video id is still loading, the
            // request fails and only a log line is written. A thumbnail that arrives after the
            // holder was bound to another video is dropped.
            VideoThumbnailManager.getInstance().loadThumbnail(
                    MainApplication.getInstance(), data.getId(), new VideoThumbnailManager.ThumbnailCallback() {
                        @Override
                        public void onThumbnailLoaded(String url) {
                            if (holder.data != data) {
                                return;
                            }
                            holder.thumbView.setImageUrl(url);
                            Logger.trace("AlbumItemAdapter", " url = " + url);
                        }

                        @Override
                        public void onThumbnailFailed(String error) {
                            // Failures, including a refused duplicate request, leave the image as
                            // it was.
                            Logger.trace("AlbumItemAdapter", error);
                        }
                    }
            );
            // A new listener is set on each bind and captures this row's data, so a recycled
            // holder opens the video it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openConverter(data);
                }
            });
        }

    }

    /**
     * Copies the given videos into the adapter's own list and redraws all items.
     */
    public void setItems(List<VideoData> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public VideoItemViewHolder createItemHolder(ViewGroup parent, int type) {
        View root = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_layout_video_item_album, parent, false
        );
        VideoItemViewHolder holder = new VideoItemViewHolder(root);
        return holder;
    }

    private void openConverter(VideoData data) {
        // Example: with the last tap at 10000 ms, a tap at 10300 ms is ignored and one at 10600 ms
        // opens the converter.
        if (System.currentTimeMillis() - lastClickTime > 500) {
            lastClickTime = System.currentTimeMillis();
            Intent intent = new Intent(context, VideoConvertActivity.class);
            // The whole VideoData object is sent under the key extra_video_data_key.
            intent.putExtra("extra_video_data_key", data);
            CommonUtils.startActivitySafely(context, intent);
        }
    }
}
