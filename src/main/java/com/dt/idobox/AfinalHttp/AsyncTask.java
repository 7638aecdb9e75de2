package com.dt.idobox.AfinalHttp;

/** The box's tasks run on the platform's AsyncTask. */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
