package ata.core.task;

/**
 * The app's background task: the platform's AsyncTask, with its THREAD_POOL_EXECUTOR and
 * execute(Runnable).
 */
public abstract class AsyncTask<Params, Progress, Result> extends
		android.os.AsyncTask<Params, Progress, Result> {
}
