/*
 * Shows a grid of video MediaItems, using a frame read from each file as its thumbnail. On
 * selected cells it dims both the thumbnail and the camera icon. Selection state comes from
 * SelectableAdapter and is read on each bind. The adapter works on the caller's own list, so
 * removeItem(), removeItems(), removeRange() and clearItems() change that list and notify the view
 * in the same call. The holders only report the clicked adapter position to the listener.
 */
package com.zenvafen.statussaver.adapters;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.media.MediaItem;
import com.zenvafen.statussaver.utilities.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoAdapter extends SelectableAdapter<VideoAdapter.VideoViewHolder>{
    /**
     * This is the caller's own list object, so changes made here show in it too.
     */
    private ArrayList<MediaItem> media;
    private VideoViewHolder.VideoItemListener listener;

    public VideoAdapter(VideoViewHolder.VideoItemListener listener, ArrayList<MediaItem> media) {
        this.listener = listener;
        this.media = media;
    }

    /**
     * Deletes the same index itemCount times, because each removal shifts the next item down into
     * it. For example, start 2 and count 4 remove the items that were at 2 through 5, and then one
     * range notification is sent.
     */
    private void removeRange(int positionStart, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            media.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }


    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        File file = media.get(position).getFile();
        if(file!=null && file.exists()){
            // The frame is decoded on the calling thread each time a row is bound. When no frame
            // can be read, the call returns null, and setImageBitmap(null) leaves the cell empty.
            Bitmap thumb =
                    ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                            MediaStore.Images.Thumbnails.MINI_KIND);
            holder.thumbnail.setImageBitmap(thumb);
        } else {
            // A null or missing file clears what a recycled holder showed.
            holder.thumbnail.setImageBitmap(null);
        }
        if (isSelected(position)) {
            holder.selectedIndicator.setVisibility(View.VISIBLE);
            // 0x88000000 is black at alpha 0x88, about 53%. SRC_ATOP paints it only over the
            // image's own pixels.
            holder.thumbnail.setColorFilter(0x88000000, PorterDuff.Mode.SRC_ATOP);
            // The camera icon gets the same filter, so the whole cell darkens evenly.
            holder.cameraIcon.setColorFilter(0x88000000, PorterDuff.Mode.SRC_ATOP);
            // Padding is in pixels and shrinks a selected thumbnail inside its card.
            holder.cardLayout.setPadding(15,15,15,15);
            holder.selectedIndicator.animate().alpha(1.0f).setDuration(250);
        } else {
            // Each change made for a selected cell is undone here, because a recycled holder may
            // still carry it from an earlier position.
            holder.thumbnail.clearColorFilter();
            holder.cameraIcon.clearColorFilter();
            holder.cardLayout.setPadding(0,0,0,0);
            holder.selectedIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_videos_new_row_item, parent, false);
        return new VideoAdapter.VideoViewHolder(itemView, listener);
    }

    /**
     * The position must be inside the list, and the list and the view lose the item together.
     */
    public void removeItem(int position){
        media.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Empties the shared list and redraws every row. The selection state in SelectableAdapter is
     * left as it is.
     */
    public void clearItems() {
        media.clear();
        notifyDataSetChanged();
    }

    /**
     * Sorts and then empties the caller's list. For example, [3, 4, 9] sorts to [9, 4, 3]. Since 4
     * is not 8, count stays 1 and removeItem(9) runs. Then [4, 3] forms a run of 2, which gives
     * removeRange(3, 2).
     */
    public void removeItems(List<Integer> positions) {
        // Sort descending so earlier removals don't shift the remaining positions
        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs - lhs;
            }
        });
        while (!positions.isEmpty()) {
            if (positions.size() == 1) {
                removeItem(positions.get(0));
                positions.remove(0);
            } else {
                // Count the run of consecutive positions so it can be removed as one range
                int count = 1;
                // A run continues while each next position is exactly one less than the one before
                // it.
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
                    ++count;
                }
                if (count == 1) {
                    removeItem(positions.get(0));
                } else {
                    // The last position of a descending run is its lowest, so it is where the
                    // range starts.
                    removeRange(positions.get(count - 1), count);
                }
                // The positions just handled are always the first count entries.
                for (int i = 0; i < count; ++i) {
                    positions.remove(0);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return media.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout.
        return 0;
    }

    /**
     * Forwards clicks on the whole row to the listener with getAdapterPosition(). A null listener ignores both
     * kinds of click.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public SquareImageView thumbnail;
        ImageView selectedIndicator;
        ImageView cameraIcon;
        RelativeLayout cardLayout;
        private VideoViewHolder.VideoItemListener listener;



        /**
         * Finds the row's views once, so that binding does not search the layout again. The whole
         * row view receives both kinds of click.
         */
        public VideoViewHolder(View view, VideoViewHolder.VideoItemListener listener) {
            super(view);
            selectedIndicator = (ImageView) view.findViewById(R.id.selectedImageView);
            cameraIcon = (ImageView) view.findViewById(R.id.iv_camera);
            thumbnail = (SquareImageView) view.findViewById(R.id.squareImageView);
            cardLayout = (RelativeLayout) view.findViewById(R.id.media_card_layout);
            this.listener = listener;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if(listener!=null){
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) during removal or
                // before layout, and it is passed on unchanged.
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(listener!=null){
                // Returning true marks the long click as consumed, so no plain click follows it.
                return listener.onItemLongClick(getAdapterPosition());
            }
            return false;
        }

        public interface VideoItemListener{
            boolean onItemLongClick(int position);
            void onItemClick(int position);
        }
    }
}
