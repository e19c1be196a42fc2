package com.galtedex.coshipdialer.mms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

/**
 * Runs a task off the UI thread for an activity, then a follow-up on the UI thread. A progress
 * dialog shows only when the task takes longer than half a second.
 */
public class AsyncDialog {
    private static final String TAG = "AsyncDialog";
    private static final long SHOW_PROGRESS_DELAY_MS = 500;

    private final Activity mActivity;
    private final Handler mHandler;
    private ProgressDialog mProgressDialog;

    public AsyncDialog(Activity activity) {
        mActivity = activity;
        mHandler = new Handler();
    }

    /**
     * @param backgroundTask runs on a worker thread
     * @param postExecuteTask runs on the UI thread afterwards; may be null
     * @param dialogStringId the text of the progress dialog
     */
    public void runAsync(final Runnable backgroundTask, final Runnable postExecuteTask, final int dialogStringId) {
        new ModalDialogAsyncTask(dialogStringId, postExecuteTask).execute(backgroundTask);
    }

    /** Stops a progress dialog that is about to show. */
    public void clearPendingProgressDialog() {
        mHandler.removeCallbacks(mShowProgressDialogRunnable);
        mProgressDialog = null;
    }

    private final Runnable mShowProgressDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (mProgressDialog != null && !mActivity.isFinishing()) {
                mProgressDialog.show();
            }
        }
    };

    private class ModalDialogAsyncTask extends AsyncTask<Runnable, Void, Void> {
        private final int mDialogStringId;
        private final Runnable mPostExecuteTask;
        private boolean mFailed;

        ModalDialogAsyncTask(int dialogStringId, Runnable postExecuteTask) {
            mDialogStringId = dialogStringId;
            mPostExecuteTask = postExecuteTask;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(mActivity.getText(mDialogStringId));
            mHandler.postDelayed(mShowProgressDialogRunnable, SHOW_PROGRESS_DELAY_MS);
        }

        @Override
        protected Void doInBackground(Runnable... params) {
            if (params != null) {
                for (Runnable task : params) {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "background task failed", e);
                        mFailed = true;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mHandler.removeCallbacks(mShowProgressDialogRunnable);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
            if (mPostExecuteTask != null && !mFailed) {
                mPostExecuteTask.run();
            }
        }
    }
}
