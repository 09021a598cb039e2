/*
 * Stand-in for a vendor fork of Universal Image Loader: hands on to the served original,
 * com.nostra13.universalimageloader:universal-image-loader:1.8.6.
 */
package com.nostra13.dcloudimageloader.core.assist;

public class FailReason {
	private final com.nostra13.universalimageloader.core.assist.FailReason mReason;

	public FailReason(com.nostra13.universalimageloader.core.assist.FailReason reason) {
		mReason = reason;
	}

	public Throwable getCause() {
		return mReason == null ? null : mReason.getCause();
	}
}
