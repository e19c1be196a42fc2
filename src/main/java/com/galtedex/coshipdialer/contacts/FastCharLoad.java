/*
 * Gives a name a single index letter by converting its first character to pinyin with
 * HanziToPinyin and lowercasing the result. Results are cached per name in an unsynchronized map.
 * The static method instead spells out the whole name with a space before each piece.
 */
package com.galtedex.coshipdialer.contacts;

import com.galtedex.coshipdialer.dialer.HanziToPinyin;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 英文首字母帮助类
 */
public class FastCharLoad {
	/**
	 * Cache from name to letter. A null name is stored too, since HashMap accepts a null key.
	 */
	private HashMap<String, Character> allLoadedChars = new HashMap<String, Character>();

	// 返回一个人的首字母
	public char loadChar(String name) {
		char loadChar = 0;

		if (allLoadedChars.containsKey(name)) {
			loadChar = allLoadedChars.get(name).charValue();
		} else {
			if (null != name && name.length() > 0) {
				char pinchar = this.getFullPinYin(name).toLowerCase()
						.charAt(0);
				// Only a lowercased letter from 'a' to 'z' is kept, e.g. "Zhang" gives 'z'; digits,
				// symbols and other characters, e.g. "5ab", give '#'.
				if (pinchar >= 'a' && pinchar <= 'z') {
					loadChar = pinchar;
				} else {
					loadChar = '#';
				}

				allLoadedChars.put(name, loadChar);
			} else {
				// Null and empty names both give '#', which avoids the substring call in
				// getFullPinYin failing on an empty string.
				loadChar = '#';

				allLoadedChars.put(name, loadChar);
			}
		}

		return loadChar;
	}

	/**
	 * 获取名字首字的全拼
	 */
	public String getFullPinYin(String name) {
		// Only the first character is converted. If no tokens come back, that character is
		// returned as it is.
		String str = name.substring(0, 1);

		ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(str);

		if (null == tokens || tokens.size() == 0) {
			return str;
		}

		StringBuffer sb = new StringBuffer();
		for (HanziToPinyin.Token token : tokens) {
			// Type-2 tokens contribute their pinyin target, and all other tokens contribute their
			// source text.
			if (2 == token.type) {
				sb.append(token.target);
			} else {
				sb.append(token.source);
			}
		}

		return sb.toString();
	}

	/**
	 * 获取一个名字的所有拼音字母带上空格
	 */
	public static String getFullNamePinYin(String name) {
		ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(name);

		if (null == tokens || tokens.size() == 0) {
			return name;
		}
		StringBuffer sb = new StringBuffer();

		for (HanziToPinyin.Token token : tokens) {
			if (2 == token.type) {
				sb.append(" " + token.target);
			} else {
				// Tokens other than type 2 are split into single characters, so source "ab"
				// becomes " a b". The result therefore always starts with a space.
				int sourcelen = token.source.length();
				for (int i = 0; i < sourcelen; i++) {
					sb.append(" " + token.source.charAt(i));
				}
			}
		}

		return sb.toString();
	}

}
