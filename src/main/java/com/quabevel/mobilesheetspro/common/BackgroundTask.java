package com.quabevel.mobilesheetspro.common;

import android.os.AsyncTask;

/**
 * The app's background task: work in doInBackground off the UI thread, progress and the result
 * back on it (onPreExecute, onProgressUpdate, onPostExecute), as android.os.AsyncTask runs them.
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
