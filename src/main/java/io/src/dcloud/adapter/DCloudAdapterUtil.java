/*
 * Gives callers the download service class so they can start or bind it.
 */
package io.src.dcloud.adapter;

import io.dcloud.streamdownload.DownloadService;

public class DCloudAdapterUtil {
	/**
	 * 流应用下载服务
	 */
	public static Class getDownloadServiceClass() {
		return DownloadService.class;
	}
}
