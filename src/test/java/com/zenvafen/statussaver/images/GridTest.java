/*
 * Base for tests that drive the Images and Videos grids through a real MainActivity. start
 * launches it, tab and grid find each fragment's views, and tap, longPress, act and answer work
 * items, the action-mode menu and confirm dialogs. Completion is tracked by counting RxJava tasks
 * through a schedule hook installed before each test. settle waits for that count to reach zero,
 * and start, pullToRefresh and selectTab all settle before returning.
 */
package com.zenvafen.statussaver.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.zenvafen.statussaver.AppTest;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.activities.MainActivity;
import com.zenvafen.statussaver.media.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives the Images and Videos grids inside MainActivity; waits for their RxJava loads to finish. */
public abstract class GridTest extends AppTest {
    /**
     * A constant base time in milliseconds. Tests set file modification times as offsets from it,
     * which decides grid order.
     */
    protected static final long T = 1_600_000_000_000L;
    /**
     * Static because settle is static; it holds the number of tasks scheduled but not yet
     * finished.
     */
    private static final AtomicInteger rxWork = new AtomicInteger();
    protected MainActivity activity;

    @Before
    public void countRxWork() {
        rxWork.set(0);
        // Wraps every scheduled Rx task: the count rises when the task is scheduled and falls only
        // after it runs. A task that throws leaves the count raised, and settle's wait then fails.
        io.reactivex.plugins.RxJavaPlugins.setScheduleHandler(task -> {
            rxWork.incrementAndGet();
            return () -> {
                task.run();
                rxWork.decrementAndGet();
            };
        });
    }

    @After
    public void resetRx() {
        // Removes the hook, so later tests run on unwrapped schedulers.
        io.reactivex.plugins.RxJavaPlugins.reset();
    }

    protected void start() {
        activity = startMain(null).get();
        settle();
    }

    /** Waits until the grids' loads have run and delivered their lists. */
    protected static void settle() {
        // Passes once every counted task has finished, which is when the loaded lists have been
        // delivered.
        assertTrue(idleUntil(() -> rxWork.get() == 0));
    }

    protected View tab(Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName() + " not in MainActivity");
    }

    protected RecyclerView grid(Class<? extends Fragment> type) {
        return tab(type).findViewById(R.id.recycler_view);
    }

    /** Items in the grid, 0 when the no-status view shows instead. */
    protected int listed(Class<? extends Fragment> type) {
        RecyclerView grid = grid(type);
        boolean shown = grid.getVisibility() == View.VISIBLE;
        // The grid and the no-status view must never be shown together or hidden together.
        assertEquals(!shown, tab(type).findViewById(R.id.ll_no_status).getVisibility() == View.VISIBLE);
        return shown ? grid.getAdapter().getItemCount() : 0;
    }

    private View item(Class<? extends Fragment> type, int position) {
        // Idled first so the RecyclerView has laid out; a position that was not laid out has no
        // holder and fails the assertion.
        idle();
        RecyclerView.ViewHolder holder = grid(type).findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    protected void tap(Class<? extends Fragment> type, int position) {
        item(type, position).performClick();
        idle();
    }

    protected void longPress(Class<? extends Fragment> type, int position) {
        item(type, position).performLongClick();
        idle();
    }

    protected Intent opened(Class<? extends Fragment> type, int position) {
        tap(type, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected void pullToRefresh(Class<? extends Fragment> type) {
        SwipeRefreshLayout swipe = tab(type).findViewById(R.id.swiperefresh);
        // Calls the refresh listener read reflectively from the layout's mListener field, instead
        // of simulating a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        settle();
    }

    protected void selectTab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        // Switching tabs reloads the shown grid, so the switch also settles.
        settle();
    }

    protected static void act(ActionMode mode, int itemId) {
        // Fails if the action-mode menu did not handle the item.
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    protected static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
    }

    protected static File awaitSaved(String name) {
        File saved = new File(savedFolder(), name);
        // A save counts as done only once its path has been handed to the media scanner, not as
        // soon as the file appears.
        assertTrue(idleUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath())));
        return saved;
    }

    @SuppressWarnings("unchecked")
    protected static List<String> names(Intent viewer) {
        List<String> names = new ArrayList<>();
        // Reads back the list a viewer was opened with and keeps the file names in that order.
        for (MediaItem item : (ArrayList<MediaItem>) viewer.getSerializableExtra("IMAGE_ARRAY")) {
            names.add(new File(item.getPath()).getName());
        }
        return names;
    }
}
