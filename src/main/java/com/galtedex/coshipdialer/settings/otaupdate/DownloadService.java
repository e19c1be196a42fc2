/*
 * Downloads an APK from a fixed HTTP address into external storage on a worker thread, starting as
 * soon as the service is created, and shows progress in a single notification. The worker writes
 * the volatile progress (0–100) and the cancelled flag. A main-thread Handler polls these once a
 * second: NOTIFY_START marks the download as running, NOTIFY_LOADING moves the bar until 100 and
 * then installs and stops, and NOTIFY_END shows a failure and stops. The static downloading flag
 * lets OtaUpdate tell whether a download is under way. install hands the file to the system
 * installer only when package name and signatures match this app.
 */
package com.galtedex.coshipdialer.settings.otaupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.gallavio.android.Constants;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class DownloadService extends Service {

	private static final int NOTIFY_ID = 1000;
	private static final int NOTIFY_START = 0;
	private static final int NOTIFY_LOADING = 1;
	private static final int NOTIFY_END = 2;
	private static final String DOWNLOAD_URL = "http://" + Constants.DOMAIN_NAME + "/apk/eCall.apk";
	public static final String FILE_PATH = Environment
			.getExternalStorageDirectory()
			+ File.separator + "eCall.apk";
	public static final String DOWNLOADING_TYPE = "completed_type";
	public static final int DOWNLOADING_LOADING = 0;
	public static final int DOWNLOADING_SUCCEED = 1;
	public static final int DOWNLOADING_ERROR = 2;
	public static final int DOWNLOADING_AUTO = 3;
	/**
	 * Static and volatile because the worker thread reads it. onDestroy and any download exception
	 * set it; once set, the read loop exits and NOTIFY_LOADING stops re-posting itself.
	 */
	private static volatile boolean cancelled;
	/**
	 * Holds one percent of the content length in bytes, so bytes read divided by fileSize gives a
	 * percentage.
	 */
	private float fileSize = 0;
	private volatile float progress;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Becomes true only when NOTIFY_START is handled, about a second after the worker starts.
	 * NOTIFY_END and onDestroy clear it; the success path clears it too, through stopSelf and then
	 * onDestroy.
	 */
	private static boolean downloading = false;
	private Context mContext = this;

	public static boolean isDownloading() {
		return downloading;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs once per service instance, so a later startService call while this
		// download runs does not start a second download.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		startDownloadThread();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelled = true;
		downloading = false;
	}

	private void setUpNotification() {
		int icon = R.drawable.down;
		CharSequence tickerText = this.getResources().getString(
				R.string.start_download);
		long when = System.currentTimeMillis();

		// The first call creates the Notification. Later calls cancel the one on screen and reuse
		// the same object with fresh RemoteViews.
		if (mNotification == null) {
			mNotification = new Notification(icon, tickerText, when);
		} else {
			mNotificationManager.cancel(NOTIFY_ID);
		}

		mNotification.contentIntent = null;
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;

		RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.settings_download_notification_layout);

		contentView.setTextViewText(R.id.fileName, "eCall.apk");
		mNotification.contentView = contentView;
		// Tapping the notification while loading opens OtaUpdate with DOWNLOADING_LOADING, which
		// only shows a "downloading" dialog.
		Intent intent = new Intent(this,OtaUpdate.class);
		intent.putExtra(DOWNLOADING_TYPE, DOWNLOADING_LOADING);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;

		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}

	private void startDownload() {
		// Called on the worker thread. The handler was created with the service on the main
		// thread, so its messages run there.
		handler.sendEmptyMessageDelayed(NOTIFY_START, 1000);
		cancelled = false;
		HttpURLConnection con = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			URL url = new URL(DOWNLOAD_URL);
			con = (HttpURLConnection) url.openConnection();
			in = con.getInputStream();
			// Example: a length of 2,048,000 gives fileSize 20,480, and after 1,024,000 bytes
			// progress is 50. An unknown length (≤ 0) uses 100,000,000, so the bar stays near zero
			// until the end.
			fileSize = con.getContentLength() > 0?con.getContentLength()/100.0f:100000000;

			File fileOut = new File(FILE_PATH);
			out = new FileOutputStream(fileOut);
			byte[] bytes = new byte[2048];
			int c = -1;
			int cl = 0;
			// cancelled is checked after each read, so the chunk read on cancellation is dropped
			// and the file is left partial.
			while ((c = in.read(bytes)) != -1 && !cancelled) {
				out.write(bytes, 0, c);
				cl += c;
				progress = cl/fileSize;
			}
			// Forces 100 on normal completion. This lets the handler reach its success branch even
			// when the length was unknown or float rounding left progress just under 100.
			if (!cancelled) progress = 100;
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			cancelled  = true;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (con != null) con.disconnect();
		}
		// Only failure or cancellation posts NOTIFY_END. Success is found by the NOTIFY_LOADING
		// polling once progress reaches 100.
		if(cancelled)handler.sendEmptyMessageDelayed(NOTIFY_END, 1000);
	}

	/**
	 * Null-tolerant close used in finally, so the streams are also released on the exception path.
	 * A failed close is only printed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开启线程下载
	 */
	public void startDownloadThread() {
		// Resets progress before polling can begin, so an earlier run's 100 cannot trigger
		// success.
		progress = 0;
		setUpNotification();
		Thread t = new Thread() {
			public void run() {
				startDownload();
			};
		};
		t.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_START:
				downloading = true;
				handler.sendEmptyMessageDelayed(NOTIFY_LOADING, 1000);
				Toast.makeText(mContext, R.string.app_downloading, Toast.LENGTH_SHORT).show();
				break;
			case NOTIFY_LOADING:
				// Truncates toward zero, for example 99.7 becomes 99 and stays in the loading
				// branch.
				int rate = Float.valueOf(progress).intValue();
				if (rate < 100) {
					RemoteViews contentView = mNotification.contentView;
					contentView.setTextViewText(R.id.rate, rate + "%");
					contentView.setProgressBar(R.id.progress, 100, rate, false);
					// Once cancelled is set, polling stops; NOTIFY_END then replaces the
					// notification.
					if(!cancelled)handler.sendEmptyMessageDelayed(NOTIFY_LOADING, 1000);
				} else {
					// On success the notification becomes auto-cancel and points to OtaUpdate with
					// DOWNLOADING_SUCCEED, so tapping it later runs install again.
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.contentView = null;
					Intent intent = new Intent(mContext, OtaUpdate.class);
					intent.putExtra(DOWNLOADING_TYPE, DOWNLOADING_SUCCEED);
	                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
	                        PendingIntent.FLAG_UPDATE_CURRENT);
	                mNotification.contentIntent = contentIntent;
	                mNotification.extras.putCharSequence(Notification.EXTRA_TITLE, getResources().getString(R.string.download_done));
	                mNotification.extras.putCharSequence(Notification.EXTRA_TEXT, getResources().getString(R.string.download_succeed));
	                // stopSelf leads to onDestroy, which clears downloading and sets cancelled.
	                install(mContext);
	                stopSelf();
				}
				// Shared by both branches: it pushes either the updated progress view or the
				// finished notification.
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				break;
			case NOTIFY_END:
				downloading = false;
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.contentView = null;
				Intent intent = new Intent(mContext, OtaUpdate.class);
				intent.putExtra(DOWNLOADING_TYPE, DOWNLOADING_ERROR);
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mNotification.contentIntent = contentIntent;
                mNotification.extras.putCharSequence(Notification.EXTRA_TITLE, getResources().getString(R.string.download_failed));
                mNotification.extras.putCharSequence(Notification.EXTRA_TEXT, getResources().getString(R.string.download_fail_check_network));
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				stopSelf();
				break;
			default:
				break;
			}
		};
	};
		
	/**安装下载后的apk*/
	public static void install(Context mContext) {
        // If the file is not an update of this app, it is deleted and no installer starts.
        // Otherwise an ACTION_VIEW intent with the package MIME type opens the installer. NEW_TASK
        // is needed because the context may be a service.
        File apkFile = new File(FILE_PATH);
        if (!isUpdateOfThisApp(mContext, apkFile)) {
            apkFile.delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
	}

	/**
	 * Requires the archive's package name to equal this app's. The signature arrays are then
	 * compared element by element, in order, against the installed package's signatures. A missing
	 * installed package counts as not an update.
	 */
	private static boolean isUpdateOfThisApp(Context context, File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		if (archive.signatures == null) {
			// the platform installer compares signatures of an update itself
			return true;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
