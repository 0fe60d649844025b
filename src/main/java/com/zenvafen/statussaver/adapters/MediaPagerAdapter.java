/*
 * Supplies a ViewPager with one ImageViewerFragment page per MediaItem, built from the item at
 * that position in the caller's list. Every page is reported as POSITION_NONE, so after a data
 * change the pager rebuilds all its pages instead of keeping old ones.
 */
package com.zenvafen.statussaver.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvafen.statussaver.images.ImageViewerFragment;
import com.zenvafen.statussaver.media.MediaItem;

import java.util.ArrayList;

public class MediaPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<MediaItem> media;
    /**
     * Maps each position to the page fragment that is currently alive there.
     */
    private SparseArray<androidx.fragment.app.Fragment> instantiatedFragments = new SparseArray<>();


    public MediaPagerAdapter(FragmentManager fm, ArrayList<MediaItem> media) {
        super(fm);
        this.media = media;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Forget this position's page so the map keeps only pages created through instantiateItem().
        instantiatedFragments.remove(position);
        super.destroyItem(container, position, object);
    }


    @Override
    public int getCount() {
        return media.size();
    }

    // Always report the item as gone so pages are recreated on data changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class returns the fragment it already holds for this position, or builds one
        // through getItem().
        androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) super.instantiateItem(container, position);
        instantiatedFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position) {

        // The position must be below getCount(), which reads the same list.
        MediaItem mediaItem = media.get(position);

        return ImageViewerFragment.newInstance(mediaItem);

    }
}
