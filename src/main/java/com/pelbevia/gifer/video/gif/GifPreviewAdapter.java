/*
 * Lists GIF files by path in a RecyclerView and loads each into a cell with Glide, showing a
 * default drawable until the GIF appears. A tap opens PreviewShareActivity with the file's path,
 * at most once per 500 ms across all cells, and then reports the tap to the listener. A long press
 * reveals the cell's delete button, and tapping that button deletes the file and reports
 * onGifDeleted. The adapter never removes a path by itself; the list changes only when setPaths is
 * called again, as MyGifsActivity does in onGifDeleted.
 */
package com.pelbevia.gifer.video.gif;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelbevia.gifer.util.CommonUtils;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.util.Logger;
import com.pelbevia.gifer.video.share.PreviewShareActivity;
import com.pelbevia.myv2g.R;

import java.util.ArrayList;
import java.util.List;

/**
 * gif preview list adapter
 */
public class GifPreviewAdapter extends RecyclerView.Adapter{

    private GifListener listener;
    private Context context;
    /**
     * The adapter's own copy of the paths, replaced as a whole by setPaths.
     */
    private List<String> paths = new ArrayList<>();

    public GifPreviewAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPreview((GifHolder)holder,position);
    }

    /**
     * Shared by all cells, so any tap within 500 ms of the last tap that opened a preview is not
     * opened.
     */
    private long lastClickTime = 0;

    public void setListener(GifListener listener) {
        this.listener = listener;
    }

    public class GifHolder extends RecyclerView.ViewHolder {

        ImageView thumbView;
        ImageView deleteView;

        public GifHolder(View itemView){
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.item_gif_previews);
            deleteView = (ImageView) itemView.findViewById(R.id.item_gif_delete);
        }
    }

    /**
     * The listeners are set again on every bind and capture this position's path, so a recycled
     * holder always acts on the file it currently shows.
     */
    public void bindPreview(final GifHolder holder, final int position){
        final String path = paths.get(position);
        Logger.log("GifAdapter"," gif preview : path = " + path);

        // The thumbnail request shows ic_default in the view while the GIF itself is still
        // loading.
        Glide.with(context).load(path)
                .thumbnail(Glide.with(context).load(R.drawable.ic_default))
                .into(holder.thumbView);

        // 点击item时候进入预览界面
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long current = System.currentTimeMillis();
                // Example: taps at 1000 ms and 1300 ms open the preview only once, because 300 is
                // not greater than 500.
                if (current - lastClickTime > 500) {
                    lastClickTime = current;
                    final Intent playDetailIntent = new Intent(context, PreviewShareActivity.class);
                    playDetailIntent.putExtra("extra_preview_gif_path", path);
                    CommonUtils.startActivitySafely(context, playDetailIntent);
                }

                // The listener runs outside the throttle check, so it is told about every tap,
                // including taps that did not open a preview.
                if (listener != null) {
                    listener.onGifSelected(path);
                }
            }
        });

        // Hides the delete button on every bind, because a recycled holder may still show it from
        // a long press on another item.
        holder.deleteView.setVisibility(View.GONE);
        // 长按时候显示删除按钮
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 长按时显示删除按钮
                holder.deleteView.setVisibility(View.VISIBLE);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        // 点击删除时候删除文件
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cell stays in the list after the file is deleted until the listener calls
                // setPaths with a new list.
                FileUtils.deleteFile(path);
                if (listener != null) {
                    listener.onGifDeleted(path);
                }
            }
        });
    }

    /**
     * Copies the entries, so later changes to the caller's list do not show until setPaths is
     * called again.
     */
    public void setPaths(List<String> paths){
        this.paths.clear();
        this.paths.addAll(paths);
        notifyDataSetChanged();
    }

    public GifHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout_gif_preview, parent, false);
        GifHolder holder = new GifHolder(view);
        return holder;
    }

    public interface GifListener {
        void onGifSelected(String fileName);
        void onGifDeleted(String fileName);
    }
}
