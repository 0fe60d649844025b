package com.zenvafen.statussaver.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import c.k.a.i;
import c.k.a.o;

import com.zenvafen.statussaver.images.ImageViewerFragment;
import com.zenvafen.statussaver.media.MediaItem;

import java.util.ArrayList;

/**
 * Pager with one ImageViewerFragment page per MediaItem in the shared list. Created pages are
 * tracked by position.
 */
public class MediaPagerAdapter extends o {

    private ArrayList<MediaItem> media;
    private SparseArray<c.k.a.d_2> instantiatedFragments = new SparseArray<>();


    public MediaPagerAdapter(i fm, ArrayList<MediaItem> media) {
        super(fm);
        this.media = media;

    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Forget this position's page so the map keeps only pages created through g().
        instantiatedFragments.remove(position);
        super.a(container, position, object);
    }


    @Override
    public int c() {
        return media.size();
    }

    // Always report the item as gone so pages are recreated on data changes
    @Override
    public int d(Object object) {
        return -2;
    }
    @Override
    public Object g(ViewGroup container, int position) {
        Object obj = super.g(container, position);
        c.k.a.d_2 fragment = (c.k.a.d_2) obj;
        // A later call for the same position replaces the stored page.
        instantiatedFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public c.k.a.d_2 q(int position) {

        // The position must be within the current list.
        MediaItem mediaItem = media.get(position);

        return ImageViewerFragment.newInstance(mediaItem);

    }
}
