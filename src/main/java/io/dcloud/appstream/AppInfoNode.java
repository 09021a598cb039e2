/*
 * Holds one stream app's record: its id, display name, install state, run count, start time and
 * sort key, as saved to and loaded from preferences by StreamAppManager.
 */
package io.dcloud.appstream;

/**
 * 一个流应用的记录。nInstallState：2下载中，3已安装
 */
public class AppInfoNode {
	public String sAppid;
	public String sAppName;
	public int nInstallState = 0;
	public long lAppRunTimes = 0;
	public long startTime = 0;
	public String sSortIndexes = "";

	public AppInfoNode(String appid) {
		sAppid = appid;
		// The display name starts as the appid, so the record always shows something before a
		// manifest name is read.
		sAppName = appid;
	}
}
