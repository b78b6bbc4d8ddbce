/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, the asset
 * folder and the sound type from the extras and opens an input for wherever the track lives. It
 * then creates a media store entry with an output for it, copies the bytes and points the system
 * default of that type at the new entry. Any failure inside the outer try, including a missing
 * item extra, replaces the reply with BROADCAST_ERROR, and the reply is sent once after the try.
 */
package com.norterio.mckekeleutozen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset, a file or
 * an http URL) into the matching public folder, adds it to the media store, makes it the default
 * for that type and reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.norterio.mckekeleutozen.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.norterio.mckekeleutozen.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE. Any value other than TYPE_NOTIFICATION or
        // TYPE_ALARM is stored under the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The saved file keeps the track's last path segment, e.g. "sub/track1.wav" gives
            // "track1.wav".
            String name = Uri.parse(item.uri).getLastPathSegment();

            InputStream in;
            // Assets are opened relative to the folder extra when one is given, e.g. folder "a"
            // and uri "track1.wav" open "a/track1.wav". http tracks are streamed from their URL,
            // and anything else is read as a local file path.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            }
            else if (item.isRemote()) {
                in = new URL(item.uri).openStream();
            }
            else {
                in = new FileInputStream(Uri.parse(item.uri).getPath());
            }

            // the media store entry, then the copy: into the public folder by its path before
            // Android 10, through the media store from then on
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                }
                else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = new FileOutputStream(file);
                }
            }
            catch (Exception e) {
                // The input is already open at this point, so it is closed here before rethrowing;
                // the outer catch then reports the error.
                in.close();
                throw e;
            }
            // Try-with-resources closes the output and then the input, also when the copy fails
            // midway.
            try (InputStream input = in; OutputStream output = out) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
            }

            // This runs only after the copy has finished, so the default points at a complete
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (Exception e) {
            // The message is the exception's toString: its class name, followed by its message if
            // it has one.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // The DEFAULT category is added to every reply, so a receiver's filter must list that
        // category to match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
