/*
 * Shows the main settings screen and offers static getters and setters over the default shared
 * preferences, using the same keys the screen looks up, so values written elsewhere appear here.
 * onCreate inflates the layout and the preference XML, then initPrefrence fills summaries and
 * switch states from stored values and wires change and click listeners. A change goes through
 * onPreferenceChange to initOnePrefrence, which updates a summary or refreshes contact images. A
 * click opens a sub-screen. The static helpers work through the application context, so other code
 * can call them without this activity running.
 */
package com.galtedex.coshipdialer.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.SelectLauncherStyle;
import com.galtedex.coshipdialer.TTFSwitch;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.utils.BasePreferenceActivity;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.umeng.analytics.MobclickAgent;

/**
 * The activity is its own listener for preference changes, preference clicks and the share button,
 * so each callback below dispatches on the preference key or the view id.
 */
public class SettingsMain extends BasePreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener {
	private static final int BACKGROUND_HANDLER = 1;
	private static final int PHOTO_HANDLER = 2;
	private static final int NONE_HANDLER = 3;
	private static final String KEY_SMS_RING = "key_sms_ring";
	private static final String KEY_SMS_VIBRATE = "key_sms_vibrate";
	private static final String KEY_SMS_SIGNATURE = "key_edit_signature";
	private static final String KEY_LOCAL_AREACODE = "key_edit_local_areacode";
	private static final String KEY_INVITE_REMIND = "key_invite_remind";
	private static final String KEY_REFUSE = "key_refuse";
	private static final String KEY_DIALER_VIBRATE = "key_dialer_vibrate";
	private static final String KEY_RING_VIBRATE = "key_ring_vibrate";
	private static final String KEY_CALL_RING = "key_ring_call";
	private static final String KEY_STYLE = "key_set_style";
	private static final String KEY_TTF = "key_set_ttf";
	private static final String KEY_SHOW_PHOTO = "key_show_photo";
	/**
	 * Only these three keys get the change listener and summary setup in the loop of
	 * initPrefrence; every other preference is wired one by one after it.
	 */
	private static final String[] keys = { KEY_SMS_RING, KEY_SHOW_PHOTO,
			KEY_SMS_SIGNATURE };
	/**
	 * Holds the live instance. onCreate sets it, and onDestroy clears it only while it still
	 * points to the instance being destroyed, so an older instance never clears a newer one.
	 */
	private static Context mContext;

	static byte[] photoData = null;

	static long accountId = -1;
	private PacketAccountLoginInfo loginInfo;
	private SwitchPreference mPhotoPreference;
	private Preference mAreaCodePreference;

	PacketLoginState mState;
	ImageView mShare;
	String photoUid;
	String backUid;
	Bitmap backImage;
	Bitmap smallImage;
	ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getApplication().getResources().getDisplayMetrics();
		int width = dm.widthPixels;

		SettingsMain.mContext = this;
		// Login state the caller passed under the "state" extra; null when the intent carries
		// none.
		mState = (PacketLoginState) getIntent().getParcelableExtra("state");
		setContentView(R.layout.settings_main);
		// The preference XML must be added before initPrefrence, because every findPreference call
		// there depends on it.
		addPreferencesFromResource(R.xml.settings);

