/*
 * Plays the videos passed in the launching intent as one ExoPlayer playlist, starting at the
 * chosen index. The user can share, repost, save or delete whichever video is showing at the
 * moment. The position field links these parts: onCreate reads it from the intent, onStart seeks
 * the player to it, a player listener updates it when playback moves to another window, and every
 * button reads it at click time. The player exists only between onStart and onStop. Saving copies
 * the file on a background task and then has the media scanner index the copy.
 */
package com.zenvafen.statussaver.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.media.MediaItem;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ActivitySlideVideo extends AppCompatActivity
{
    /**
     * Set to this activity in onCreate and used as the Context for toasts, dialogs and
     * FileProvider URIs inside the anonymous listeners.
     */
    Context context;
    private PlayerView playerView;
    /**
     * Built in onStart, then released and set to null in onStop, so it is null whenever the
     * activity is stopped.
     */
    private SimpleExoPlayer player;
    /**
     * Videos received in the intent; after onStart has dropped entries whose files are gone, its
     * indexes line up with the playlist windows.
     */
    private ArrayList<MediaItem> mediaItems;
    private ImageView saveButton;
    private ImageView shareButton;
    private ImageView repostButton;
    private ImageView useAsButton;
    private ImageView deleteButton;
    private ImageView slideshowButton;
    /**
     * Index in mediaItems of the video on screen, 0 when the intent carries no POSITION_ID; the
     * player listener keeps it equal to the current playlist window.
     */
    int position;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_slider_video_new);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clearing the toolbar title and turning off title display leaves only the up arrow
            // and the bottom actions.
            toolbar.setTitle("");
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        context = this;
        // Logs a select-content analytics event naming this screen each time the activity is
        // created.
        Bundle bundle2 = new Bundle();
        bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, getResources().getString(R.string.analytics_item_id_3));
        bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, getResources().getString(R.string.analytics_item_name_3));
        bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);

        playerView = findViewById(R.id.player_view);
        ArrayList databaseDocumentdata = (ArrayList) getIntent().getSerializableExtra("documents");
        Intent intent = getIntent();
        position = intent.getIntExtra("POSITION_ID", 0);
        mediaItems = (ArrayList) intent.getSerializableExtra("IMAGE_ARRAY");
        int size = mediaItems.size();
        System.currentTimeMillis();

        saveButton = findViewById(R.id.bottom_save);
        shareButton = findViewById(R.id.bottom_share);
        repostButton = findViewById(R.id.bottom_repost);
        useAsButton = findViewById(R.id.bottom_use_as);
        deleteButton = findViewById(R.id.bottom_delete);
        slideshowButton = findViewById(R.id.bottom_slideshow);

        // Of the bottom actions only save, share, repost and delete are offered here.
        useAsButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        slideshowButton.setVisibility(View.GONE);

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(mediaItems != null)
                {
                    // Position is read at click time, so after playback advances on its own the
                    // newly shown video is the one shared.
                    File file = mediaItems.get(position).getFile();
                    if(file != null && file.exists())
                    {
                        // The authority must match a FileProvider declared for the app; it turns
                        // the file path into a content URI that the receiving app can open.
                        Uri uri = FileProvider.getUriForFile(context, "com.zenvafen.statussaver.provider", file);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(shareIntent, "Share Video"));
                    }
                    else
                    {
                        Toast.makeText(context, "Video not found", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(mediaItems != null)
                {
                    File file = mediaItems.get(position).getFile();
                    if(file != null && file.exists())
                    {
                        // The task is handed the file current now, so it copies that item even if
                        // playback moves on before it runs.
                        new SaveVideoTask(context).execute(file.getPath());
                    }
                }
            }
        });


        repostButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(mediaItems != null)
                {
                    File file = mediaItems.get(position).getFile();
                    if(file != null && file.exists())
                    {
                        Uri uri = FileProvider.getUriForFile(context, "com.zenvafen.statussaver.provider", file);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Same send as the share button, but setPackage limits the targets to that
                        // single package.
                        shareIntent.setPackage("com.whatsapp");
                        startActivity(Intent.createChooser(shareIntent, "Repost Video"));
                    }
                    else
                    {
                        Toast.makeText(context, "Video not found", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(mediaItems != null)
                {
                    // Deletion waits for confirmation; the negative button has no listener, so it
                    // only dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Sure to Delete this Video?");
                    builder.setNegativeButton(android.R.string.no, null);
                    builder.setPositiveButton(getString(R.string.delete_text), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Position is read when the user confirms, not when the dialog opened;
                            // if the file is already gone, the dialog just closes.
                            File file = mediaItems.get(position).getFile();
                            if(file != null && file.exists())
                            {
                                file.delete();
                                Toast.makeText(context,"Video Deleted",Toast.LENGTH_LONG).show();
                                // The viewer closes right after the delete; the playlist and
                                // mediaItems still include the removed file.
                                finish();
                            }
                        }
                    }
                    );
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }


    /**
     * Copies the file at the given path into the saved folder on external storage. The constructor
     * ignores its Context, and doInBackground returns the copy's path, or null when nothing was
     * saved.
     */
    public class SaveVideoTask extends AsyncTask<String,String,String>
    {
        /**
         * Destination file, assigned inside doInBackground.
         */
        File outputFile;
        public SaveVideoTask(Context context)
        {

        }

        @Override
        protected String doInBackground(String... f_urls)
        {
            try
            {
                // f_urls[0] is the path passed by the save button.
                File file = new File(f_urls[0]);
                String path = file.getAbsolutePath();
                String filename = path.substring(path.lastIndexOf('/') + 1);

                File sdDir = Environment.getExternalStorageDirectory();
                // The destination folder sits under the top-level external storage directory and
                // is named by a string resource; mkdirs creates missing parents, and a failure
                // shows up later as an exception from FileOutputStream.
                File fileDir = new File(sdDir.getAbsolutePath() + "/" + getResources().getString(R.string.saved_folder_name) + "/");
                if (!fileDir.exists())
                {
                    fileDir.mkdirs();
                }

                // The copy keeps the source file name, so saving the same video twice targets the
                // same destination.
                filename = file.getName();
                outputFile = new File(fileDir, filename);
                // Any earlier copy is deleted first, so the new copy replaces it.
                if (outputFile.exists())
                {
                    outputFile.delete();
                }

                if (file != null && file.exists())
                {
                    // Both streams are closed, even when the copy fails.
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = new FileOutputStream(outputFile))
                    {
                        // Copies 1 KB at a time; for a 2,500-byte file the reads return 1024, 1024
                        // and 452, then -1 ends the loop.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) > 0)
                        {
                            out.write(buffer, 0, read);
                        }
                    }

                    Log.v("", "Copy file successful.");
                    // The scan runs after both streams have closed, so the indexer sees the
                    // complete file.
                    notifyMediaScanner(outputFile);
                    return outputFile.getPath();
                }
                else
                {
                    Log.v("", "Copy file failed. Source file missing.");
                }
            }
            catch (Exception e)
            {
                // Any exception, such as a missing folder or denied write, falls through to return
                // null, which onPostExecute reports as a failure.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String message)
        {
            // Runs on the main thread; a null result shows save_failed, and any returned path
            // shows the success message.
            Toast.makeText(getApplicationContext(), getResources().getString(message != null ? R.string.video_saved_successfully : R.string.save_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }


    /**
     * Setting playWhenReady to false pauses without releasing, so the player keeps its window and
     * time.
     */
    private void pausePlayback()
    {
        if (player != null)
        {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Called from doInBackground with the finished copy; scanFile with no MIME types lets the
     * scanner work out the type, and the callback only logs the scanned path.
     */
    private void notifyMediaScanner(File file)
    {
        if(file != null && file.exists())
        {
            ArrayList paths = new ArrayList();
            paths.add(file.getAbsolutePath());
            String[] pathsArray = (String[])paths.toArray(new String[paths.size()]);

            MediaScannerConnection.scanFile(getApplicationContext(), pathsArray, null, new MediaScannerConnection.OnScanCompletedListener()
            {
                public void onScanCompleted(String path, Uri uri)
                {
                    System.out.println("SCAN COMPLETED: " + path);
                    Log.v("", "Response SCAN COMPLETED: " + path);
                }
            });

        }
    }

    /**
     * super finishes the activity, and playback is then paused.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        pausePlayback();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up arrow goes through super.onBackPressed, skipping this class's override;
        // onPause still pauses playback.
        if (item.getItemId() == android.R.id.home)
        {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Playback is set up only when the list is non-empty and the selected file exists;
        // otherwise the user sees a toast and the activity finishes.
        if(mediaItems != null && mediaItems.size() > 0)
        {
            File file = mediaItems.get(position).getFile();
            if(file != null && file.exists())
            {
                // Keeps the screen on during playback; the listener clears the flag when playback
                // pauses or ends.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // A new player is built on each onStart because onStop released the previous one;
                // a restart seeks to the position last reached.
                com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector();
                player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
                playerView.setPlayer(player);
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                        Util.getUserAgent(this,"exo-demo"));
                if(mediaItems != null && mediaItems.size() > 0)
                {
                    com.google.android.exoplayer2.source.ConcatenatingMediaSource mediaSource = new com.google.android.exoplayer2.source.ConcatenatingMediaSource();
                    // Example: with [A missing, B, C] and position 2, A is removed at i = 0; since
                    // 0 < 2, position becomes 1, and i drops to -1 so index 0 (now B) is checked
                    // next. The result is [B, C] with position 1, still C.
                    for (int i = 0; i<mediaItems.size(); i++)
                    {
                        File mFile = mediaItems.get(i).getFile();
                        // Files missing on disk are left out of the playlist and dropped from the
                        // list, so each window index matches the same index in mediaItems.
                        if(mFile != null && mFile.exists())
                        {
                            com.google.android.exoplayer2.source.ProgressiveMediaSource extractorSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse("file://" + mFile.getAbsolutePath())));
                            mediaSource.addMediaSource(extractorSource);
                        }
                        else
                        {
                            if (i < position)
                            {
                                position--;
                            }
                            mediaItems.remove(i--);
                        }
                    }
                    // Prepares the playlist built above; the selected file was checked to exist,
                    // so its entry is never removed and the seek index is valid.
                    player.prepare(mediaSource);
                    // start at the selected item, no explicit start time
                    player.seekTo(position, C.TIME_UNSET);
                    player.setPlayWhenReady(true);
                    // onPositionDiscontinuity fires when playback moves on to the next window or
                    // seeks, and copying the window index into position makes the buttons act on
                    // the video now shown.
                    player.addListener(new Player.EventListener() {
                        @Override
                        public void onPositionDiscontinuity(int reason)
                        {
                            int pos = player.getCurrentWindowIndex();
                            if(pos != position)
                            {
                                position = pos;
                            }
                        }

                        @Override
                        public void onShuffleModeEnabledChanged(boolean b) {

                        }

                        @Override
                        public void onSeekProcessed() {

                        }

                        @Override
                        public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {

                        }

                        @Override
                        public void onTimelineChanged(Timeline data, Object extra, int i) {

                        }

                        @Override
                        public void onRepeatModeChanged(int i) {

                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {

                        }

                        @Override
                        public void onLoadingChanged(boolean b) {

                        }

                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters parameters) {

                        }

                        // Only the screen-on flag is handled here; the other callbacks in this
                        // listener do nothing.
                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            if ((playWhenReady && playbackState == Player.STATE_READY)) {
                                // Active playback.

                            } else if (playWhenReady && playbackState == Player.STATE_ENDED) {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else if (!playWhenReady) {
                                // Not playing, so the screen may turn off again.
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }

                        }
                    });
                }
            }
            else
            {
                // The selected video's file no longer exists, so there is nothing to play.
                Toast.makeText(context, "Video not found", Toast.LENGTH_LONG).show();
                finish();
            }

        }
        else
        {
            // The list is missing or empty.
            Toast.makeText(context, "Video not found", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The view is detached before the player is released, so it never holds a released player.
        playerView.setPlayer(null);
        if (player != null)
        {
            player.release();
        }
        // Resetting to null lets pausePlayback skip the stopped player and makes onStart build a
        // new one.
        player = null;
    }
}
