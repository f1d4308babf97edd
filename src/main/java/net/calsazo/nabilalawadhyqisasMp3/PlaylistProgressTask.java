package net.calsazo.nabilalawadhyqisasMp3;

import android.os.AsyncTask;

/**
 * The track info tasks' base, so a screen holds whichever runs in one field and can cancel it.
 * AsyncTask delivers onPostExecute on the main thread and not once the task is cancelled.
 */
public abstract class PlaylistProgressTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    protected final OnTaskCompleted listener;

    protected PlaylistProgressTask(OnTaskCompleted listener) {
        this.listener = listener;
    }
}
