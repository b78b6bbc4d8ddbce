package com.norterio.mckekeleutozen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files directory into a new map, registers it with
 * AudioCacheService under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR, with the
 * request's file name and merge flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(in));
                result = "LOADED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.norterio.mckekeleutozen.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        answer.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
