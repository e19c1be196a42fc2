/*
 * Manages selectable typefaces. It downloads a fixed set of font files into a folder on external
 * storage, lists what that folder holds, and applies the chosen file. The choice is stored as a
 * long under STYLE_INDEX: 0 is the default typeface, and i > 0 is file i-1 of the folder listing.
 * setDefaultTypeface restores the saved choice into StyleTextView.mTypeface, and resets the index
 * to 0 when it no longer fits the folder. Opening the activity starts a download pass; each
 * finished file posts to the live instance's refreshHandler to rebuild the list. Done saves the
 * checked row, sets the typeface and asks the styled widgets to refresh.
 */
package com.galtedex.coshipdialer;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.contacts.FastScroll;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;
import com.galtedex.coshipdialer.utils.BaseListActivity;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.StyleButton;
import com.galtedex.coshipdialer.widget.StyleEditText;
import com.galtedex.coshipdialer.widget.StyleTextView;
import com.gallavio.android.Constants;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class TTFSwitch extends BaseListActivity implements View.OnClickListener {
	public static final String TYPEFACE_ROOT_SDCARD = Environment.getExternalStorageDirectory() + File.separator
			+ "eCall" + File.separator + "eCallTTFStyles" + File.separator;
	public static final String[] TYPEFACE_NEMES = { "style_ttf01.ttf", "style_ttf02.ttf", "style_ttf03.ttf" };
	/**
	 * Base URL; each font's file name is appended to it.
	 */
	public static final String DOWNLOAD_URL = "http://" + Constants.DOMAIN_NAME + "/apk/Typeface/";
	/**
	 * Set in onCreate and cleared in onDestroy. The download thread uses it to ask the visible
	 * list to reload.
	 */
	private static TTFSwitch mTTFSwitch;
	/**
	 * True while a download pass runs. checkTTFs starts no new pass while it is set.
	 */
	private static boolean downloading=false;

	private String[] allTTFNames;
	private File[] rootFilesSdcard;
	public static final String STYLE_INDEX = "style_index";
	private ListView listView;

	/**
	 * 启动待字库字段
	 */
	public static void checkTTFs(final Context mContext) {
		// Downloads run only when OtaUpdate.connectingType returns 3; any other value ends the
		// pass without network access. The files are fetched one after another on a single thread.
		if(!downloading){
			new Thread() {
				public void run() {
					downloading=true;
					int connectingType = OtaUpdate.connectingType(mContext);
					switch (connectingType) {
					case 3:
						for (int i = 0; i < TYPEFACE_NEMES.length; i++) {
							File ttfFile = new File(TYPEFACE_ROOT_SDCARD + TYPEFACE_NEMES[i]);
							startDownload(TYPEFACE_NEMES[i], ttfFile);
						}
						break;
					default:
						break;
					}
					downloading=false;
				}
			}.start();
		}
	}

	/**
	 * 开始下载
	 * 
	 * @return 如果文件已完整存在，或服务器返回的文件长度大于0，返回true
	 */
	private static boolean startDownload(String fileName, File ttfFile) {
		long fileSize = 0;
		String downloadUrl = DOWNLOAD_URL + fileName;
		String filePath = TYPEFACE_ROOT_SDCARD + fileName;
		HttpURLConnection con = null;
		FileOutputStream out = null;
		InputStream in = null;
		try {
			URL url = new URL(downloadUrl);
			con = (HttpURLConnection) url.openConnection();
			// getContentLength returns -1 when the server gives no length. In that case any
			// existing local file passes the check below.
			fileSize = con.getContentLength();
			// Skips files already present at or above the reported length; for example, a local
			// 120000-byte file against a reported 120000 bytes returns true with no transfer.
			if (ttfFile.exists() && ttfFile.length() >= fileSize) {
				return true;
			}
			File sdDir = new File(TYPEFACE_ROOT_SDCARD);
			if (!sdDir.exists())
				sdDir.mkdirs();
			File fileOut = new File(filePath);
			out = new FileOutputStream(fileOut);
			byte[] bytes = new byte[1024 * 2];
			int count = 0;
			in = con.getInputStream();
			int read = 0;
			while ((read = in.read(bytes)) != -1) {
				out.write(bytes, 0, read);
				count += read;
			}
			in.close();
			out.close();
			// Fires after each file is written, so an open list picks up new fonts as they arrive.
			if (mTTFSwitch != null) {
				try {
					mTTFSwitch.refreshHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A short file is deleted; for example, 80000 bytes received of a reported 120000.
			if (fileOut.length() < fileSize) {
				fileOut.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A non-null stream means the output file was created, so the partial file is removed.
			if (out != null) {
				new File(filePath).delete();
			}
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (con != null)
				con.disconnect();
		}
		// The result depends only on the reported length, including in the error path once that
		// length has been read.
		return fileSize > 0;
	}

	public static void setDefaultTypeface(Context mContext) {
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Stored as a long and narrowed to int for indexing.
		int index = (int) mSharedPreferences.getLong(STYLE_INDEX, 0);
		File[] rootFilesSdcard = new File(TYPEFACE_ROOT_SDCARD).listFiles();
		if (rootFilesSdcard != null && rootFilesSdcard.length > 0) {
			// Index 2 with three files loads the second file, rootFilesSdcard[1]. Index 4 with
			// three files falls outside the folder and is reset to 0.
			if (index > 0 && index <= rootFilesSdcard.length) {
				StyleTextView.mTypeface = getTypeface(TYPEFACE_ROOT_SDCARD + rootFilesSdcard[index - 1].getName());
			} else {
				mSharedPreferences.edit().putLong(STYLE_INDEX, 0).commit();
			}
		} else {
			mSharedPreferences.edit().putLong(STYLE_INDEX, 0).commit();
		}
	}

	public static Typeface getTypeface(String path) {
		Typeface typeface = null;
		try {
			// Loading failures are caught and logged, and null is returned so callers fall back to
			// the default typeface.
			typeface = Typeface.createFromFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return typeface;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before checkTTFs, so downloads that finish while this screen is open can
		// trigger a reload.
		mTTFSwitch = this;

		setContentView(R.layout.ttf_select);
		checkTTFs(this);
		initList();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		}

		// 设置底部组件
		TextView cancel = (TextView) findViewById(R.id.ttf_cancel);
		TextView done = (TextView) findViewById(R.id.ttf_done);
		Utils.setBottomTextViewStyle(cancel, Utils.BOTTOM_TEXT_TYPE_LEFT);
		Utils.setBottomTextViewStyle(done, Utils.BOTTOM_TEXT_TYPE_LAST);

		cancel.setOnClickListener(this);
		done.setOnClickListener(this);

	}

	/**
	 * Builds one row per file in the font folder, plus row 0 for the default. Two files give three
	 * rows: the default label, then labels formatted with 1 and 2. The saved STYLE_INDEX is then
	 * checked.
	 */
	private void initList() {
		rootFilesSdcard = new File(TYPEFACE_ROOT_SDCARD).listFiles();
		if (rootFilesSdcard != null && rootFilesSdcard.length > 0) {
			allTTFNames = new String[rootFilesSdcard.length + 1];
		} else {
			allTTFNames = new String[1];
		}
		for (int i = 0; i < allTTFNames.length; i++) {
			allTTFNames[i] = i > 0 ? getResources().getString(R.string.ttf_switch_index, i) : getResources().getString(
					R.string.default_style);
		}

		setListAdapter(new MyArrayAdapter(this, android.R.layout.simple_list_item_single_choice, allTTFNames));
		listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int position = (int) PreferenceManager.getDefaultSharedPreferences(this).getLong(STYLE_INDEX, 0);
		// Restores the saved choice as the checked row.
		listView.setItemChecked(position, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTTFSwitch = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ttf_cancel:
			finish();
			break;
		case R.id.ttf_done:
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The row number is saved as-is. setDefaultTypeface resolves it against a fresh folder
			// listing on a later start.
			int position = listView.getCheckedItemPosition();
			mSharedPreferences.edit().putLong(STYLE_INDEX, position).commit();
			StyleTextView.mTypeface = position > 0 ? getTypeface(TYPEFACE_ROOT_SDCARD
					+ rootFilesSdcard[position - 1].getName()) : null;
			// Each styled widget type is told to redraw with the new StyleTextView.mTypeface.
			StyleTextView.callBackRefresh();
			StyleEditText.callBackRefresh();
			StyleButton.callBackRefresh();
			FastScroll.callBackRefresh();
			finish();
			break;
		}
	}

	class MyArrayAdapter extends ArrayAdapter<String> {

		public MyArrayAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, 0, Arrays.asList(objects));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Renders each row in its own font, loading the file on every bind. Row 0 passes the
			// folder path with no file name appended.
			View mView = super.getView(position, convertView, parent);
			TextView mTextView = (TextView) mView;
			mTextView.getPaint()
					.setTypeface(
							getTypeface(TYPEFACE_ROOT_SDCARD
									+ (position > 0 ? rootFilesSdcard[position - 1].getName() : "")));
			return mView;
		}
	}

	/**
	 * Bound to the main looper, so the download thread can safely trigger initList through it.
	 */
	Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			initList();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
