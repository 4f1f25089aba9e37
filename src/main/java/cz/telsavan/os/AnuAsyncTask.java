package cz.telsavan.os;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

public abstract class AnuAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Enhanced version of execute that uses always a thread pool too allow multiple threads
     *
     * @param params
     * @return This task
     */
    @SuppressLint("NewApi")
    public AnuAsyncTask<Params, Progress, Result> executeAnu(Params... params) {
        // Runs on the shared thread pool, so several tasks proceed in parallel instead of one
        // after another.
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        return this;
    }


}
