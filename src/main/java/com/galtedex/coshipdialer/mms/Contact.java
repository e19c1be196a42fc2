package com.galtedex.coshipdialer.mms;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A message address with what the phone's contacts know of it. Contacts are cached by number,
 * so every screen shares one object per address. Names are read from the contacts provider,
 * at once when the caller may block, else in the background; listeners hear of each load.
 */
public class Contact {
	private static final String TAG = LogD.TAG_CONTACT;

	/** Told when the contact's name or id has been (re)loaded. */
	public interface UpdateListener {
		void onUpdate(Contact updated);
	}

	private static final String[] LOOKUP_PROJECTION = { ContactsContract.PhoneLookup._ID,
			ContactsContract.PhoneLookup.DISPLAY_NAME };

	private static final HashMap<String, Contact> sCache = new HashMap<String, Contact>();
	private static final HashSet<UpdateListener> sListeners = new HashSet<UpdateListener>();
	private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();
	private static Context sContext;
	private static ContentObserver sContactsObserver;

	private String mNumber;
	private String mName;
	private long mPersonId;
	private boolean mStale = true;
	private boolean mLoading;

	private Contact(String number) {
		mNumber = number;
	}

	/**
	 * Keeps the application context and watches the phone's contacts, so every cached contact
	 * is loaded again when they change.
	 */
	public static synchronized void init(Context context) {
		sContext = context.getApplicationContext();
		if (sContactsObserver == null) {
			sContactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
				@Override
				public void onChange(boolean selfChange) {
					invalidateCache();
				}
			};
			sContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
					sContactsObserver);
		}
	}

	/** Stops watching the contacts and empties the cache. */
	public static synchronized void onDestroy(Context context) {
		if (sContactsObserver != null && sContext != null) {
			sContext.getContentResolver().unregisterContentObserver(sContactsObserver);
		}
		sContactsObserver = null;
		synchronized (sCache) {
			sCache.clear();
		}
	}

	/**
	 * The contact for this address. With canBlock, or off the main thread, the name is read
	 * before returning; else the contact comes back at once and is filled in the background.
	 */
	public static Contact get(String number, boolean canBlock) {
		if (number == null) {
			number = "";
		}
		String key = key(number);
		Contact c;
		synchronized (sCache) {
			c = sCache.get(key);
			if (c == null) {
				c = new Contact(number);
				sCache.put(key, c);
			}
		}
		if (c.isStale()) {
			if (canBlock || Looper.myLooper() != Looper.getMainLooper()) {
				c.load();
			} else {
				c.asyncLoad();
			}
		}
		return c;
	}

	/** A contact read from a phone data row: it is cached with that name and id. */
	static Contact getFromPhoneRow(String number, String name, long personId) {
		Contact c = get(number, true);
		synchronized (c) {
			c.mName = name;
			c.mPersonId = personId;
			c.mStale = false;
		}
		return c;
	}

	public static void addListener(UpdateListener l) {
		synchronized (sListeners) {
			sListeners.add(l);
		}
	}

	public static void removeListener(UpdateListener l) {
		synchronized (sListeners) {
			sListeners.remove(l);
		}
	}

	/** Logs with the calling methods, see LogD.logWithTrace. */
	public static void logWithTrace(String tag, String msg) {
		LogD.logWithTrace(tag, "%s", msg);
	}

	/** Marks every cached contact stale and reloads them in the background. */
	private static void invalidateCache() {
		ArrayList<Contact> all;
		synchronized (sCache) {
			all = new ArrayList<Contact>(sCache.values());
		}
		for (Contact c : all) {
			synchronized (c) {
				c.mStale = true;
			}
			c.asyncLoad();
		}
	}

	private static String key(String number) {
		String stripped = PhoneNumberUtils.stripSeparators(number);
		return TextUtils.isEmpty(stripped) ? number : stripped;
	}

	private static Context context() {
		return sContext != null ? sContext : DialerApplication.getApplication();
	}

	private synchronized boolean isStale() {
		return mStale;
	}

	private void asyncLoad() {
		synchronized (this) {
			if (mLoading) {
				return;
			}
			mLoading = true;
		}
		sLoader.execute(new Runnable() {
			@Override
			public void run() {
				load();
			}
		});
	}

	/** Reads the name and contact id of the number and tells the listeners when they changed. */
	private void load() {
		String name = null;
		long personId = 0;
		Context ctx = context();
		String number = getNumber();
		if (ctx != null && !TextUtils.isEmpty(number)) {
			Cursor c = null;
			try {
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				c = ctx.getContentResolver().query(uri, LOOKUP_PROJECTION, null, null, null);
				if (c != null && c.moveToFirst()) {
					personId = c.getLong(0);
					name = c.getString(1);
				}
			} catch (Exception e) {
				Log.w(TAG, "contact lookup failed for " + number + ": " + e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		boolean changed;
		synchronized (this) {
			changed = !TextUtils.equals(name, mName) || personId != mPersonId;
			mName = name;
			mPersonId = personId;
			mStale = false;
			mLoading = false;
		}
		if (changed) {
			notifyListeners();
		}
	}

	private void notifyListeners() {
		ArrayList<UpdateListener> ls;
		synchronized (sListeners) {
			ls = new ArrayList<UpdateListener>(sListeners);
		}
		for (UpdateListener l : ls) {
			l.onUpdate(this);
		}
	}

	public synchronized String getNumber() {
		return mNumber;
	}

	synchronized void setNumber(String number) {
		mNumber = number;
	}

	/** The contact's name, or the number when the phone has no contact for it. */
	public synchronized String getName() {
		return TextUtils.isEmpty(mName) ? mNumber : mName;
	}

	/** The contact's name; empty when the phone has no contact for the number. */
	public synchronized String getNameOnly() {
		return mName == null ? "" : mName;
	}

	/** The name to show: the contact's name, else the number with a temporary account labelled. */
	public synchronized String getNameString() {
		if (!TextUtils.isEmpty(mName)) {
			return mName;
		}
		Context ctx = context();
		if (ctx != null && mNumber != null) {
			return mNumber.replace(ctx.getString(R.string.msg_prefix_temp_account), ctx.getString(R.string.ecall_temp_id));
		}
		return mNumber;
	}

	/** The id of the phone's contact, 0 when there is none. */
	public synchronized long getmPersonId() {
		return mPersonId;
	}

	/** The phone contact to open, or null when the number is no contact. */
	public synchronized Uri getUri() {
		return mPersonId > 0 ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mPersonId) : null;
	}

	@Override
	public synchronized String toString() {
		return "{number=" + mNumber + ", name=" + mName + ", personId=" + mPersonId + "}";
	}
}
