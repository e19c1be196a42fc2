/*
 * A press-and-hold voice recording button. Pressing down starts a SoundRecord into a new file
 * under the configured directory and starts a TimeThread keyed by the start time. Releasing inside
 * the button stops the recording and reports the file and its length. Releasing outside, holding
 * too briefly or a system cancel deletes the file instead. Each outcome is posted to the Handler
 * from setHandle as a WHAT_ code, and endflag marks that the current press has produced its
 * result, so later touch events and the timer do nothing more. The touch path expects setHandle,
 * setSoundRecord and setDir to have been called.
 */
package com.galtedex.coshipdialer.mms.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.galtedex.coshipdialer.mms.AudioHelper;
import com.galtedex.coshipdialer.mms.ConversationNew;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.widget.StyleButton;

import java.io.File;
import java.util.Random;

public class RecordButton extends StyleButton {
	private static final String TAG = "RecordButton";
	public static final int WHAT_RECORDING = 1;
	public static final int WHAT_RECORD_CANCEL = 2;
	public static final int WHAT_RECORD_STOP = 4;
	public static final int WHAT_RECORD_FAILED = 5;
	public static final int WHTAE_RECORD_PREOARE_FAILED = 7;
	/**
	 * Minimum hold in milliseconds: a release inside the button sooner than this cancels instead
	 * of stopping. The stop message reports length in whole seconds, so 2700 ms gives arg1 2.
	 */
	public static final int MINLEN = 1000;
	/**
	 * Supplies the number placed after the millisecond timestamp in each generated file name.
	 */
	private Random rand = new Random(100);
	private String mdir;
	private String fullName;
	/**
	 * Start time of the current recording; it also serves as the token tying a TimeThread to the
	 * press that started it.
	 */
	private long begin;
	private long end;
	private SoundRecord msr;
	private Handler mhd;
	/**
	 * True once the current press has its result (stop, cancel or failed start); it keeps touch
	 * events and the timer from reporting twice and is cleared only by a successful start.
	 */
	private boolean endflag;
	private long lastDialog;
	TimeThread timeThread = null;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		inti();
	}

	private void inti() {

	}

	public void setHandle(Handler hd) {
		mhd = hd;
	}

	public void setSoundRecord(SoundRecord sr) {
		if (null != msr)
			Log.e(TAG, "======= msr not null");
		msr = sr;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		Log.d(TAG, "==onTouch=" + event.getAction());

		boolean result = true;
		
		//******************************************************************
		// 当前应用不是默认应用时，请求设为默认短信应用，不处理本次操作
		if (getContext() instanceof ConversationNew && 
				!((ConversationNew)getContext()).checkDefaultLimit()) {
			MmsModule.CommonMethods.SetDefaultSmsApp(getContext(),getContext().getPackageName());
			lastDialog = System.currentTimeMillis();
			Log.d(TAG, "==onTouch3333=" + event.getAction());
			result = false;
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				try {
					// A failed start sets endflag so the following MOVE and UP events are
					// swallowed instead of reporting a cancel.
					boolean resf = msr.start(createName());
					Log.d(TAG, "=====downres=====" + resf);
					AudioHelper.getIns(getContext()).requestAudioFocus();
					if (resf) {
						begin = System.currentTimeMillis();
						mhd.sendEmptyMessage(WHAT_RECORDING);
						endflag = false;
						//开始计时
						timeThread = new TimeThread(begin);
						// The thread is given begin as its token, so if a later press restarts
						// recording, this thread's timeout no longer matches begin and is ignored.
						timeThread.start();
					} else {
						mhd.sendEmptyMessage(WHTAE_RECORD_PREOARE_FAILED);
						endflag = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP: {
				Rect GRect2 = new Rect();
				getGlobalVisibleRect(GRect2);
				int rx = (int) event.getRawX();
				int ry = (int) event.getRawY();
				// Both sides are in screen coordinates: the raw touch point against the button's
				// global visible rectangle.
				boolean flag = GRect2.contains(rx, ry);
				Log.d(TAG, "======contain=====" + flag);
				Log.d(TAG, "======endflag=====" + endflag);

				// Once the result is out, further MOVE/UP events are consumed; UP only releases
				// the audio focus.
				if (endflag) {
					Log.d(TAG, "======hasend fortime=====");
					if (MotionEvent.ACTION_UP == event.getAction()) {
						AudioHelper.getIns(getContext()).freeAudioFocus();
					}
					return true;
				}
				// Release inside the button: a hold of, say, 600 ms is cancelled and its file
				// deleted; a longer one is stopped and its path and seconds are sent, or
				// WHAT_RECORD_FAILED if stop returned false.
				if (flag && MotionEvent.ACTION_UP == event.getAction()) {
					end = System.currentTimeMillis();
					Log.d(TAG, "====leng========" + (end - begin));
					if (end - begin < MINLEN) {
						try {
							mhd.sendEmptyMessage(WHAT_RECORD_CANCEL);
							msr.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							endflag = true;
						}
					} else {
						try {
							boolean tflag = msr.stop();
							Log.d(TAG, "====msr.stop22========" + tflag);
							if (tflag) {
								Message obtainMessage = mhd
										.obtainMessage(WHAT_RECORD_STOP);
								obtainMessage.obj = getName();
								obtainMessage.arg1 = (int) ((end - begin) / 1000);
								obtainMessage.sendToTarget();
							}else{
								Message obtainMessage = mhd
										.obtainMessage(WHAT_RECORD_FAILED);
								obtainMessage.sendToTarget();
							}

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							endflag = true;
						}
					}

				}

				// A move inside keeps recording; a move outside while still recording ends it as a
				// cancel. An inside UP has already set endflag above, so it only takes the ignore
				// branch.
				if (flag && MotionEvent.ACTION_MOVE == event.getAction()) {
					Log.d(TAG, "======inarea===ACTION_MOVE==========");
				} else {
					if (endflag) {
						Log.d(TAG, "========ignorecancel==========" + event.getAction());
					} else {
						Log.d(TAG, "=========cancel==========" + event.getAction());
						try {
							mhd.sendEmptyMessage(WHAT_RECORD_CANCEL);
							msr.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							endflag = true;
						}
					}
				}
				
				//释放焦点
				if (endflag) {
					AudioHelper.getIns(getContext()).freeAudioFocus();
				}
			}
				break;
			// The system took the gesture, so a recording still in progress is dropped.
			case MotionEvent.ACTION_CANCEL:
				AudioHelper.getIns(getContext()).freeAudioFocus();
				
				Log.d(TAG, "========action_cancel===");
				if (!endflag) {
					msr.cancel();
					mhd.sendEmptyMessage(WHAT_RECORD_CANCEL);
				}
				endflag = true;
				break;
			default:
				Log.d(TAG, "==default====="+event.getAction());
				break;
			}
		}
		return result;
	}

	/**
	 * Builds "timestamp_random.3gp" under mdir and keeps it in fullName, so the stop message
	 * reports the same path that was recorded.
	 */
	private String createName() {
		int i = rand.nextInt();
		String fname = System.currentTimeMillis() + "_" + i + ".3gp";
		if (TextUtils.isEmpty(mdir)) {
			Log.e(TAG, "===dir error===" + mdir);
		}
		if (!new File(mdir).exists()) {
			Log.e(TAG, "====\u013f\u00bc===" + mdir);
		}
		fullName = MessUtil.pathCat(mdir, fname);
		return fullName;
	}

	private String getName() {
		return fullName;
	}

	/**
	 * Sets the output path directly after creating the directory; createName overwrites it on the
	 * next press.
	 */
	public void setFullName(String dir, String name) {
		setDir(dir);
		if (!new File(mdir).exists()) {
			Log.e(TAG, "====\u013f\u00bc===" + mdir);
		}
		fullName = MessUtil.pathCat(mdir, name);
	}

	/**
	 * Creates the directory with its parents if missing; mdir is set whether or not mkdirs
	 * succeeds.
	 */
	public void setDir(String dir) {
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
		mdir = dir;
	}
	
	/**
	 * 定时结束 录音
	 */
	public synchronized void stopRecordForTime(long tk){
		// Acts only if tk still equals begin, so a timer from an earlier press cannot stop a newer
		// recording; a press already finished by touch returns early.
		if ((tk == begin)) {
			Log.d(TAG, "=====stop===endflag========" + endflag);
			if (endflag) {
				Log.d(TAG, "======ignore timestop=======");
				return;
			}
			try {
				end = System.currentTimeMillis();
				boolean tflag = msr.stop();
				Log.d(TAG, "======msr.stop=====res======" + tflag);
				if (tflag) {
					Message obtainMessage = mhd.obtainMessage(RecordButton.WHAT_RECORD_STOP);
					obtainMessage.obj = getName();
					obtainMessage.arg1 = (int) ((end - begin) / 1000);
					obtainMessage.sendToTarget();
				} else {
					Message obtainMessage = mhd.obtainMessage(RecordButton.WHAT_RECORD_FAILED);
					obtainMessage.sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set even if stopping threw, so the following UP only frees audio focus.
			endflag = true;
		}
	}
	
	/**
	 * 计时线程
	 *
	 */
	class TimeThread extends Thread{
		private long tk;
		/**
		 * Maximum recording length, 50 seconds.
		 */
		public static final long MAX_LENG = 50*1000 ;
		private boolean flag;
		public TimeThread(long token){
			tk = token;
			flag = true;
		}
		
		@Override
		public void run() {
			super.run();
			Log.d(TAG, "========time th begin========");
			// Polls every 1500 ms, so the stop can come up to about 1.5 s after the limit; an
			// interrupt ends the loop without stopping the recording.
			while(flag){
				long t = System.currentTimeMillis();
				if (t-tk>MAX_LENG) {
					stopRecordForTime(tk);
					flag = false;
				}else{
					try {
						sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						flag = false;
					}
				}
			}
		}
		
		/**
		 * The loop ends at its next check.
		 */
		public void stopTh(){
			flag = false;
		}
	}
}
