/*
 * Shows the status images from a folder under external storage as a two-column grid, and lets the
 * user open, share, save or delete them. loadImageList reads the folder off the main thread
 * through an RxJava Single and puts the result, newest first, into the static images list that the
 * adapter shows. refresh reruns the load on a swipe, on resume and when the page becomes visible.
 * A long click starts a contextual action mode kept in the static actionMode field; taps then
 * toggle selections, and the menu hands the adapter's selected positions to shareImages,
 * saveImages or deleteImages. Saving starts one SaveImageTask per file, which re-encodes the
 * picture into the saved folder and asks the media scanner to index it.
 */
package com.zenvafen.statussaver.images;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zenvafen.statussaver.activities.ActivitySlideImage;
import com.zenvafen.statussaver.activities.MainActivity;
import com.zenvafen.statussaver.adapters.ImageAdapter;
import com.zenvafen.statussaver.media.MediaItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImagesFragment extends androidx.fragment.app.Fragment implements ImageAdapter.ImageViewHolder.ImageItemListener {
    /**
     * Static, so one action mode is shared by every instance; null means selection mode is off,
     * and onDestroyActionMode sets it back to null.
     */
    public static androidx.appcompat.view.ActionMode actionMode;
    /**
     * Static list behind the grid; positions coming from the adapter index into it, and
     * loadImageList clears it and then points it at the freshly loaded list that the new adapter
     * receives.
     */
    private static ArrayList<MediaItem> images = new ArrayList<>();
    private ImageAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout noStatusLayout;
    private GridLayoutManager layoutManager;
    /**
     * Number of grid columns given to the GridLayoutManager in onCreateView.
     */
    private int spanCount = 2;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();


    /**
     * Nothing is deleted until the user confirms; on No the dialog just closes, and a null or
     * empty selection shows no dialog at all.
     */
    private void deleteImages(final List<Integer> selected) {
        if (images != null && selected != null && selected.size() > 0) {
            String message = selected.size() <= 1
                    ? "Sure to Delete this Image?"
                    : "Sure to Delete this Images?";
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(getString(R.string.delete_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Highest positions first
                    Collections.sort(selected, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer o1, Integer o2) {
                            // Sorts descending, so a selection of [1, 4, 2] becomes [4, 2, 1];
                            // positions are small non-negative indices, so the subtraction cannot
                            // overflow.
                            return o2 - o1;
                        }
                    });

                    for (int i = 0; i < selected.size(); i++) {
                        int position = selected.get(i);
                        File file = images.get(position).getFile();
                        // Files that are already gone are skipped; the result of delete is not
                        // checked.
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                    // selected was sorted in place above, so the adapter receives the positions in
                    // descending order.
                    adapter.removeItems(selected);
                    Toast.makeText(getActivity(), "Image Deleted", Toast.LENGTH_LONG).show();

                }
            });
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * The spinner is stopped at once rather than when loading ends, because the load is
     * asynchronous and reports later through onSuccess or onError.
     */
    private void refresh() {
        swipeRefresh.setRefreshing(false);

        // An open selection refers to positions in the old list, so the list is emptied and the
        // mode finished before the reload.
        if (actionMode != null) {
            images.clear();
            adapter.notifyDataSetChanged();
            actionMode.finish();
        }

        loadImageList();

    }

    /**
     * The Single is lazy: the folder is read only on subscribe, on whatever scheduler the caller
     * chooses.
     */
    private static io.reactivex.Single<ArrayList<MediaItem>> loadImages(final String path) {
        return io.reactivex.Single.create(new io.reactivex.SingleOnSubscribe<ArrayList<MediaItem>>() {
            @Override
            public void subscribe(io.reactivex.SingleEmitter<ArrayList<MediaItem>> e) {
                File f = new File(path);
                // listFiles returns null when the path is not a readable directory; the sort below
                // then throws a NullPointerException, which the catch passes to onError.
                File[] files = f.listFiles();
                ArrayList<MediaItem> inFiles = new ArrayList<>();
                inFiles.clear();

                try {
                    // Newest files first
                    Arrays.sort(files, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            // With modification times 200 and 100, the file at 200 gets -1 and is
                            // placed first; equal times return 0.
                            if (((File) lhs).lastModified() > ((File) rhs).lastModified()) {
                                return -1;
                            } else if (((File) lhs).lastModified() < ((File) rhs).lastModified()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }

                    });

                    if (files != null) {
                        for (File file_ : files) {
                            // Only names ending exactly in .jpg, .jpeg or .png are kept; endsWith
                            // is case-sensitive, so a name ending in .JPG is left out.
                            if (file_.getName().endsWith(".jpg") || file_.getName().endsWith(".jpeg") || file_.getName().endsWith(".png")) {
                                if (!inFiles.contains(file_)) inFiles.add(new MediaItem(file_));
                            }
                        }
                    }
                    e.onSuccess(inFiles);
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        });
    }


    private void loadImageList() {
        images.clear();
        // The grid shows this same list, so it is told at once that the list is empty.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The folder is the external storage root plus the path MainActivity supplies, so the host
        // activity must be a MainActivity. Reading runs on the io scheduler and results arrive on
        // the main thread, where the views can be changed.
        loadImages(Environment.getExternalStorageDirectory().toString() + ((MainActivity) getActivity()).getStatusFolderPath())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.SingleObserver<ArrayList<MediaItem>>() {

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onSuccess(ArrayList<MediaItem> file) {
                        images = file;
                        if (images != null && images.size() > 0) {
                            // A non-empty load gets a new adapter over the fresh list; after an
                            // empty load the old adapter stays, showing the list that was cleared
                            // above.
                            adapter = new ImageAdapter(getContext(), ImagesFragment.this, images);
                            recyclerView.setAdapter(adapter);
                            noStatusLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);

                        } else {
                            noStatusLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load, such as an unreadable folder, shows the same empty-state
                        // layout as a folder with no images.
                        noStatusLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }


                });
    }

    /**
     * Sorts the positions in place, highest first, then starts one task for each file that still
     * exists; a null or empty list does nothing.
     */
    private void saveImages(final List<Integer> list) {
        if (images != null && list != null && list.size() > 0) {
            Collections.sort(list, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o2 - o1;
                }
            });

            for (int i = 0; i < list.size(); i++) {
                int position = list.get(i);
                File file = images.get(position).getFile();
                if (file != null && file.exists()) {
                    // Each task is handed its file, and reports when done whether it saved it.
                    new SaveImageTask(getContext()).execute(file.getPath());
                }

            }
        }
    }


    /**
     * Registers the saved copy with the media scanner so gallery apps can see it; a null or
     * missing file is ignored.
     */
    private void scanFile(File file) {

        if(file != null && file.exists()){

            ArrayList<String> toBeScanned = new ArrayList<>();
            toBeScanned.add(file.getAbsolutePath());


            String[] toBeScannedStr = new String[toBeScanned.size()];
            // toArray fills the array it is given when that array is big enough, which it is here
            // because it was sized from the list.
            toBeScannedStr = toBeScanned.toArray(toBeScannedStr);

            MediaScannerConnection.scanFile(getActivity().getApplicationContext(), toBeScannedStr, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    System.out.println("SCAN COMPLETED: " + path);
                    Log.v("", "Response SCAN COMPLETED: " + path);
                }
            });
        }
    }


    /**
     * Builds content URIs through the FileProvider authority, skips files that no longer exist,
     * and opens the chooser only if at least one URI remains; the title is singular when one item
     * is selected.
     */
    public void shareImages(final List<Integer> list) {
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        if (images != null && list != null && list.size() > 0) {
            String intentTitle = list.size() <= 1
                    ? "Share Image"
                    : "Share Images";
            Collections.sort(list, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o2 - o1;
                }
            });

            for (int i = 0; i < list.size(); i++) {

                int position = list.get(i);
                File file = images.get(position).getFile();
                if (file != null && file.exists()) {
                    Uri uri = FileProvider.getUriForFile(getActivity(), "com.zenvafen.statussaver.provider", file);
                    imageUris.add(uri);

                }
            }
            if (imageUris.size() > 0) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("image/jpeg");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                getActivity().startActivity(Intent.createChooser(shareIntent, intentTitle));
            }
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        if (actionMode == null) {
            // The action mode is started only on the first long click; later long clicks just
            // toggle the item.
            actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        updateSelection(position);

        // Returns true to report the long click as handled.
        return true;
    }


    @Override
    public void onItemClick(int position) {
        // While selecting, a tap toggles the item; otherwise it opens the slideshow at that
        // position together with the whole list.
        if (actionMode != null) {
            updateSelection(position);
        } else {
            Intent i = new Intent(getActivity(), ActivitySlideImage.class);
            i.putExtra("POSITION_ID", position);
            i.putExtra("IMAGE_ARRAY", images);
            startActivity(i);
        }
    }

    private class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {
        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            return true;
        }

        /**
         * Called when the mode ends by finish or by the back button; it clears the adapter's
         * selections and resets the static field, so the next long click starts a new mode.
         */
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            adapter.clearSelections();
            actionMode = null;
            mode.finish();
        }


        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    shareImages(adapter.getSelectedItems());
                    // Each action finishes the mode afterwards, which clears the selections
                    // through onDestroyActionMode.
                    mode.finish();
                    return true;

                case R.id.menu_save:
                    saveImages(adapter.getSelectedItems());
                    mode.finish();
                    return true;
                case R.id.menu_remove:
                    List<Integer> selectedItems = adapter.getSelectedItems();
                    // deleteImages only shows the dialog here, so the mode finishes right away,
                    // before the user answers it.
                    deleteImages(selectedItems);
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.main, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_images, container, false);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        noStatusLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_status);
        layoutManager = new GridLayoutManager(getActivity(), spanCount);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        // The first load runs here, before the refresh listener is set; later pulls go through
        // refresh.
        loadImageList();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean b) {
        super.setUserVisibleHint(b);
        // Acts only when the page becomes visible, reloading so the grid matches the folder.
        if (b) {
            // Only refresh once onCreateView has set up the views; before that both are null.
            if (swipeRefresh != null && recyclerView != null) {
                refresh();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends selection mode, so no selection survives into the reload on
        // resume.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume once the views exist, so files changed while the screen was away
        // appear.
        if (swipeRefresh != null && recyclerView != null) {
            refresh();
        }
    }

    /**
     * Toggles the item and then updates the mode: with three items selected the title becomes "3",
     * and toggling off the last selected item gives a count of 0, which finishes the mode.
     */
    private void updateSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            // invalidate asks the framework to prepare the menu again through onPrepareActionMode.
            actionMode.invalidate();
        }
    }

    /**
     * Copies one status image into the saved folder off the main thread; execute receives the
     * source path, and onPostExecute shows a toast for the result on the main thread.
     */
    public class SaveImageTask extends AsyncTask<String, String, String> {
        /**
         * The destination file, set once its path is built.
         */
        File file;
        // Kept for the report, which may come after the fragment has left its activity.
        Context context;

        public SaveImageTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            FileOutputStream fOutputStream;
            try {
                File from = new File(strings[0]);
                Bitmap b = BitmapFactory.decodeFile(from.getAbsolutePath());
                // A picture that can't be decoded is not saved, and an earlier copy stays.
                if (b == null) {
                    return null;
                }

                String filePath = from.getAbsolutePath();
                String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                File storageDir = Environment.getExternalStorageDirectory();
                // The destination is a folder directly under external storage, named by the
                // saved_folder_name string; mkdirs also creates any missing parents.
                File dir = new File(storageDir.getAbsolutePath() + "/" + getResources().getString(R.string.saved_folder_name) + "/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String fileNameFinal = from.getName();
                file = new File(dir, fileNameFinal);
                // An earlier copy with the same name is replaced, so saving the same image twice
                // leaves one file.
                if (file.exists())
                    file.delete();
                fOutputStream = new FileOutputStream(file);

                // The copy is re-encoded, a PNG as PNG and others as JPEG at quality 65, rather
                // than copied byte for byte, so it can differ in size and quality from the source.
                try {
                    b.compress(fileNameFinal.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 65, fOutputStream);

                    fOutputStream.flush();
                } finally {
                    // finally closes the stream even if compress or flush throws; that exception
                    // then reaches the outer catch.
                    fOutputStream.close();
                }
                // The scan runs after the stream is closed, so the scanner reads the finished
                // file.
                scanFile(file);
                return file.getPath();
            } catch (Exception e) {
                // Any failure, including I/O errors, is printed, and the method falls through to
                // return null, so the toast reports a failed save.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // s is the saved file's path, or null when nothing was saved.
            Toast.makeText(context.getApplicationContext(), context.getString(s != null ? R.string.saved_successfully : R.string.save_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


    }
}
