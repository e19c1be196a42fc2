/*
 * Wraps one MediaRecorder that records the microphone as AMR narrowband into a given file. start
 * builds and starts a fresh recorder, stop finishes and releases it, and cancel stops and then
 * deletes the file. The recorder field is null whenever no recording is active, which start and
 * stop use to tell whether there is anything to end.
 */
package com.galtedex.coshipdialer.mms.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SoundRecord {
	private static final String TAG = "SoundRecord";
	private MediaRecorder mRecorder = null;
	private String filename;
	/**
	 * Set by a failed prepare or start, or by an error callback whose reset threw; cleared at each
	 * start.
	 */
	private boolean error;
	private Context mc;

	public SoundRecord(Context c) {
		mc = c;
	}

	public boolean start(String name) {
		filename = name;
		error = false;
		// Recording needs mounted external storage; otherwise start fails before touching any
		// file.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.e(TAG, "======mount error====");
			return false;
		}
		// An existing file at the path is deleted first, so the recording starts from an empty
		// path.
		if ((new File(filename)).exists()) {
			Log.e(TAG, " file exist!!====" + filename);
			new File(filename).delete();
		}
		// A recorder left from an earlier start is stopped and released, which nulls the field so
		// a new one is built below.
		if (null != mRecorder) {
			Log.e(TAG, " ==start record not null=====");
			stop();
		}
		if (null == mRecorder) {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(filename);
			mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					try {
						mRecorder.reset();
					} catch (Exception e) {
						Log.e(TAG, "==record==onError==");
						error = true;
						e.printStackTrace();
					}

				}
			});
		} else {
			Log.w(TAG, "===start record========not null======");
		}
		if (error) {
			Log.d(TAG, "===start record====failed=====");
			return false;
		}
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IllegalStateException e) {
			error = true;
			e.printStackTrace();
		} catch (IOException e) {
			error = true;
			e.printStackTrace();
		} catch (Exception e) {
			error = true;
			e.printStackTrace();
		} finally {
			// Returning from finally makes any failure of prepare or start report false.
			if (error) {
				Log.d(TAG, "===start record====333778=");
				return false;
			}
		}
		
		return true;
	}

	public void release() {
		stop();
	}

	/**
	 * Returns true when a recorder existed and stopping threw nothing, or only
	 * IllegalStateException; the finally block releases any recorder still held, leaving the field
	 * null.
	 */
	public boolean stop() {
		boolean bool = false;
		if (null != mRecorder) {
			bool = true;
			try {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mRecorder.release();
				mRecorder = null;
			} catch (RuntimeException e) {
				e.printStackTrace();
				bool = false;
			} finally {
				if (null != mRecorder) {
					Log.w(TAG, "====  mRecorder final free");
					mRecorder.release();
					mRecorder = null;
				}
				return bool;
			}
		}
		return bool;
	}

	/**
	 * The file is deleted even when stop returns false.
	 */
	public void cancel() {
		stop();
		if (!TextUtils.isEmpty(filename)) {
			new File(filename).delete();
			Log.d("mms_sound", "del:" + filename);
		}
	}

}
