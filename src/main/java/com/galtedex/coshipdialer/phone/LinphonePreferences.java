package com.galtedex.coshipdialer.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The SIP settings: the accounts, which live in the core (NetLogin adds the account again at
 * every login), and the call screen's options, kept in the default shared preferences.
 */
public class LinphonePreferences {
	private static final String KEY_ANIMATIONS = "pref_animation_enable";
	private static final String KEY_AUTO_ACCEPT_VIDEO = "pref_video_automatically_accept_video";

	private static LinphonePreferences instance;

	private Context mContext;

	private LinphonePreferences() {
	}

	public static synchronized LinphonePreferences instance() {
		if (instance == null) {
			instance = new LinphonePreferences();
		}
		return instance;
	}

	/** Given by LinphoneManager when it starts; the options read their defaults until then. */
	synchronized void setContext(Context context) {
		mContext = context;
	}

	private synchronized SharedPreferences getPreferences() {
		return mContext == null ? null : PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	private LinphoneCore getLc() {
		return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
	}

	/** The number of accounts in the core; 0 when there is no core. */
	public int getAccountCount() {
		LinphoneCore lc = getLc();
		return lc == null ? 0 : lc.getProxyConfigList().length;
	}

	/**
	 * Removes the account at this position of the core's list, with its credentials when no
	 * account is left. Nothing happens for a position past the end.
	 */
	public void deleteAccount(int n) {
		LinphoneCore lc = getLc();
		if (lc == null) {
			return;
		}
		LinphoneProxyConfig[] configs = lc.getProxyConfigList();
		if (n < 0 || n >= configs.length) {
			return;
		}
		LinphoneProxyConfig cfg = configs[n];
		boolean wasDefault = cfg == lc.getDefaultProxyConfig();
		lc.removeProxyConfig(cfg);
		LinphoneProxyConfig[] left = lc.getProxyConfigList();
		if (left.length == 0) {
			lc.clearAuthInfos();
		} else if (wasDefault) {
			lc.setDefaultProxyConfig(left[0]);
		}
	}

	/** Whether the call screen animates; on unless turned off. */
	public boolean areAnimationsEnabled() {
		SharedPreferences prefs = getPreferences();
		return prefs == null || prefs.getBoolean(KEY_ANIMATIONS, true);
	}

	/** Whether a call that comes in with video is answered with video; off unless turned on. */
	public boolean shouldAutomaticallyAcceptVideoRequests() {
		SharedPreferences prefs = getPreferences();
		return prefs != null && prefs.getBoolean(KEY_AUTO_ACCEPT_VIDEO, false);
	}

	/**
	 * Makes an account: "sip:username@domain" registered through the proxy "sip:domain", where
	 * domain may hold a port ("host:port").
	 */
	public static class AccountBuilder {
		private final LinphoneCore lc;
		private String tempUsername;
		private String tempPassword;
		private String tempDomain;
		private String tempExpire;

		public AccountBuilder(LinphoneCore lc) {
			this.lc = lc;
		}

		public AccountBuilder setUsername(String username) {
			tempUsername = username;
			return this;
		}

		public AccountBuilder setPassword(String password) {
			tempPassword = password;
			return this;
		}

		public AccountBuilder setDomain(String domain) {
			tempDomain = domain;
			return this;
		}

		/**
		 * The registration period asked of the server, in seconds. The stand-in core registers
		 * once and keeps no period, so the value is only kept here.
		 */
		public AccountBuilder setExpires(String expire) {
			tempExpire = expire;
			return this;
		}

		/**
		 * Adds the account and its credentials to the core, registers it and makes it the
		 * default account. Throws when the username or domain is missing or does not make a SIP
		 * address, or when there is no core.
		 */
		public void saveNewAccount() throws LinphoneCoreException {
			if (lc == null) {
				throw new LinphoneCoreException("No core to add the account to");
			}
			if (tempUsername == null || tempUsername.length() == 0 || tempDomain == null
					|| tempDomain.length() == 0) {
				throw new LinphoneCoreException("Skipping account save: username or domain not provided");
			}
			String identity = "sip:" + tempUsername + "@" + tempDomain;
			String proxy = "sip:" + tempDomain;
			LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
			LinphoneProxyConfig cfg = factory.createProxyConfig(identity, proxy, true);
			String host = tempDomain.indexOf(':') >= 0 ? tempDomain.substring(0, tempDomain.indexOf(':')) : tempDomain;
			LinphoneAuthInfo authInfo = factory.createAuthInfo(tempUsername, tempPassword, null, host);
			lc.addAuthInfo(authInfo);
			lc.addProxyConfig(cfg);
			lc.setDefaultProxyConfig(cfg);
		}
	}
}
