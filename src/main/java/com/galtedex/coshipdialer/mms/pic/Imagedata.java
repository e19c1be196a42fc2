package com.galtedex.coshipdialer.mms.pic;

/**
 * One picture of the phone's gallery: its file and how far it must be turned to stand upright.
 */
public class Imagedata {
	private String path;
	private int digree;

	public Imagedata(String path, int digree) {
		this.path = path;
		this.digree = digree;
	}

	public String getPath() {
		return path;
	}

	public int getDigree() {
		return digree;
	}
}
