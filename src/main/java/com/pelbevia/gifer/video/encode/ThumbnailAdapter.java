/*
 * Shows one fixed-width video thumbnail per slot in a RecyclerView. reset creates the slots empty,
 * and addFrame fills them one at a time by index, so reset(count) must run before any addFrame. A
 * slot that already holds a bitmap is left as it is, so the first non-null frame delivered for a
 * position is the one kept. Empty slots bind as a blank image.
 */
package com.pelbevia.gifer.video.encode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelbevia.gifer.util.Logger;
import com.pelbevia.myv2g.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频缩率图adapter
 *
 */
public class ThumbnailAdapter extends RecyclerView.Adapter {

    /**
     * 缩率图
     */
    private List<Bitmap> frames = new ArrayList<>(10);

    /**
     * Width in pixels given to every item view in createHolder. The height always matches the
     * parent.
     */
    private int thumbWidth;

    public ThumbnailAdapter(int width){
        this.thumbWidth = width;
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThumbnail((ThumbnailHolder)holder, position);
    }

    /**
     * A null slot clears the ImageView. Without this, a recycled holder would keep showing the
     * bitmap of the position it displayed before.
     */
    public void bindThumbnail(ThumbnailHolder holder, int position) {
        // 显示缩率图
        Bitmap frame = frames.get(position);
        if (null != frame) {
            holder.thumbView.setImageDrawable(new BitmapDrawable(frame));
        } else {
            holder.thumbView.setImageDrawable(null);
        }
    }

    public void addFrame(ThumbnailLoader.FrameInfo frameInfo){
        int position = frameInfo.position;
        Bitmap bitmap = frameInfo.bitmap;
        // frames.get throws IndexOutOfBoundsException when position is outside the count passed to
        // reset. A non-null slot means a frame already arrived, so a duplicate is dropped and no
        // redraw is requested.
        if (frames.get(position) == null) {
            Logger.log("RxThumbnailLoader", " pos = " + position + " bitmap = " + bitmap);
            frames.set(frameInfo.position, bitmap);
            // Only the one changed item is redrawn, not the whole list.
            notifyItemChanged(frameInfo.position);
        }
    }

    class ThumbnailHolder extends RecyclerView.ViewHolder {

        ImageView thumbView;

        public ThumbnailHolder(View itemView){
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.frame);
        }
    }

    public ThumbnailHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout_frame,
                parent, false);
        // Replaces the inflated layout params so each item is exactly thumbWidth wide and fills
        // the parent's height.
        view.setLayoutParams(new FrameLayout.LayoutParams(thumbWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        ThumbnailHolder holder = new ThumbnailHolder(view);
        return holder;
    }

    /**
     * Rebuilds the list as count nulls. For example, count 5 gives five blank slots, and 0 gives
     * an empty list.
     */
    public void reset(int count) {
        frames.clear();
        for (int i = 0; i < count; i++) {
            frames.add(null);
        }
        notifyDataSetChanged();
    }

}
