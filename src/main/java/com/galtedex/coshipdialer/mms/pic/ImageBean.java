package com.galtedex.coshipdialer.mms.pic;

/**
 * A folder of pictures: its name, how many pictures it has, and the newest one as its cover.
 */
public class ImageBean {
	private String folderName;
	private int imageCounts;
	private String topImagePath;
	private int topImageDigree;

	public ImageBean(String folderName, int imageCounts, String topImagePath, int topImageDigree) {
		this.folderName = folderName;
		this.imageCounts = imageCounts;
		this.topImagePath = topImagePath;
		this.topImageDigree = topImageDigree;
	}

	public String getFolderName() {
		return folderName;
	}

	public int getImageCounts() {
		return imageCounts;
	}

	public String getTopImagePath() {
		return topImagePath;
	}

	public int getTopImageDigree() {
		return topImageDigree;
	}
}
