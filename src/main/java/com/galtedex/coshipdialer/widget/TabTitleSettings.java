package com.galtedex.coshipdialer.widget;

import android.content.Context;

/**
 * The settings tab; it counts nothing and shows the new version mark (updateNewVersion).
 */
public class TabTitleSettings extends TabTitle {
	public TabTitleSettings(Context context) {
		super(context);
	}
}
