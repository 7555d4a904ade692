package com.wellaren.util;

import android.os.AsyncTask;

/**
 * A load that runs runInBackground on a worker thread, with onStart before it and onResult after
 * it on the main thread. status tells whether it has finished.
 */
public abstract class AsyncLoader {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * Volatile, because it is written from the caller's thread and the main thread and may be read
     * from others.
     */
    public volatile Status status = Status.PENDING;

    protected abstract Object runInBackground();

    protected abstract void onStart();

    protected abstract void onResult(Object result);

    protected abstract void onCancelled();

    public final void execute(Void... params) {
        // Set before the task starts, so status already reads RUNNING during onStart.
        status = Status.RUNNING;
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                onStart();
            }

            @Override
            protected Object doInBackground(Void... voids) {
                return runInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                // Set before onResult, so onResult sees FINISHED.
                status = AsyncLoader.Status.FINISHED;
                onResult(result);
            }

            @Override
            protected void onCancelled() {
                // A cancelled load also ends FINISHED; onResult is not called then.
                status = AsyncLoader.Status.FINISHED;
                AsyncLoader.this.onCancelled();
            }
        }.execute(params);
    }
}
