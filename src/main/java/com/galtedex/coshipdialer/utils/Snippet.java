package com.galtedex.coshipdialer.utils;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The values of a style folder (see SelectLauncherStyle.LAUNCHER_STYLE_ROOT_SDCARD), read from the
 * folder's style.xml, e.g.
 * <pre>
 * &lt;style name="Blue" version="3"&gt;
 *     &lt;color name="primary_text_color"&gt;#FF2080C0&lt;/color&gt;
 * &lt;/style&gt;
 * </pre>
 * Each child element's name attribute is a resource entry name, and its text the value that
 * replaces the packaged resource (ResourceHelp.getColor). The root names the style and gives its
 * version, which decides whether a bundled style archive is unpacked again.
 */
public class Snippet {
	public static final String STYLE_XML = "style.xml";

	/** Values of the style in use, by resource entry name. Empty for the default style. */
	public static final HashMap<String, String> allValues = new HashMap<String, String>();

	private static Snippet mSnippet;

	private String styleName;
	private String styleVersion;

	public static Snippet getInstance(Context mContext, String rootPath) {
		if (mSnippet == null) {
			mSnippet = new Snippet();
		}
		return mSnippet;
	}

	/**
	 * Makes the style at rootPath the one in use: its values replace allValues. A null or empty
	 * rootPath is the default style, which has no values.
	 */
	public void initStyleInfosFromXml(Context mContext, String rootPath) {
		HashMap<String, String> values = new HashMap<String, String>();
		if (rootPath != null && rootPath.length() > 0) {
			readStyle(rootPath, values);
		} else {
			styleName = null;
			styleVersion = null;
		}
		synchronized (allValues) {
			allValues.clear();
			allValues.putAll(values);
		}
	}

	/**
	 * Reads only the name and version of the style at rootPath, e.g. for a preview.
	 */
	public void getStyleInfosFromXml(Context mContext, String rootPath) {
		readStyle(rootPath, null);
	}

	public String getStyleName() {
		return styleName;
	}

	public String getValue(String name) {
		synchronized (allValues) {
			return allValues.get(name);
		}
	}

	/**
	 * The version of the style installed at path, or null when there is none.
	 */
	public static String getStyleVersionFromXml(Context mContext, String path) {
		Snippet mSnippet = new Snippet();
		mSnippet.readStyle(path, null);
		return mSnippet.styleVersion;
	}

	private void readStyle(String rootPath, Map<String, String> values) {
		styleName = null;
		styleVersion = null;
		File file = new File(rootPath, STYLE_XML);
		if (!file.exists()) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getDepth() == 1) {
						styleName = parser.getAttributeValue(null, "name");
						styleVersion = parser.getAttributeValue(null, "version");
					} else if (values != null) {
						String name = parser.getAttributeValue(null, "name");
						String value = parser.nextText();
						if (name != null && value != null) {
							values.put(name, value.trim());
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
