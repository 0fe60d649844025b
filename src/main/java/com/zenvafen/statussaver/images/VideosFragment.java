/*
 * Shows the .mp4 and .3gp files found in a status folder on external storage as a two-column grid,
 * newest first. It rereads the folder on a background thread when the view is created, on
 * swipe-to-refresh, on resume and when the tab becomes visible. A long press starts a selection
 * action mode, and the selected positions can then be deleted after a confirmation, shared as
 * content URIs, or copied into a saved folder that the media scanner is told about. The static
 * list and the static action mode are shared by every method here, and selected positions index
 * into that list, so they are only meaningful for the list that is currently shown.
 */
package com.zenvafen.statussaver.images;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.activities.ActivitySlideVideo;
import com.zenvafen.statussaver.activities.MainActivity;
import com.zenvafen.statussaver.adapters.VideoAdapter;
import com.zenvafen.statussaver.adapters.VideoAdapter.VideoViewHolder;
import com.zenvafen.statussaver.media.MediaItem;
import com.zenvafen.statussaver.utilities.SquareImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideosFragment extends androidx.fragment.app.Fragment implements VideoViewHolder.VideoItemListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout noStatusLayout;

    /**
     * Rebuilt on each load that finds at least one video; null until the first such load.
     */
    VideoAdapter adapter;
    /**
     * Static, so every instance and every reload shares one list; positions from the adapter and
     * from clicks index into it.
     */
    private static ArrayList<MediaItem> mediaList = new ArrayList<>();

    private GridLayoutManager layoutManager;
    /**
     * Number of grid columns.
     */
    private int spanCount = 2;

    // Private ActionModeCallback object
    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    // Public ActionMode object
    public static androidx.appcompat.view.ActionMode actionMode;

    /**
     * An empty public constructor lets the framework recreate the fragment.
     */
    public VideosFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videos, container, false);

        // Without this call the framework never calls onCreateOptionsMenu below.
        setHasOptionsMenu(true);

        // Initialize View Objects
        SquareImageView squareImageView = view.findViewById(R.id.squareImageView);
        recyclerView = view.findViewById(R.id.recycler_view);
        noStatusLayout = view.findViewById(R.id.ll_no_status);

        layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);

        // Setup the RecyclerView to animate layout changes:
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        swipeRefresh = view.findViewById(R.id.swiperefresh);
        // The first load starts before the refresh listener is attached; the result arrives later
        // on the main thread.
        populateList();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe rereads the folder and ends any selection that is in progress.
                refreshList();
            }
        });

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This hint can arrive before onCreateView has run, when both views are still null, so it
        // only reloads once they exist.
        if (isVisibleToUser && swipeRefresh != null && recyclerView != null) {
            // The list is reloaded each time the tab becomes visible, and any open selection is
            // closed.
            refreshList();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the selection, so positions picked before the pause are not acted on after the list
        // reloads.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views exist only after onCreateView, so this guard skips the reload until then.
        if (swipeRefresh != null && recyclerView != null) {
            refreshList();
        }
    }

    private void refreshList() {
        // Only turns off the spinner; the load below runs on its own.
        swipeRefresh.setRefreshing(false);
        // When a selection is open, the list and the adapter's items are emptied and the mode is
        // closed before reloading, so no selected position outlives the old list.
        if (actionMode != null) {
            mediaList.clear();
            adapter.clearItems();
            actionMode.finish();
        }
        populateList();
    }

    /**
     * Emits the folder's .mp4 and .3gp files as MediaItems, newest first; any exception thrown
     * inside is sent to onError instead.
     */
    private static io.reactivex.Single<ArrayList<MediaItem>> loadVideos(final String path) {
        return io.reactivex.Single.create(new io.reactivex.SingleOnSubscribe<ArrayList<MediaItem>>() {
            @Override
            public void subscribe(io.reactivex.SingleEmitter<ArrayList<MediaItem>> emitter) {

                File[] files = new File(path).listFiles();
                ArrayList<MediaItem> videoList = new ArrayList<>();
                videoList.clear();

                try {

                    // Sorts by last-modified time, newest first: with times 200 and 100 the
                    // compare returns -1, so the 200 file comes first.
                    Arrays.sort(files, new Comparator() {
                        public int compare(Object o1, Object o2) {

                            if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                                return -1;
                            } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                                return +1;
                            } else {
                                return 0;
                            }

                        }
                    });

                    if (files != null) {
                        for (File file : files) {

                            // The extension check is case sensitive, so a name ending in ".MP4" is
                            // not listed.
                            if (file.getName().endsWith(".mp4") || file.getName().endsWith(".3gp")) {
                                if (!videoList.contains(file)) {
                                    videoList.add(new MediaItem(file));
                                }
                            }
                        }
                    }

                    // The order of the sorted array is kept in the emitted list.
                    emitter.onSuccess(videoList);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    private void populateList() {
        mediaList.clear();
        // The grid shows this same list, so it is told at once that the list is empty.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The folder is the external storage root followed by a path from the host activity, so
        // the host must be a MainActivity. The work runs on an IO thread and the result comes back
        // on the main thread, because the callbacks touch views.
        loadVideos(Environment.getExternalStorageDirectory().toString() + ((MainActivity)getActivity()).getStatusFolderPath())
                .subscribeOn(Schedulers.io()) // On your own thread
                .observeOn(AndroidSchedulers.mainThread()) // Back on UI Thread
                .subscribe(new io.reactivex.SingleObserver<ArrayList<MediaItem>>() {
                    @Override
                    public void onError(Throwable e) {
                        // A failed load is shown the same way as an empty folder.
                        noStatusLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onSuccess(ArrayList<MediaItem> videoList) {
                        // The shared list is replaced by the new one rather than filled in, so a
                        // fresh adapter is needed to show it.
                        mediaList = videoList;
                        if (mediaList != null && mediaList.size() > 0) {
                            // A new adapter is made only when videos were found; when none are,
                            // the old adapter stays but the grid is hidden.
                            adapter = new VideoAdapter(VideosFragment.this, mediaList);
                            recyclerView.setAdapter(adapter);
                            noStatusLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            noStatusLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }

                    }
                });
    }

    /**
     * Copies one video into the saved folder on a background thread, then shows a toast saying
     * whether it worked.
     */
    public class SaveVideoTask extends AsyncTask<String, String, String> {

        /**
         * Path of the destination copy, set before the copy starts.
         */
        File savedFile;
        // Kept for the report, which may come after the fragment has left its activity.
        Context context;

        public SaveVideoTask(Context contextLocal) {
            context = contextLocal;
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                // The file is the one handed over when the task was started, whatever the list
                // holds by now.
                File myFile = new File(f_url[0]);
                String src = myFile.getAbsolutePath();
                // Only the file name after the last slash, for example "a.mp4" from "/x/y/a.mp4".
                String Dest = src.substring(src.lastIndexOf('/') + 1);

                File storageDir = Environment.getExternalStorageDirectory();
                // The destination folder is a directory named by the saved_folder_name string,
                // directly under the external storage root.
                File folder = new File(storageDir.getAbsolutePath() + "/" + getResources().getString(R.string.saved_folder_name) +"/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                String fileName = myFile.getName();
                File destinationFile = new File(folder, fileName);

                savedFile = destinationFile;
                // An older copy with the same name is removed first, so the new copy replaces it.
                if (savedFile.exists()) {
                    savedFile.delete();
                }

                if (myFile != null && myFile.exists()) {

                    // Both streams are closed, even when the copy fails.
                    try (InputStream in = new FileInputStream(myFile);
                         OutputStream out = new FileOutputStream(destinationFile)) {
                        // Copy the bits from instream to outstream
                        byte[] buf = new byte[1024];
                        int len;

                        // read returns -1 at the end of the file, which stops the loop; each pass
                        // writes exactly the bytes read.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }

                    Log.v("", "Copy file successful.");
                    // Lets the media scanner index the new copy so that gallery apps can list it.
                    scanMediaFile(savedFile);
                    // A non-null result means success to onPostExecute; every other path returns
                    // null.
                    return savedFile.getPath();

                } else {
                    Log.v("", "Copy file failed. Source file missing.");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // file_url is the copy's path, or null when nothing was saved.
            Toast.makeText(context.getApplicationContext(), context.getString(file_url != null ? R.string.video_saved_successfully : R.string.save_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Starts one SaveVideoTask per selected position whose file still exists; each copy runs on
     * its own.
     */
    private void saveSelected(final List<Integer> selectedItems) {
        if (mediaList == null || selectedItems == null || selectedItems.size() <= 0) {
            return;
        }

        // Sorts positions in descending order, for example [1, 4, 2] becomes [4, 2, 1], so the
        // tasks start from the oldest selected video. Positions are never negative, so the
        // subtraction cannot overflow.
        Collections.sort(selectedItems, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs - lhs;
            }
        });

        for (int i = 0; i < selectedItems.size(); i++) {
            int position = selectedItems.get(i);
            File sourceFile = mediaList.get(position).getFile();
            if(sourceFile != null && sourceFile.exists()){
                // Each task is handed its file, and reports when done whether it saved it.
                SaveVideoTask saveVideoTask = new SaveVideoTask(getContext());
                saveVideoTask.execute(sourceFile.getPath());
            }
        }

    }

    /**
     * Passes the single path to the media scanner as a one-element array; the callback only logs
     * the path once the scan is done.
     */
    private void scanMediaFile(File file) {
        if (file != null && file.exists()) {
            ArrayList<String> scanPathList = new ArrayList<String>();
            scanPathList.add(file.getAbsolutePath());
            String[] scanFiles = scanPathList.toArray(new String[scanPathList.size()]);

            MediaScannerConnection.scanFile(getActivity().getApplicationContext(), scanFiles, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    System.out.println("SCAN COMPLETED: " + path);
                    Log.v("", "Response SCAN COMPLETED: " + path);
                }
            });
        }
    }

    private class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {

            // Returning false tells the framework that the menu did not change.
            return false;
        }

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Supplies the delete, share and save items handled below.
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            adapter.clearSelections();
            // Cleared so that the next long press starts a new mode instead of reusing a finished
            // one.
            actionMode = null;
            mode.finish();
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Each handled item acts on the current selection and then closes the mode, which
                // clears the selection; an unknown item returns false and leaves the mode open.
                case R.id.menu_remove:
                    List<Integer> selectedItems = adapter.getSelectedItems();
                    confirmDelete(selectedItems);
                    break;
                case R.id.menu_share:
                    shareSelected(adapter.getSelectedItems());
                    break;
                case R.id.menu_save:
                    saveSelected(adapter.getSelectedItems());
                    break;
                default:
                    return false;
            }

            mode.finish();
            return true;
        }
    }

    /**
     * Requires an active action mode; both callers make sure one exists before calling.
     */
    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();

        // Deselecting the last item closes the mode; otherwise the title shows the count, for
        // example "3".
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // The first long press opens the mode; later long presses only toggle items.
        if (actionMode == null) {
            actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }

        toggleSelection(position);
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // While a selection is open, a tap toggles the item instead of opening the player.
        if (actionMode != null) {
            toggleSelection(position);
        }else {
            // video click handle here
            Intent slideVideoIntent = new Intent(getActivity(), ActivitySlideVideo.class);
            slideVideoIntent.putExtra("POSITION_ID", position);
            // The whole list goes as a Serializable extra together with the tapped position, so
            // the player starts at that video.
            slideVideoIntent.putExtra("IMAGE_ARRAY", mediaList);
            startActivity(slideVideoIntent);
        }
    }

    /**
     * Asks before deleting; cancelling only closes the dialog and leaves the selection as it was.
     */
    private void confirmDelete(final List<Integer> selectedItems){
        if (mediaList == null || selectedItems == null ||selectedItems.size() <= 0) {
            return;
        }

        String title = "Sure to Delete this Video?";
        if(selectedItems.size()> 1){
            title = "Sure to Delete this Videos?";
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(title);
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(getString(R.string.delete_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Positions are deleted in descending order, and the adapter gets the same sorted
                // list.
                Collections.sort(selectedItems, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return rhs - lhs;
                    }
                });

                for (int i = 0; i < selectedItems.size(); i++) {
                    int position = selectedItems.get(i);
                    File sourceFile = mediaList.get(position).getFile();
                    if(sourceFile != null && sourceFile.exists()){
                        // The file on disk is deleted first; the adapter then drops the rows.
                        sourceFile.delete();
                    }
                }
                adapter.removeItems(selectedItems);
                Toast.makeText(getActivity(), "Video Deleted", Toast.LENGTH_LONG).show();
            }
        });
        builder.create().show();
    }

    /**
     * Shares every selected file that still exists as content URIs from the app's FileProvider.
     */
    public void shareSelected(final List<Integer> selectedItems){

        ArrayList<Uri> imageUris = new ArrayList<Uri>();

        if (mediaList == null || selectedItems == null ||selectedItems.size() <= 0) {
            return;
        }
        String title = "Share Video";
        if(selectedItems.size()> 1){
            title = "Share Videos";
        }

        Collections.sort(selectedItems, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs - lhs;
            }
        });

        for (int i = 0; i < selectedItems.size(); i++) {
            int position = selectedItems.get(i);
            File sourceFile = mediaList.get(position).getFile();
            if(sourceFile != null && sourceFile.exists()){
                // The authority must match the provider the app declares, or getUriForFile throws.
                imageUris.add(FileProvider.getUriForFile(getActivity(), "com.zenvafen.statussaver.provider", sourceFile));
            }
        }

        // ACTION_SEND_MULTIPLE is used even for one video; if no selected file exists, nothing is
        // launched.
        if(imageUris.size() >0) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("video/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            getActivity().startActivity(Intent.createChooser(shareIntent, title));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the main menu to the host's options menu while this fragment is shown.
        inflater.inflate(R.menu.main, menu);
    }

}