		initPrefrence();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// The stored area code is read again on every resume, so after returning from the area
		// code screen opened in onPreferenceClick the summary shows the saved value; an unset code
		// gives an empty summary.
		String s = SettingsMain.GetLocalCode("");
		mAreaCodePreference.setSummary(s);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (SettingsMain.mContext == this) {
			SettingsMain.mContext = null;
		}

	}


	private void initPrefrence() {
		// Set summary
		mShare=(ImageView)findViewById(R.id.share);
		mShare.setOnClickListener(this);

		// For the ring and signature keys, the stored string (null if never saved) seeds the
		// summary; the photo key skips this, so contact images are refreshed only on a real
		// change.
		for (String key : keys) {
			Preference preference = findPreference(key);
			if (!key.equals(KEY_SHOW_PHOTO) && !key.equals(KEY_CALL_RING)) {
				String summary = preference.getSharedPreferences().getString(
						preference.getKey(), null);
				initOnePrefrence(preference, summary);
			}
			preference.setOnPreferenceChangeListener(this);
		}

		Preference p1 = findPreference(KEY_REFUSE);

		Preference p2 = findPreference(KEY_STYLE);
		p2.setOnPreferenceClickListener(this);

		Preference p3 = findPreference(KEY_TTF);
		p3.setOnPreferenceClickListener(this);

		mAreaCodePreference = findPreference(KEY_LOCAL_AREACODE);
		mAreaCodePreference.setOnPreferenceClickListener(this);

		p1.setOnPreferenceClickListener(this);

		// Each switch starts from its stored flag and defaults to true when nothing has been
		// saved.
		mPhotoPreference = (SwitchPreference) findPreference(KEY_SHOW_PHOTO);
		boolean showflag = GetShowPhoto(true);
		mPhotoPreference.setChecked(showflag);

		SwitchPreference ringPreference = (SwitchPreference) findPreference(KEY_CALL_RING);
		boolean callring = GetCallRing(true);
		ringPreference.setChecked(callring);

		SwitchPreference inviNotify = (SwitchPreference) findPreference(KEY_INVITE_REMIND);
		boolean invinotify = GetInviteFlag(true);
		inviNotify.setChecked(invinotify);
	}

	/**
	 * The summary is updated from the new value first; returning true lets the preference
	 * framework store newValue.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		initOnePrefrence(preference, newValue);
		return true;
	}

	private void initOnePrefrence(Preference preference, Object newValue) {

		if (preference.getKey().equals(KEY_SMS_RING)) {
			// 根据铃声所在URI获取铃声
			String strRing = "";
			// A missing value, a URI that RingtoneManager cannot resolve, or any exception while
			// reading the title all leave the summary as an empty string instead of failing.
			if (null != newValue) {
				try {
					if(null != RingtoneManager.getRingtone(this,
								Uri.parse(newValue.toString()))){
						strRing = RingtoneManager.getRingtone(this,
								Uri.parse(newValue.toString())).getTitle(this);
					}
				} catch (Exception e) {
					Log.e("Settingmain", e.toString());
				}
			}
			preference.setSummary(strRing);
		} else if (preference.getKey().equals(KEY_SHOW_PHOTO)) {
			// newValue is the switch's Boolean; every contact head image is redrawn to match it.
			ContactHeadImage.refreshAllImage((Boolean) newValue);
		} else if (preference.getKey().equals(KEY_SMS_SIGNATURE)) {
			// A null signature keeps the previous summary.
			if (newValue != null) {
				preference.setSummary(newValue.toString());
			}
		}
	}

	/**
	 * Reads through the application context, so it works from any component; deflaut is returned
	 * when the key was never written.
	 */
	public static boolean GetInviteFlag(boolean deflaut) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean showRemind = sharedPreferences.getBoolean(KEY_INVITE_REMIND,
				deflaut);
		return showRemind;
	}

	/**
	 * commit writes synchronously, and its boolean result is ignored.
	 */
	public static void SetInviteFlag(boolean deflaut) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putBoolean(KEY_INVITE_REMIND, deflaut);
		ed.commit();
	}

	/**
	 * Reads the same call ring flag that the switch in initPrefrence shows, with the same
	 * default-when-unset rule.
	 */
	public static boolean GetCallRing(boolean deflaut) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean showRemind = sharedPreferences.getBoolean(KEY_CALL_RING,
				deflaut);
		return showRemind;
	}

	public static boolean GetShowPhoto(boolean def) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean showPhoto = sharedPreferences.getBoolean(KEY_SHOW_PHOTO, def);
		return showPhoto;
	}

	/**
	 * Returns the stored ringtone URI string, or def when none was chosen.
	 */
	public static String GetSmsRing(String def) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(SettingsMain.KEY_SMS_RING, def);
	}

	public static boolean GetSmsVibrate(boolean def) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(SettingsMain.KEY_SMS_VIBRATE, def);
	}

	public static String GetSmsSignature(String def) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences
				.getString(SettingsMain.KEY_SMS_SIGNATURE, def);
	}

	public static void SetSmsSignature(String signature) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString(SettingsMain.KEY_SMS_SIGNATURE, signature);
		ed.commit();

	}

	/**
	 * Same key that onResume shows as the area code summary.
	 */
	public static String GetLocalCode(String def) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(SettingsMain.KEY_LOCAL_AREACODE, def);
	}

	public static void SetLocalCode(String code) {
		Context context = DialerApplication.getApplication()
				.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString(SettingsMain.KEY_LOCAL_AREACODE, code);
		ed.commit();
	}


	/**
	 * Each key opens its own screen. Returning false also leaves the click to the framework's
	 * default handling.
	 */
	public boolean onPreferenceClick(Preference preference) {

		if (preference.getKey().equals(KEY_REFUSE)) {
			Intent intent = new Intent(this, RefuseSetting.class);
			startActivity(intent);
		}else if(preference.getKey().equals(KEY_STYLE)){
			startActivity(new Intent(this, SelectLauncherStyle.class));
		} else if(preference.getKey().equals(KEY_TTF)){
			startActivity(new Intent(this, TTFSwitch.class));
		} else if(preference.getKey().equals(KEY_LOCAL_AREACODE)) {
			startActivity(new Intent(this, AreaCodeSetting.class));
		}
		return false;
	}

	/**
	 * Fetches the smallpicture blob of the account row whose _id equals accountId. Returns null
	 * when the cursor is null or has no row, and the finally block closes the cursor in every
	 * case.
	 */
	private static byte[] getSmallPic(Context context, long accountId) {
		Uri uri = DialerDatabase.AccountContactInfo.CONTENT_URI;
		byte[] photo = null;

		String select = "_id = ? ";

		Cursor c = context.getContentResolver().query(uri,
				new String[] { "smallpicture" }, select,
				new String[] { accountId + "" }, null);
		try {
			if (c != null && c.moveToFirst()) {
				photo = c.getBlob(0);
			}
		
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return photo;
	}

	@Override
	public void onClick(View v) {
		// Only the share image registers this listener; any other id falls through to default.
		switch (v.getId()) {
		
		case R.id.share:
			Intent share = new Intent(SettingsMain.this,ShareActivity.class);
			startActivity(share);
			break;
		default:
			break;
		}
	}

}
