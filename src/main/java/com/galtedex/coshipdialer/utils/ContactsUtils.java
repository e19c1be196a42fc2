package com.galtedex.coshipdialer.utils;

import android.content.ContentUris;
import android.net.Uri;

import java.util.List;

public class ContactsUtils {
	/**
	 * The contact id at the end of a contact uri: "content://com.android.contacts/contacts/12" and
	 * the lookup form ".../contacts/lookup/KEY/12" both give 12. A uri without an id gives -1.
	 */
	public static long getContactIdFromUri(Uri contactUri) {
		if (contactUri == null) {
			return -1;
		}
		List<String> segments = contactUri.getPathSegments();
		if (segments.size() >= 2 && "lookup".equals(segments.get(1)) && segments.size() < 4) {
			return -1;
		}
		try {
			return ContentUris.parseId(contactUri);
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
