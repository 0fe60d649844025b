/*
 * Checks rules the grid adapters and MediaItem keep on their own, outside any screen. These are
 * removing several positions at once, toggling selection, surviving Parcel and Intent round trips,
 * and which files the grids list and in what order. It extends GridTest for its folder, timestamp
 * and grid-driving helpers used in the last test.
 */
package com.zenvafen.statussaver.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.zenvafen.statussaver.images.GridTest;
import com.zenvafen.statussaver.images.ImagesFragment;
import com.zenvafen.statussaver.images.VideosFragment;
import com.zenvafen.statussaver.media.MediaItem;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class AdapterRulesTest extends GridTest {

    /**
     * Builds items whose path and number both come from the given integers, so two calls with the
     * same numbers give equal lists.
     */
    private static ArrayList<MediaItem> items(Integer... numbers) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (int n : numbers) items.add(new MediaItem("/s/" + n + ".jpg", n));
        return items;
    }

    /**
     * Marshals an item's parcel form into bytes, so two items can be compared field for field
     * without naming MediaItem's fields.
     */
    private static byte[] parcelled(MediaItem item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    @Test
    public void removeItemsDropsRunsAndGapsOfPositionsInBothAdapters() {
        // Each case pairs the positions to remove with the survivors of 0 to 8. The cases are a
        // gap plus a run, an unsorted set, a single position and everything. Removing {8, 0, 4, 1}
        // must leave 2, 3, 5, 6, 7 whatever order the positions arrive in.
        Integer[][][] cases = {
                {{2, 5, 6, 7}, {0, 1, 3, 4, 8}},
                {{8, 0, 4, 1}, {2, 3, 5, 6, 7}},
                {{3}, {0, 1, 2, 4, 5, 6, 7, 8}},
                {{0, 1, 2, 3, 4, 5, 6, 7, 8}, {}},
        };
        for (Integer[][] c : cases) {
            ArrayList<MediaItem> images = items(0, 1, 2, 3, 4, 5, 6, 7, 8);
            new ImageAdapter(app, null, images).removeItems(new ArrayList<>(Arrays.asList(c[0])));
            // The removed positions label any failure, and both adapters must give the same result
            // from identical lists.
            assertEquals(Arrays.toString(c[0]), items(c[1]), images);
            ArrayList<MediaItem> videos = items(0, 1, 2, 3, 4, 5, 6, 7, 8);
            new VideoAdapter(null, videos).removeItems(new ArrayList<>(Arrays.asList(c[0])));
            assertEquals(Arrays.toString(c[0]), items(c[1]), videos);
        }
    }

    @Test
    public void toggleTwiceDeselectsAndSelectedPositionsComeAscending() {
        ImageAdapter adapter = new ImageAdapter(app, null, items(0, 1, 2, 3, 4, 5, 6, 7));
        // Position 2 is toggled twice and ends deselected, leaving 7, 5 and 0, which come back
        // ascending as 0, 5, 7.
        for (int position : new int[]{7, 2, 5, 2, 0}) adapter.toggleSelection(position);

        assertEquals(3, adapter.getSelectedItemCount());
        assertEquals(Arrays.asList(0, 5, 7), adapter.getSelectedItems());
        assertFalse(adapter.isSelected(2));
        adapter.clearSelections();
        assertEquals(Collections.emptyList(), adapter.getSelectedItems());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mediaItemSurvivesParcelAndIntentExtraRoundTrips() throws Exception {
        File file = file(statusFolder("WhatsApp"), "a.mp4", new byte[]{1, 2, 3}, T);
        MediaItem item = new MediaItem(file);

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewound so reading starts at the first written byte.
        parcel.setDataPosition(0);
        MediaItem fromParcel = MediaItem.CREATOR.createFromParcel(parcel);
        assertArrayEquals(parcelled(item), parcelled(fromParcel));
        assertEquals(file, fromParcel.getFile());
        // The set keeps one entry, so the original and the copy agree on equals and hashCode.
        assertEquals(1, new HashSet<>(Arrays.asList(item, fromParcel)).size());

        Parcel intentParcel = Parcel.obtain();
        // The list travels as an extra inside a whole Intent written to a parcel, as it does
        // between activities, and is read back as a Serializable.
        new Intent().putExtra("IMAGE_ARRAY", new ArrayList<>(Arrays.asList(item))).writeToParcel(intentParcel, 0);
        intentParcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(intentParcel);
        List<MediaItem> list = (List<MediaItem>) received.getSerializableExtra("IMAGE_ARRAY");
        assertArrayEquals(parcelled(item), parcelled(list.get(0)));
    }

    @Test
    public void gridsListOnlyLowercaseImageOrVideoExtensionsNewestFirst() throws Exception {
        File folder = statusFolder("WhatsApp");
        // Milliseconds in a day. The 40- and 50-day-old files are still listed, so there is no age
        // cut-off at those ages.
        long days = 86_400_000L;
        picture(folder, "old.jpg", T - 40 * days);
        picture(folder, "mid.png", T);
        picture(folder, "new.jpeg", T + 1000);
        // The upper-case extensions, the text file and the mkv are newer than everything kept yet
        // are left out, so the lowercase suffix decides.
        picture(folder, "upper.JPG", T + 2000);
        file(folder, "note.txt", new byte[]{1}, T + 3000);
        file(folder, "clip.mp4", new byte[]{1}, T + 4000);
        file(folder, "upper.MP4", new byte[]{1}, T + 5000);
        file(folder, "clip.mkv", new byte[]{1}, T + 6000);
        file(folder, "old.3gp", new byte[]{1}, T - 50 * days);
        start();

        // Both lists run newest modification time first.
        assertEquals(Arrays.asList("new.jpeg", "mid.png", "old.jpg"), names(opened(ImagesFragment.class, 0)));
        assertEquals(Arrays.asList("clip.mp4", "old.3gp"), names(opened(VideosFragment.class, 0)));
    }
}
