package com.commonsware.cwac.task;

import android.os.AsyncTask;

/**
 * Stand-in for the cwac-task AsyncTaskEx: the same shape as android.os.AsyncTask, run by it.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
