package net.calsazo.nabilalawadhyqisasMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        /**
         * True when the files were deleted.
         */
        void onComplete(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onComplete(result);
        }
    }
}
