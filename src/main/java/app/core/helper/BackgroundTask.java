package app.core.helper;

import android.os.AsyncTask;

/** The platform's AsyncTask under the app's name: work off the UI thread, results back on it. */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
