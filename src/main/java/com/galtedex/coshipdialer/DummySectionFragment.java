/*
 * Supplies the view for one tab section, chosen by the section_number argument. Each of the four
 * sections keeps a single view in a static field of MainActivity: the first request inflates it,
 * stores it there and, except for settings, calls init with the main activity, while later
 * requests reuse the stored view. Because a reused view may still sit in the container of an
 * earlier fragment, it is detached before being returned.
 */
package com.galtedex.coshipdialer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galtedex.coshipdialer.contacts.ContactsMain;
import com.galtedex.coshipdialer.dialer.DialerMain;
import com.galtedex.coshipdialer.mms.free.MmsFrame;
import com.galtedex.coshipdialer.settings.SettingsAll;

public class DummySectionFragment extends Fragment {
	public static final String ARG_SECTION_NUMBER = "section_number";

	public DummySectionFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without arguments the fragment shows section 1, the contacts view.
		int nPos = 1;
		if (getArguments() != null) {
			nPos = getArguments().getInt(ARG_SECTION_NUMBER);
		}

		LinearLayout lyView = null;
		switch (nPos) {
		case 0:
			if (null != MainActivity.dialerMain) {
				lyView = MainActivity.dialerMain;
			}else {
				// attachToRoot is false so the fragment manager adds the view; the cast needs the
				// layout root to be a DialerMain.
				lyView = (DialerMain)inflater.inflate(R.layout.dialer_main, container, false);
				MainActivity.dialerMain = (DialerMain)lyView;
				MainActivity.dialerMain.init(MainActivity.mMainActivity);
			}
			break;
		case 1:
			if (null != MainActivity.contactsMain) {
				lyView = MainActivity.contactsMain;
			}else {
				lyView = (ContactsMain)inflater.inflate(R.layout.contacts_main, container, false);
		        MainActivity.contactsMain = (ContactsMain)lyView;
		        MainActivity.contactsMain.init(MainActivity.mMainActivity);
			}
			break;
		case 2:
			if (null != MainActivity.mmsMain) {
				lyView = MainActivity.mmsMain;
			}else {
				lyView = (MmsFrame)inflater.inflate(R.layout.mms_frame, container, false);
		        MainActivity.mmsMain = (MmsFrame)lyView;
		        MainActivity.mmsMain.init(MainActivity.mMainActivity);
			}
			break;
		case 3:
			if (null != MainActivity.settingsMain) {
				lyView = MainActivity.settingsMain;
			}else {
				// Unlike the other sections, the settings view gets no init call here.
				lyView = (SettingsAll) inflater.inflate(R.layout.settings_all, container, false);
				MainActivity.settingsMain = (SettingsAll) lyView;
			}
			
			break;
		default:
			break;
		}
		
		// Any number outside 0 to 3 leaves the fragment without a view.
		if (lyView == null)
			return null;
		
		// A View can have only one parent; adding one that still has a parent throws
		// IllegalStateException.
		if (lyView.getParent() != null) {
			ViewGroup viewgroup = (ViewGroup) lyView.getParent();
			viewgroup.removeView(lyView);
		}
		
		return lyView;
	}
}
