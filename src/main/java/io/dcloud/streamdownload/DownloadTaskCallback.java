/*
 * Callback reporting the end of one download, identified by url, target path and a flag string.
 */
package io.dcloud.streamdownload;

/**
 * 下载结果回调。status：1成功，2失败，3资源不存在(404)；code为下载任务的结果码
 */
public interface DownloadTaskCallback {
	void onDownloadFinish(String url, String filePath, String flag, int status, int code);
}
