/*
 * Shows a swipeable pager of status images passed in through the launching intent, and lets the
 * user use as, share, repost, save or delete the current one, or run a timed slideshow. onCreate
 * reads the list and start index from the intent, builds the pager adapter over the static images
 * list, and wires each bottom button. The file-based buttons read the pager's current item into
 * the shared position field before acting. When an action finds the file missing, that entry is
 * dropped, the adapter is refreshed, and the activity finishes once the list is empty. The
 * slideshow is a chain of main-thread runnables on one Handler, and saving runs in a background
 * SaveImageTask that re-encodes the file into the saved folder and has the media scanner index it.
 */
package com.zenvafen.statussaver.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.adapters.MediaPagerAdapter;
import com.zenvafen.statussaver.media.MediaItem;
import com.zenvafen.statussaver.utilities.StatusScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ActivitySlideImage extends AppCompatActivity {
    /**
     * Static, so every instance of this activity shares one list; onCreate replaces it with the
     * list carried by the launching intent, and the adapter and all handlers index into it.
     */
    public static ArrayList<MediaItem> images = new ArrayList<>();
    private MediaPagerAdapter adapter;
    private ImageView shareButton, saveButton, repostButton, useAsButton, deleteButton, slideshowButton;
    ViewPager viewPager;
    Handler handler;
    private FirebaseAnalytics analytics;
    Context context;
    Runnable slideshowRunnable;
    /**
     * Shared index of the current image. The button handlers and the slideshow write or read it,
     * so its value is whatever was set most recently.
     */
    int position;
    /**
     * Index of the last image, taken once from the list's starting size in onCreate; removals do
     * not change it.
     */
    int lastIndex;
    /**
     * True while a slideshow tick is pending; both the slideshow button and the play menu item
     * read and flip it.
     */
    boolean slideshowRunning = false;
    private Menu menu;
    private StatusScanner.Holder scanner;

    private void closeActivity() {
        finish();
    }

    /**
     * Wraps the one path in an array for MediaScannerConnection; passing null MIME types lets the
     * scanner infer the type from the file extension, and the callback only logs the scanned path.
     */
    private void scanFile(File saveFile) {
        if (saveFile != null && saveFile.exists()) {
            ArrayList<String> images = new ArrayList<>();
            images.add(saveFile.getAbsolutePath());
            String[] paths = images.toArray(new String[images.size()]);
            MediaScannerConnection.scanFile(getApplicationContext(), paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            System.out.println("SCAN COMPLETED: " + path);
                            Log.v("", "Response SCAN COMPLETED: " + path);
                        }
                    });
        }
    }

    /**
     * Sets up the toolbar, analytics, image options and button handlers first, then loads the
     * image list from the intent and attaches the pager, so the handlers can reach viewPager and
     * adapter only once this method has finished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider_image_new);
        context = this;
        analytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // A StatusScanner is constructed before its Holder's INSTANCE is read and initialised with
        // the application context, and this order is kept here.
        new StatusScanner(this);
        scanner = StatusScanner.Holder.INSTANCE;
        scanner.init(getApplicationContext());

        // Options use the thumbnail drawable for empty or failed URIs, cache on disk, scale
        // exactly, decode as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), honour EXIF
        // orientation and fade images in over 300 ms.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        options.showImageForEmptyUri(R.drawable.ic_thumbnail);
        options.showImageOnFail(R.drawable.ic_thumbnail);
        options.resetViewBeforeLoading(true);
        options.cacheOnDisk(true);

        options.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
        options.bitmapConfig(Bitmap.Config.RGB_565);
        options.considerExifParams(true);
        options.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300));

        options.build();

        // Logs a select_content analytics event, with item id and name from string resources, each
        // time this screen is created.
        Bundle bundle = new Bundle();

        bundle.putString("item_id", getResources().getString(R.string.analytics_item_id_2));
        bundle.putString("item_name", getResources().getString(R.string.analytics_item_name_2));
        bundle.putString("content_type", "Activity");
        analytics.logEvent("select_content", bundle);

        saveButton = findViewById(R.id.bottom_save);
        shareButton = findViewById(R.id.bottom_share);
        repostButton = findViewById(R.id.bottom_repost);
        useAsButton = findViewById(R.id.bottom_use_as);
        deleteButton = findViewById(R.id.bottom_delete);
        slideshowButton = findViewById(R.id.bottom_slideshow);
        // Use as sends the image with ACTION_ATTACH_DATA, so the chosen app can apply it, for
        // example as a wallpaper or contact photo.
        useAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = viewPager.getCurrentItem();
                if (images != null) {
                    File item = images.get(position).getFile();
                    if (item != null && item.exists()) {
                        // FileProvider builds a content URI for the file; the authority must match
                        // a provider declared by the app, and a file outside its configured paths
                        // makes this call throw.
                        Uri contentUri = FileProvider.getUriForFile(context, "com.zenvafen.statussaver.provider", item);
                        Intent shareIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        shareIntent.setDataAndType(contentUri, "image/jpeg");
                        // The receiving app gets read access to this one content URI only for as
                        // long as it handles the intent.
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "Use as"));
                    } else {

                        // A stale entry is removed at the current index and the pager refreshed;
                        // for example, a list of 3 with index 1 missing becomes a list of 2, and a
                        // list of 1 becomes empty, which finishes the activity.
                        Toast.makeText(context, "Image not found", Toast.LENGTH_LONG).show();
                        images.remove(position);

                        adapter.notifyDataSetChanged();
                        if (images.size() == 0) {
                            closeActivity();
                        }
                    }
                }
            }
        });

        slideshowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                bundle.putString("item_id", "Slideshow");
                bundle.putString("item_name", "Slideshow Clicked");
                bundle.putString("content_type", "Activity");
                analytics.logEvent("select_content", bundle);

                // Stopping clears keep-screen-on and cancels the pending tick; slideshowRunnable
                // always refers to the most recently posted runnable, so this removal cancels the
                // chain.
                if (slideshowRunning) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    handler.removeCallbacks(slideshowRunnable);
                    slideshowButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_slideshow));
                    slideshowRunning = false;
                } else {
                    // This local shadows the field, so starting or refusing a slideshow leaves the
                    // shared position unchanged; a start is refused when the current page equals
                    // lastIndex.
                    int position = viewPager.getCurrentItem();
                    if (position == lastIndex) {
                        Toast.makeText(getApplicationContext(), "Currently on the Last Image. Can't Start Slide show", Toast.LENGTH_SHORT).show();
                    } else {
                        // The screen is kept on while the slideshow runs, and the flag is cleared
                        // again when it stops by button or on reaching the end.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        scheduleNextSlide();
                        slideshowButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_slideshow_pause));
                        slideshowRunning = true;
                        Toast.makeText(getApplicationContext(), "Slide show started", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = viewPager.getCurrentItem();
                if (images != null) {
                    File item = images.get(position).getFile();
                    if (item != null && item.exists()) {
                        Uri contentUri = FileProvider.getUriForFile(context, "com.zenvafen.statussaver.provider", item);
                        // Share uses ACTION_SEND with the content URI in EXTRA_STREAM, wrapped in
                        // a chooser so the user picks the target app.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("image/jpeg");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        startActivity(Intent.createChooser(sharingIntent, "Share Image"));
                    } else {

                        Toast.makeText(context, "Image not found", Toast.LENGTH_LONG).show();
                        images.remove(position);

                        adapter.notifyDataSetChanged();
                        if (images.size() == 0) {
                            closeActivity();
                        }
                    }
                }

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = viewPager.getCurrentItem();
                if (images != null) {
                    File item = images.get(position).getFile();
                    if (item != null && item.exists()) {
                        // The task is handed the file shown now, so a later page change doesn't
                        // alter what it saves.
                        new SaveImageTask(ActivitySlideImage.this).execute(item.getPath());
                    } else {

                        Toast.makeText(context, "Image not found", Toast.LENGTH_LONG).show();
                        images.remove(position);
                        adapter.notifyDataSetChanged();
                        if (images.size() == 0) {
                            closeActivity();
                        }

                    }
                }

            }
        });

        repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                position = viewPager.getCurrentItem();
                if (images != null) {
                    File item = images.get(position).getFile();
                    if (item != null && item.exists()) {
                        Uri contentUri = FileProvider.getUriForFile(context, "com.zenvafen.statussaver.provider", item);
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("image/jpeg");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        // setPackage limits the send to one app package, so the chooser offers
                        // only that app.
                        sharingIntent.setPackage("com.whatsapp");
                        startActivity(Intent.createChooser(sharingIntent, "Repost Image"));

                    } else {

                        Toast.makeText(context, "Image not found", Toast.LENGTH_LONG).show();
                        images.remove(position);
                        adapter.notifyDataSetChanged();
                        if (images.size() == 0) {
                            closeActivity();
                        }
                    }

                }
            }
        });

        // The index is captured before the confirmation dialog opens, so the image removed is the
        // one shown when delete was pressed.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = viewPager.getCurrentItem();
                if (images != null) {
                    // The image shown now is the one deleted, even if the slideshow moves on.
                    final int shown = position;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Sure to Delete this Image?");
                    builder.setNegativeButton(android.R.string.no, null);
                    builder.setPositiveButton(getString(R.string.delete_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File item = images.get(shown).getFile();
                            // If the file is already gone at confirmation time, nothing is deleted
                            // or removed from the list and no message is shown.
                            if (item != null && item.exists()) {
                                item.delete();
                                images.remove(shown);

                                adapter.notifyDataSetChanged();
                                Toast.makeText(context, "Image Deleted", Toast.LENGTH_LONG).show();
                                if (images.size() == 0) {
                                    closeActivity();
                                }
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                }

            }
        });

        ArrayList doc = (ArrayList) getIntent().getSerializableExtra("documents");

        Intent intent = getIntent();
        // Start page comes from POSITION_ID, with 0 when the extra is absent.
        position = intent.getIntExtra("POSITION_ID", 0);

        images = (ArrayList<MediaItem>) intent.getSerializableExtra("IMAGE_ARRAY");
        // For a list of 5 images, lastIndex is 4.
        lastIndex = images.size() - 1;
        viewPager = (ViewPager) findViewById(R.id.image_slider);
        // Created on the main thread, this Handler runs the slideshow runnables there, so they may
        // touch the pager and views directly.
        handler = new Handler();

        adapter = new MediaPagerAdapter(getSupportFragmentManager(), images);
        viewPager.setAdapter(adapter);
        // Opens the pager at the requested start page rather than the first one.
        viewPager.setCurrentItem(position);

        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        System.currentTimeMillis();

        // Only scroll state changes are handled, so the slideshow button's visibility is rechecked
        // as a swipe starts and again when it settles.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // no slideshow button on the last image
                if (viewPager.getCurrentItem() == lastIndex) {
                    slideshowButton.setVisibility(View.GONE);
                } else {
                    slideshowButton.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending slideshow tick so it doesn't run after the activity is destroyed.
        handler.removeCallbacks(slideshowRunnable);

    }

    //scheduling Next Image
    public void scheduleNextSlide() {
        // Each tick first posts a fresh runnable and stores it in slideshowRunnable, then advances
        // one page. For example, with 5 images and the pager on 2, the tick moves to 3; the next
        // sees 4 ≥ 4, cancels the pending runnable, resets the button and lands on 4.
        slideshowRunnable = new Runnable() {
            @Override
            public void run() {
                // Rescheduling comes first, so the end check can cancel exactly the runnable just
                // posted, since the field now refers to it.
                scheduleNextSlide();
                position = viewPager.getCurrentItem();
                position += 1;
                // The list's own size is used, as pages may have been deleted or swiped past.
                if (position >= images.size() - 1) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    position = images.size() - 1;
                    handler.removeCallbacks(slideshowRunnable);
                    Toast.makeText(getApplicationContext(), "Last Image, slide show stopped.", Toast.LENGTH_SHORT).show();
                    slideshowButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_slideshow));
                    slideshowRunning = false;
                }

                // Runs in both cases, so the final tick still shows the last image.
                viewPager.setCurrentItem(position);
            }
        };
        // Pages advance every 2000 ms.
        handler.postDelayed(slideshowRunnable, 2000);
    }

    /**
     * Handled items return true so the click is not passed on, and unknown ids go to the
     * superclass; the share and save items only record the current position.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        switch (item.getItemId()) {
            case R.id.menu_zoom: {

                break;
            }
            case R.id.menu_share:
                position = viewPager.getCurrentItem();
                break;
            case R.id.menu_save:
                position = viewPager.getCurrentItem();
                break;
            case R.id.menu_setaswallaper:
                break;
            case R.id.menu_play:
                if (slideshowRunning) {
                    handler.removeCallbacks(slideshowRunnable);
                    // The play item's icon is the menu's third item, swapped between play and
                    // stop; unlike the slideshow button, this path does not touch keep-screen-on.
                    menu.getItem(2).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_play));
                    slideshowRunning = false;
                } else {
                    int position = viewPager.getCurrentItem();
                    if (position == lastIndex) {
                        Toast.makeText(getApplicationContext(), "Currently Last Image! Not Start Auto Play", Toast.LENGTH_SHORT).show();
                    } else {
                        scheduleNextSlide();
                        menu.getItem(2).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stop));
                        slideshowRunning = true;
                    }
                }
                break;
            case R.id.menu_next:
                // Moves one page forward, for example from 2 to 3; the lastIndex check leaves the
                // value as it is.
                position = viewPager.getCurrentItem();
                position += 1;
                if (position == lastIndex) {
                    position = lastIndex;
                }
                viewPager.setCurrentItem(position);

                break;
            case R.id.menu_fav: {

                break;
            }

            case R.id.menu_back: {
                // Moves one page back, clamped at 0, so from page 0 the pager stays on 0.
                position = viewPager.getCurrentItem();
                position -= 1;
                if (position < 0) {
                    position = 0;
                }
                viewPager.setCurrentItem(position);
                break;
            }
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }

    /**
     * Copies the image at the given path into the app's saved folder on external storage and
     * registers the copy with the media scanner. The constructor argument is not used.
     */
    public class SaveImageTask extends AsyncTask<String, String, String> {
        /**
         * Target file of the latest save, set in doInBackground before writing.
         */
        File savedFile;


        public SaveImageTask(Context context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread; args[0] is the source path. The source is decoded, its name
         * kept, any same-named saved copy replaced, and the new file scanned before its path is
         * returned.
         */
        @Override
        protected String doInBackground(String... args) {
            try {
                File file = new File(args[0]);
                Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
                // An image that can't be decoded is not saved, and an earlier copy stays.
                if (image == null) {
                    return null;
                }
                String filePath = file.getAbsolutePath();
                filePath.substring(filePath.lastIndexOf('/') + 1);

                File storageDir = Environment.getExternalStorageDirectory();
                // Destination folder is the saved folder name from resources under the external
                // storage root, created with any missing parents.
                File dir = new File(storageDir.getAbsolutePath() + "/" + getResources().getString(R.string.saved_folder_name) + "/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String photoName = file.getName();
                savedFile = new File(dir, photoName);
                // A copy with the same name is deleted first, so saving the same image again
                // overwrites it rather than failing.
                if (savedFile.exists()) {
                    savedFile.delete();
                }
                FileOutputStream out = null;
                out = new FileOutputStream(savedFile);
                // The image is decoded and re-encoded, a PNG as PNG and others as JPEG at quality
                // 65, so the saved file is not a byte-for-byte copy of the source.
                try {
                    image.compress(photoName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 65, out);
                    out.flush();
                } finally {
                    out.close();
                }
                // Scanning happens only after the stream is closed, so the media scanner sees the
                // complete file.
                scanFile(savedFile);
                return savedFile.getPath();
            } catch (Exception e) {
                // Any failure while writing is printed, and the task reports that nothing was
                // saved.
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground, so it can show the result toast.
         */
        @Override
        protected void onPostExecute(String s) {
            // s is the saved file's path, or null when nothing was saved.
            Toast.makeText(getApplicationContext(), getResources().getString(s != null ? R.string.saved_successfully : R.string.save_failed), Toast.LENGTH_SHORT).show();
        }
    }

}
