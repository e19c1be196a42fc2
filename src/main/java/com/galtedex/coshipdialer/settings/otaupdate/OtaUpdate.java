/*
 * Checks the server for a newer version, offers the update and starts DownloadService in a way
 * that depends on the network type. onCreate branches on the DOWNLOADING_TYPE extra that the
 * download notifications send. Without it, the extra counts as LOADING while a download runs and
 * ERROR otherwise, and ERROR runs the version check. The check runs on a worker thread, compares
 * the server and installed versions as floats, and posts the result to mHandler, which swaps the
 * progress dialog for a result dialog. Accepting the offer leads to update(). The shared canceled
 * flag makes the handler drop results that arrive after the user has left.
 */
package com.galtedex.coshipdialer.settings.otaupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.net.NetCommon;
import com.galtedex.coshipdialer.packet.PacketApplicationUpgrade;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class OtaUpdate extends Activity {
	ProgressDialog mProgressDialog;
	boolean canceled = false;
	private Dialog mAlertDialog = null;
	/**
	 * ERROR and SUCCEED_HAS_NEW_MESSAGE are both 2. mHandler therefore handles an ERROR message in
	 * the same case as SUCCEED_IS_NEWEST and shows msg.arg1 (check_error) in a plain dialog.
	 */
	private static final int SUCCEED_HAS_NEW = 0;
	private static final int SUCCEED_IS_NEWEST = 1;
	private static final int ERROR = 2;
	private static final int SUCCEED_HAS_NEW_MESSAGE = 2;

	public static final int NET_WIFI = 3;
	public static final int NET_OTHER = 4;
	public static final int NET_ERROR = 5;

	/** 连接网络的种类 连接网络 */
	public static int connectingType(Context mContext) {
		// Returns NET_ERROR when there is no active network or background data is turned off.
		// Wi-Fi maps to NET_WIFI, mobile maps to NET_OTHER, and any other network type maps to
		// NET_ERROR.
		ConnectivityManager mConnectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();

		if (info == null || !mConnectivity.getBackgroundDataSetting()) {
			return NET_ERROR;
		}
		int netType = info.getType();
		if (netType == ConnectivityManager.TYPE_WIFI){
			return NET_WIFI;
		} else if (netType == ConnectivityManager.TYPE_MOBILE)
			return NET_OTHER;

		return NET_ERROR;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int completedType = getIntent().getIntExtra(
				DownloadService.DOWNLOADING_TYPE,
				DownloadService.isDownloading() ? DownloadService.DOWNLOADING_LOADING
						: DownloadService.DOWNLOADING_ERROR);
		switch (completedType) {
		case DownloadService.DOWNLOADING_SUCCEED:
			File installFile = new File(DownloadService.FILE_PATH);
			// When the file is missing, no dialog is shown and the activity stays open. install
			// may itself delete the file and return.
			if(installFile.exists()){
				DownloadService.install(this);
				finish();
			}
			break;
		case DownloadService.DOWNLOADING_LOADING:
			mAlertDialog = DialogUtils.doneDialog(this, R.string.check_result,
					R.string.app_downloading, null);
			break;
		case DownloadService.DOWNLOADING_ERROR:
			try {
				mProgressDialog = DialogUtils.unknowProgressDialog(this,
						R.string.check_title, R.string.check_message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Sets canceled so a version result that arrives after this click
								// is ignored by mHandler.
								canceled = true;
								finish();
							}
						});
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				Thread t = new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							// A null or non-numeric server version throws, and the catch turns
							// that into ERROR. Versions compare as decimals, so "1.3" beats "1.2",
							// but "1.10" reads as 1.1 and ranks below "1.9".
							float netVersion = Float.valueOf(NetUtils
									.getApplicationServerVersion());
							if (netVersion > 0) {
								// getVersion returns "" on failure. Float.valueOf("") then throws,
								// which also ends in ERROR.
								float version = Float.valueOf(getVersion(OtaUpdate.this));
								msg.arg1 = netVersion > version ? R.string.check_has_new
										: R.string.check_is_new;
								msg.what = netVersion > version ? SUCCEED_HAS_NEW
										: SUCCEED_IS_NEWEST;
								if(netVersion > version){
									PacketApplicationUpgrade mPacketApplicationUpgrade = NetCommon.getApplicationUpgrade();
									// Uses the server's upgrade description when it is non-empty;
									// otherwise it falls back to the check_has_new string.
									msg.obj = (mPacketApplicationUpgrade==null || mPacketApplicationUpgrade.strDesc==null || mPacketApplicationUpgrade.strDesc.length() <=0
											) ? getResources().getString(msg.arg1): mPacketApplicationUpgrade.strDesc;
								}
							} else {
								msg.arg1 = R.string.check_error;
								msg.what = ERROR;
							}
						} catch (Exception e) {
							e.printStackTrace();
							msg.arg1 = R.string.check_error;
							msg.what = ERROR;
						}
						mHandler.sendMessage(msg);
					};
				};
				t.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case DownloadService.DOWNLOADING_AUTO:
			// Skips the server check and goes straight to the update offer, using the generic
			// text.
			Message msg = new Message();
			msg.arg1 = R.string.check_has_new;
			msg.obj = getResources().getString(msg.arg1);
			msg.what = SUCCEED_HAS_NEW;
			mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
		// At this point only the LOADING case has set mAlertDialog. Dismissing it marks the
		// activity canceled and finishes it.
		if (mAlertDialog != null)
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface mDialog) {
					canceled = true;
					finish();
				};
			});
	}

	/**
	 * Returns the installed versionName, or "" if the lookup fails.
	 */
	public static String getVersion(Context context) {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (canceled)
				return;
			if (mProgressDialog != null) {
				// Removes the checking dialog before any result dialog is shown.
				mProgressDialog.cancel();
			}
			switch (msg.what) {
			case SUCCEED_HAS_NEW:
				String messageString = (String) msg.obj;
				mAlertDialog = DialogUtils.doneCancelDialog(
						OtaUpdate.this,
						getResources().getString(R.string.check_result),
						messageString,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The clicked view's tag is read as the dialog to dismiss before
								// update() runs.
								AlertDialog mAlertDialog = (AlertDialog) v.getTag();
								if (mAlertDialog != null && mAlertDialog.isShowing())mAlertDialog.dismiss();
								update();
							}
						},
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog mAlertDialog = (AlertDialog) v.getTag();
								if (mAlertDialog != null && mAlertDialog.isShowing())mAlertDialog.dismiss();
								finish();
							}
						});
				// Not cancelable, so the back key cannot dismiss it; only the two buttons leave
				// it.
				mAlertDialog.setCancelable(false);
				break;
			case SUCCEED_IS_NEWEST:
			case SUCCEED_HAS_NEW_MESSAGE:
				mAlertDialog = DialogUtils.doneDialog(
						OtaUpdate.this,
						R.string.check_result,
						msg.arg1,
						null);
				if (mAlertDialog != null)
					mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface mDialog) {
							finish();
						};
					});
				break;

			default:
				break;
			}
		};
	};

	/** 连接网络 */
	private void update() {
		// On Wi-Fi the download starts at once and the activity closes. On mobile data the
		// download starts only after confirmation. Otherwise an error dialog is shown.
		int connectingType = connectingType(OtaUpdate.this);
		System.out.println("connectingType=" + connectingType);
		switch (connectingType) {
		case NET_WIFI:
			startUpdate();
			finish();
			break;
		case NET_OTHER:
			mAlertDialog = DialogUtils.doneCancelDialog(
					OtaUpdate.this,
					R.string.kindly_reminder,
					R.string.kindly_2G_reminder,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog mAlertDialog = (AlertDialog) v.getTag();
							if (mAlertDialog != null && mAlertDialog.isShowing())mAlertDialog.dismiss();
							startUpdate();
						}
					},
					null);
			break;
		case NET_ERROR:
			mAlertDialog = DialogUtils.doneDialog(OtaUpdate.this, R.string.kindly_reminder,
					R.string.check_error, null);
			break;
		default:
			break;
		}
		// A dialog created here for mobile data or no network finishes the activity when it is
		// dismissed.
		if (mAlertDialog != null)
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
	}

	private void startUpdate() {
		// If the service is already running, its onCreate does not run again, so this call does
		// not start a second download.
		Intent intent = new Intent(this, DownloadService.class);
		startService(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired across onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
