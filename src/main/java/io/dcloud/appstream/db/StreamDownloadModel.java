/*
 * Plain holder for one resumable-download row: the temporary file path, bytes written so far and
 * total length, as read and written by StreamDao.
 */
package io.dcloud.appstream.db;

/**
 * 断点续传记录：url为临时文件路径
 */
public class StreamDownloadModel {
	private String mUrl;
	private int mCompleteSize;
	private int mLength;

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public int getCompleteSize() {
		return mCompleteSize;
	}

	public void setCompleteSize(int completeSize) {
		mCompleteSize = completeSize;
	}

	public int getLength() {
		return mLength;
	}

	public void setLength(int length) {
		mLength = length;
	}
}
