package com.norterio.mckekeleutozen;

import android.os.AsyncTask;

/**
 * A track-info lookup: it delivers its result to its listener on the main thread (onPostExecute),
 * and nothing once it is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
