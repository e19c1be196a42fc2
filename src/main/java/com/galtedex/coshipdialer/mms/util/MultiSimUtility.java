package com.galtedex.coshipdialer.mms.util;

import android.content.Context;

public class MultiSimUtility {
    public static final String ORIGIN_SUB_ID = "origin_sub_id";
    /**
     * get current data subscription id for multi sim
     * @return int 
     */
	public static int getCurrentDataSubscription(Context mContext) {
		// Always returns 0, whatever context is passed; the context is not read.
		return 0;
	}
}
