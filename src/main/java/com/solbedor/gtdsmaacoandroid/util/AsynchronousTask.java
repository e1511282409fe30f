/*
 * Runs an IAsyncTask's work off the UI thread. onPreExecute can show a progress dialog and then
 * calls the callback's onPreExecute. doInBackground runs the work, and onPostExecute sends the
 * result to onPostExecute or onException, closes the dialog and, only on success, calls
 * onPostExecute_NextTask. Every callback gets the taskId, so one implementer can drive several
 * jobs.
 */
package com.solbedor.gtdsmaacoandroid.util;

import android.app.Activity;
import android.os.AsyncTask;

public final class AsynchronousTask extends AsyncTask<Object, Object, Object> {

	private IAsyncTask callingObject = null;
	private Activity callingActivity = null;
	private Integer taskId;
	private Boolean isProcessDialogRequired = true;

	/**
	 * The calling object must be both an Activity and an IAsyncTask, because init casts it to
	 * each; otherwise the constructor throws ClassCastException.
	 */
	public AsynchronousTask(Object callingActivity, Integer taskId) {
		this.init(callingActivity, taskId, null);
	}

	public AsynchronousTask(Object callingActivity, Integer taskId, Boolean isProcessDialogRequired) {
		this.init(callingActivity, taskId, isProcessDialogRequired);
	}

	/**
	 * Lets the callbacks live in a separate object while the Activity still hosts the progress
	 * dialog.
	 */
	public AsynchronousTask(Object callingActivity, IAsyncTask iAsyncTask, Integer taskId) {
		this.init(callingActivity, iAsyncTask, taskId, null);
	}

	public AsynchronousTask(Object callingActivity, IAsyncTask iAsyncTask, Integer taskId, Boolean isProcessDialogRequired) {
		this.init(callingActivity, iAsyncTask, taskId, isProcessDialogRequired);
	}

	private void init(Object callingActivity, Integer taskId, Boolean isProcessDialogRequired) {
		this.callingObject = (IAsyncTask) callingActivity;
		this.callingActivity = (Activity) callingActivity;
		this.taskId = taskId;
		// A null flag keeps the default of true, so the dialog is shown unless false is passed.
		if (isProcessDialogRequired != null) {
			this.isProcessDialogRequired = isProcessDialogRequired;
		}
	}

	private void init(Object callingActivity, IAsyncTask iAsyncTask, Integer taskId,
			Boolean isProcessDialogRequired) {
		this.callingObject = iAsyncTask;
		this.callingActivity = (Activity) callingActivity;
		this.taskId = taskId;
		if (isProcessDialogRequired != null) {
			this.isProcessDialogRequired = isProcessDialogRequired;
		}
	}

	public void execute() {
		// The callback itself is the parameter, so doInBackground can return it as the success
		// result.
		super.execute(callingObject, callingObject, callingObject);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The message comes from the callback's getMsg for this taskId, and startProgressDialog
		// first closes any dialog already open.
		if (isProcessDialogRequired) {
			ProgressDialogHandler.startProgressDialog(callingActivity,
					callingObject.getMsg(taskId));
		}
		callingObject.onPreExecute(taskId);

	}


	@Override
	protected Object doInBackground(Object... params) {
		// Returning the caught exception instead of the callback is how onPostExecute tells
		// failure from success.
		try {
			((IAsyncTask) params[0]).doInBackground(taskId);
			return params[0];

		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

	}

	@Override
	protected void onProgressUpdate(Object... params) {
		((IAsyncTask) params[0]).onProgressUpdate(taskId);

	}

	@Override
	protected void onPostExecute(Object obj) {

		// If there was an Exception
		if (isExceptionObject(obj)) {
			 callingObject.onException((Exception)obj,taskId);
		}
		// On Post Execute
		else {
			((IAsyncTask) obj).onPostExecute(taskId);

		}
		// Stop Progress Dialog
		ProgressDialogHandler.stopProgressDialog();

		// The exception was delivered above; only a success goes on to the next task.
		if (!isExceptionObject(obj)) {

			((IAsyncTask) obj).onPostExecute_NextTask(taskId);
		}



	}

	private boolean isExceptionObject(Object obj) {
		if (obj != null && obj instanceof Exception) {
			return true;
		} else {
			return false;
		}
	}

}
