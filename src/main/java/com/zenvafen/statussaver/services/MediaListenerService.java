/*
 * Watches the WhatsApp status folder on external storage and copies new status images and videos
 * into the app's saved folder. A job enqueued through startService runs onHandleWork, which loads
 * the auto-save preferences and then starts a FileObserver. The preferences must exist first
 * because the observer callback reads them. Each matching file event is posted to the main thread,
 * where the preferences decide whether a SaveImageTask or SaveVideoTask runs. Each task writes its
 * copy on a background thread and asks the media scanner to index it. Back on the main thread, it
 * posts a notification for the saved file.
 */
package com.zenvafen.statussaver.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.activities.MainActivity;
import com.zenvafen.statussaver.utilities.AutoSavePreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MediaListenerService extends JobIntentService {

    /**
     * Static so the observer stays referenced after the job returns, since a FileObserver that is
     * garbage collected stops delivering events. Each startObserving call replaces it.
     */
    public static FileObserver mediaObserver;
    /**
     * Created in onHandleWork and read by the observer callback on the main thread.
     */
    private AutoSavePreferences preferences;

    /**
     * Enqueues work under job ID 1, because JobIntentService needs one fixed ID per service class.
     * onHandleWork ignores the Intent's contents, so callers may pass an empty one.
     */
    public static void startService(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, MediaListenerService.class, 1, intent);
    }

    /**
     * The path of the latest event. It is handed to the save task as it starts, so a later event
     * does not change the file that an earlier task saves.
     */
    private String currentFilePath = "";

    /**
     * Asks the media scanner to index one existing file so that the media store and gallery apps
     * see the saved copy. Nothing happens for null or missing files.
     */
    private void scanFile(File file) {
        if(file!=null && file.exists())
        {
            ArrayList<String> filePaths = new ArrayList<String>();
            filePaths.add(file.getAbsolutePath());
            String[] outArray = new String[filePaths.size()];
            outArray = filePaths.toArray(outArray);
            // A null MIME type array lets the scanner infer the type from the file extension. The
            // completion callback only logs.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    outArray, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    System.out.println("SCAN COMPLETED: " + path);
                    Log.v("", "Response SCAN COMPLETED: " + path);
                }

            });
        }

    }


    private void startObserving() {
        // The watched path is fixed: the .Statuses folder under WhatsApp/Media at the external
        // storage root.
        final String folderPath = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses";
        // FileObserver watches only this folder, not its subfolders, and fname is given relative
        // to it.
        mediaObserver = new FileObserver(folderPath, FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(final int event, final String fname) {
                // Creation, close-after-write, modification and move-into-folder events lead to a
                // save, and all other events are ignored. One new file may raise several of these
                // events, so it can be saved several times, each save replacing the last copy.
                if (event == FileObserver.CREATE ||
                        event == FileObserver.CLOSE_WRITE ||
                        event == FileObserver.MODIFY ||
                        event == FileObserver.MOVED_TO && !(fname.equals(".probe"))) {

                    Log.d("MediaListenerService", "File created [" + folderPath + fname + "]");
                    // onEvent runs on FileObserver's own thread. Posting to the main looper starts
                    // each AsyncTask from the UI thread and keeps every write to currentFilePath
                    // on one thread.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            //Prepare Current Cached File
                            currentFilePath = folderPath + "/" + fname;



                            // Matching is case-sensitive. For example, a.jpg is saved as an image,
                            // a.JPG and a.gif are ignored, and only .mp4 counts as video.
                            if (fname.endsWith(".jpg") || fname.endsWith(".jpeg") || fname.endsWith(".png")) {

                                if(preferences.isImageAutoSaveEnabled())
                                {
                                    // Tasks started with execute run one after another on
                                    // AsyncTask's shared serial executor, so two saves never
                                    // overlap.
                                    new SaveImageTask(getApplicationContext()).execute(currentFilePath);
                                }
                            }else if(fname.endsWith(".mp4"))
                            {
                                if(preferences.isVideoAutoSaveEnabled())
                                {
                                    new SaveVideoTask(getApplicationContext()).execute(currentFilePath);
                                }
                            }

                        }
                    });

                }
            }
        };
        mediaObserver.startWatching();
    }

    /**
     * Returns as soon as the observer is started, so the job ends quickly while watching continues
     * through the static observer.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        preferences=new AutoSavePreferences(getApplicationContext());
        startObserving();
    }

    /**
     * Re-encodes the status image at the given path into the saved folder, a PNG as PNG and others
     * as JPEG.
     */
    public class SaveImageTask extends AsyncTask<String, String, String> {

        /**
         * Target file of the save, read by onPostExecute on the main thread. It is null when
         * nothing was written.
         */
        File savedFile;

        public SaveImageTask(Context applicationContext) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {

                File statusFile = new File(sUrl[0]);
                // decodeFile returns null for a missing, undecodable or half-written file. Then
                // nothing is saved, and an earlier copy stays.
                Bitmap imageBitmap = BitmapFactory.decodeFile(statusFile.getAbsolutePath());
                if (imageBitmap == null) {
                    return null;
                }
                String imagePathString = statusFile.getAbsolutePath();
                String currentImageName = imagePathString.substring(imagePathString.lastIndexOf('/') + 1);

                File savedStatusImageFile;

                //Prepare Target Directory
                File rootDirectory = Environment.getExternalStorageDirectory();
                // Saved copies go into a folder at the external storage root, named by the
                // saved_folder_name string resource. mkdirs creates it and any missing parents on
                // first use.
                File appDir = new File(rootDirectory.getAbsolutePath()
                        + "/" + getResources().getString(R.string.saved_folder_name) + "/");

                if (!appDir.exists()) {
                    appDir.mkdirs();
                }

                //save saved status to target directory
                String fileName = statusFile.getName();
                // The copy keeps the source file name, so abc.jpg in .Statuses becomes abc.jpg in
                // the saved folder.
                savedStatusImageFile = new File(appDir, fileName);
                // Set before writing so that a successful save reports this file. The catch clears
                // it on failure.
                savedFile=savedStatusImageFile;

                // An earlier copy with the same name is removed first, so repeated events for one
                // status leave a single, latest copy.
                if (savedStatusImageFile.exists())
                    savedStatusImageFile.delete();

                FileOutputStream out = null;
                out = new FileOutputStream(savedStatusImageFile);
                // A .png is written as PNG, any other image as JPEG at quality 65 of 100.
                try {
                    // For PNG the quality value is ignored because the format is lossless. A .jpg
                    // or .jpeg is re-encoded rather than copied, so its bytes differ from the
                    // source.
                    imageBitmap.compress(fileName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 65, out);
                    out.flush();
                } finally {
                    out.close();
                }
                // Scanning runs only after the stream is closed, so the scanner reads a complete
                // file.
                scanFile(savedStatusImageFile);

            } catch (Exception e) {
                e.printStackTrace();
                // Nothing was saved, so no notification is posted.
                savedFile = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String message) {

            // savedFile is null if the task failed or saved nothing.
            // showImageNotification skips null or missing files.
            showImageNotification("Image",savedFile);

        }
    }

    /**
     * Copies the status video at the given path byte for byte into the saved folder.
     */
    public class SaveVideoTask extends AsyncTask<String, String, String> {

        /**
         * Same role as in SaveImageTask: the copy target, or null when the copy failed.
         */
        File savedFile;

        public SaveVideoTask(Context applicationContext) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                File sourceFile = new File(sUrl[0]);
                String currentImageName;

                //when need to copy file to directory
                if (sourceFile.exists()) {
                    String sourceString = sourceFile.getAbsolutePath();
                    currentImageName = sourceString.substring(sourceString.lastIndexOf('/') + 1);
                    File recoveredImageFile;

                    //Prepare Target Directory
                    File rootDirectory = Environment.getExternalStorageDirectory();
                    File appDir = new File(rootDirectory.getAbsolutePath()
                            + "/" + getResources().getString(R.string.saved_folder_name) + "/");

                    if (!appDir.exists()) {
                        appDir.mkdirs();
                    }

                    //save saved status to target directory
                    String fileName = sourceFile.getName();
                    recoveredImageFile = new File(appDir, fileName);
                    savedFile=recoveredImageFile;

                    if (recoveredImageFile.exists())
                        recoveredImageFile.delete();

                    // The source is checked again after the old copy is deleted. If it has
                    // vanished by then, savedFile names a path that no longer exists, and the
                    // exists check in showVideoNotification suppresses the notification.
                    if (sourceFile.exists()) {
                        // Both streams are closed, even when the copy fails.
                        try (InputStream in = new FileInputStream(sourceFile);
                             OutputStream out = new FileOutputStream(recoveredImageFile)) {
                            // Uses a 1 KB buffer. read returns -1 at end of stream, which ends the
                            // loop.
                            byte[] buf = new byte[1024];
                            int length;
                            while ((length = in.read(buf)) > 0) {
                                out.write(buf, 0, length);
                            }
                        }
                        Log.v("", "Copy file successful.");
                        scanFile(recoveredImageFile);
                        return null;
                    }

                }
                Log.v("", "Copy file failed. Source file missing.");

            } catch (Exception e) {
                e.printStackTrace();
                // Nothing was saved, so no notification is posted.
                savedFile = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String message) {

             showVideoNotification("Video",savedFile);

        }
    }

    /**
     * Posts a big-picture notification showing the saved image, and tapping it opens MainActivity.
     * Nothing is posted when the file is null or gone, or when mediaType is null, empty or the
     * text null in any letter case.
     */
    public void showImageNotification(String mediaType,File fileItem) {
        if(fileItem!=null && fileItem.exists() && mediaType!=null && !TextUtils.isEmpty(mediaType) && !mediaType.equalsIgnoreCase("null"))
        {


            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {
                NotificationCompat.Builder notBuilder;
                // The same number serves as the notification ID and as the channel ID string, and
                // showVideoNotification uses it too. So each new auto-save notification, image or
                // video, replaces the previous one.
                int notificationID = 50801234;
                Bitmap picture = null;

                // Notification channels exist only from Android 8.0. Below that version, the
                // channel ID passed to the builder is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(notificationID), "My Notifications", NotificationManager.IMPORTANCE_HIGH);

                    // Configure the notification channel.
                    notificationChannel.setDescription("Channel description");

                    // With lights and vibration both disabled, the red color and the vibration
                    // pattern set here have no effect.
                    notificationChannel.enableLights(false);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(false);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // The saved copy is decoded, not the source, so the picture shows what was
                // actually written.
                picture = BitmapFactory.decodeFile(fileItem.getAbsolutePath());
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                notBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationID));
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK clears any existing task and starts
                // MainActivity as its new root.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // With request code 0 and an identical Intent, both notification methods get back
                // the same PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                notBuilder.setContentIntent(pendingIntent);
                notBuilder.setSmallIcon(R.mipmap.ic_launcher) //set icon for notification
                        .setContentTitle(getString(R.string.app_name)) //set title of notification
                        .setContentText("New " + mediaType + " Status Saved (Auto Save)")
                        .setLargeIcon(picture)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture))
                        .setAutoCancel(true);
                notificationManager.notify(notificationID, notBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Same as showImageNotification, except that the large icon is the app's video_icon resource
     * and there is no expanded picture style, since the video itself is never decoded.
     */
    public void showVideoNotification(String mediaType,File fileItem) {

        if(fileItem!=null && fileItem.exists() && mediaType!=null && !TextUtils.isEmpty(mediaType) && !mediaType.equalsIgnoreCase("null"))
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {
                NotificationCompat.Builder notBuilder;
                int notificationID = 50801234;
                Bitmap picture = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(notificationID), "My Notifications", NotificationManager.IMPORTANCE_HIGH);

                    // Configure the notification channel.
                    notificationChannel.setDescription("Channel description");

                    notificationChannel.enableLights(false);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(false);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                picture = BitmapFactory.decodeResource(getResources(), R.mipmap.video_icon);
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                notBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationID));
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                notBuilder.setContentIntent(pendingIntent);
                notBuilder.setSmallIcon(R.mipmap.ic_launcher) //set icon for notification
                        .setContentTitle(getString(R.string.app_name)) //set title of notification
                        .setContentText("New " + mediaType + " Status Saved (Auto Save)")
                        .setLargeIcon(picture)
                        .setAutoCancel(true);
                // Uses the shared ID, so this replaces any image notification still shown.
                notificationManager.notify(notificationID, notBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
