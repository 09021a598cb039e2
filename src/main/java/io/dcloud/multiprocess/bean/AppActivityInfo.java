/*
 * Serializable pair of an activity class and the name of the process it runs in, describing one
 * multi-process slot.
 */
package io.dcloud.multiprocess.bean;

import java.io.Serializable;

/**
 * 一个多进程位置：Activity类及其所在进程
 */
public class AppActivityInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public Class activityClass;
	public String processName;

	public AppActivityInfo(Class activityClass, String processName) {
		this.activityClass = activityClass;
		this.processName = processName;
	}
}
