/*
 * Feeds the vertical list of folders, where each row shows a folder name above a horizontal
 * RecyclerView of that folder's videos. Each FolderViewHolder creates its own VideoItemAdapter
 * once. Binding a row only swaps the list that adapter shows, so a recycled row reuses its inner
 * list and layout manager. setFolders replaces the whole content and redraws every row.
 */
package com.pelbevia.gifer.video.album;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.bean.VideoFolder;
import com.pelbevia.myv2g.R;

import java.util.ArrayList;
import java.util.List;

public class VideoFolderAdapter extends RecyclerView.Adapter<VideoFolderAdapter.FolderViewHolder> {

    private List<VideoFolder> folders = new ArrayList<VideoFolder>();
    private Context context;

    public VideoFolderAdapter(Context context) {
        this.context = context;
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        TextView albumNameView;
        private RecyclerView albumList;
        private VideoItemAdapter itemAdapter;

        public FolderViewHolder(View itemView) {
            super(itemView);
            albumNameView = (TextView)itemView.findViewById(R.id.album_name);
            albumList = (RecyclerView)itemView.findViewById(R.id.album_list);
            // The inner list scrolls horizontally, across the vertical folder list of the
            // activity.
            albumList.setLayoutManager(new LinearLayoutManager(
                    context, LinearLayoutManager.HORIZONTAL, false)
            );
            itemAdapter = new VideoItemAdapter(context);
            albumList.setAdapter(itemAdapter);
        }

        public void setVideos(List<VideoData> videos) {
            itemAdapter.setItems(videos);
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        bindFolder(holder, position);
    }

    /**
     * A null entry leaves the recycled row showing whatever name and videos it held before.
     */
    public void bindFolder(FolderViewHolder holder, int position) {
        VideoFolder folder = folders.get(position);
        if (folder != null) {
            holder.albumNameView.setText(folder.getName());
            holder.setVideos(folder.getVideos());
        }
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list
     * are not seen. A null argument is ignored and the current folders stay.
     */
    public void setFolders(List<VideoFolder> folders) {
        if (folders != null) {
            this.folders.clear();
            this.folders.addAll(folders);
            notifyDataSetChanged();
        }
    }

    public FolderViewHolder createFolderHolder(ViewGroup parent, int type) {
        View root = LayoutInflater.from(context).inflate(
                R.layout.item_layout_video_album, parent, false
        );
        FolderViewHolder holder = new FolderViewHolder(root);
        return holder;
    }
}
