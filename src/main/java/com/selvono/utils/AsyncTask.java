/*
 * Adapts the platform AsyncTask by composition: each instance owns one inner Task that forwards
 * every lifecycle callback to the overridable methods here, so subclasses keep the familiar API.
 * execute, executeOnExecutor, cancel and get all delegate to that same Task, so, as with the
 * platform class, an instance can run only once.
 */
package com.selvono.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * 后台任务基类：由android.os.AsyncTask执行，doInBackground在后台线程中运行，
 * onPreExecute、onProgressUpdate、onPostExecute、onCancelled在主线程中回调
 */
public abstract class AsyncTask<Params, Progress, Result> {
	private final Task mTask = new Task();

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	/**
	 * 在串行执行器上执行
	 */
	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		mTask.execute(params);
		return this;
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		mTask.executeOnExecutor(exec, params);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mTask.cancel(mayInterruptIfRunning);
	}

	public final Result get() throws InterruptedException, ExecutionException {
		return mTask.get();
	}

	/**
	 * The platform publishProgress is protected and final, so it is reached through Task.progress;
	 * the values then arrive in onProgressUpdate on the main thread.
	 */
	protected final void publishProgress(Progress... values) {
		mTask.progress(values);
	}

	private class Task extends android.os.AsyncTask<Params, Progress, Result> {
		@Override
		protected void onPreExecute() {
			AsyncTask.this.onPreExecute();
		}

		@Override
		protected Result doInBackground(Params... params) {
			return AsyncTask.this.doInBackground(params);
		}

		@Override
		protected void onProgressUpdate(Progress... values) {
			AsyncTask.this.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Result result) {
			AsyncTask.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			AsyncTask.this.onCancelled();
		}

		void progress(Progress... values) {
			publishProgress(values);
		}
	}
}
