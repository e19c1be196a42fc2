package com.galtedex.coshipdialer.utils;

import android.content.Intent;
import android.net.Uri;

public class StructuredPostalUtils {
	/**
	 * Shows the address on a map: a geo uri whose query is the whole address text.
	 */
	public static Intent getViewPostalAddressIntent(String postalAddress) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(postalAddress)));
	}
}
