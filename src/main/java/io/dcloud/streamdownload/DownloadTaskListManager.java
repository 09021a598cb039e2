/*
 * Keeps a singleton two-list download queue: callers hand in DownloadTaskInfo records, which
 * become tasks in a waiting list unless a task for the same URL already exists. insertWaitingTasks
 * then moves the lowest-numbered priority tasks into a cached thread pool, with at most three
 * recorded as running at once. A running task's slot frees only when removeDownloadingTasks is
 * called, and the next insertWaitingTasks call refills it. When nothing is left waiting,
 * handleService may schedule a delayed stop of the hosting Service.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTaskListManager {
	/**
	 * scheduleTask and scheduleTasks test size greater than this value, so the waiting list can
	 * reach 10001 entries.
	 */
	private static final int WAITING_TASK_MAX_COUNT = 10000;
	private static final int MAX_KERNEL_EXECUTOR_TASK_COUNT = 3;
	
	public static final int MAX_TASK_PRIORITY = 9999;

	private static DownloadTaskListManager sInstance = null;

	private List<FileDownloadTask> mDownloadingTasks = new ArrayList<FileDownloadTask>();
	private List<FileDownloadTask> mWaitingTasks = new ArrayList<FileDownloadTask>();
	private ThreadPoolExecutor mKernelExecutor = (ThreadPoolExecutor)Executors.newCachedThreadPool();

	Context mContext = null;
	public static DownloadTaskListManager getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadTaskListManager();
		}
		return sInstance;
	}

	private DownloadTaskListManager() {

	}

	/**
	 * Plain request record; its url is the key used for duplicate detection, removal and priority
	 * updates.
	 */
	public static class DownloadTaskInfo {
		public String url;
		public String filePath;
		public int priority = 0;
		public String flag = "";
		public DownloadTaskCallback callback;
		public String appid;
		public boolean forceUpdate = false;//是否强制重新下载
		public boolean needPoint = false;//是否启用断点下载功能
		
		public DownloadTaskInfo() {}
		
		public DownloadTaskInfo(String url, String filePath, int priority, String flag, DownloadTaskCallback callback) {
			this.url = url;
			this.filePath = filePath;
			this.priority = priority;
			this.flag = flag;
			this.callback = callback;
		}

		/**
		 * The cx passed here is handed to the new task's constructor; no task is queued by this
		 * method itself.
		 */
		public FileDownloadTask createDownloadTask(Context cx) {
			FileDownloadTask task;
			// Only the flag STREAM_JSON_FLAG selects StreamJsonDownloadTask.
			if (!TextUtils.isEmpty(flag) && flag.equals(AppStreamTaskManager.STREAM_JSON_FLAG)) {
				task = new StreamJsonDownloadTask(cx, url, filePath, priority, flag, forceUpdate, callback, appid, needPoint);
			} else {
				task = new FileDownloadTask(cx, url, filePath, priority,  flag, forceUpdate, callback, appid, needPoint);
			}
			return task;
		}
	}

	/**
	 * A smaller number means a higher priority. With priorities 5, 2 and 2, the first task with 2
	 * wins because the test is strict. A task at MAX_TASK_PRIORITY or above is never picked, and
	 * if every waiting task is like that, null is returned.
	 */
	private synchronized FileDownloadTask getHighestPriorityWaitingTask() {
		int currentHighestPriority = MAX_TASK_PRIORITY;
		FileDownloadTask currentHighestPriorityTask = null;
		for (FileDownloadTask downloadTask : mWaitingTasks) {
			if (downloadTask.getPriority() < currentHighestPriority) {
				currentHighestPriority = downloadTask.getPriority();
				currentHighestPriorityTask = downloadTask;
			}
		}
		return currentHighestPriorityTask;
	}
	
	public synchronized void removeTask(List<DownloadTaskInfo> infos) {
		for (DownloadTaskInfo downloadTaskInfo : infos) {
			removeTask(downloadTaskInfo);
		}
	}
	
	public synchronized boolean removeTask(DownloadTaskInfo info) {
		return removeTask(info.url);
	}
	
	/**
	 * Only waiting tasks are removed; a task already handed to the executor keeps running and this
	 * returns false for it.
	 */
	public synchronized boolean removeTask(String url) {
		FileDownloadTask downloadTask;
		boolean bRemoved = false;
		downloadTask = getTaskInWaitingList(url);
		if (downloadTask != null) {
			mWaitingTasks.remove(downloadTask);
			bRemoved = true;
		}
		return bRemoved;
	}

	public synchronized void resetTaskPriority(List<DownloadTaskInfo> infos) {
		for (DownloadTaskInfo info : infos) {
			resetTaskPriority(info);
		}
	}
	/**
	 * The do-while(false) lets each lookup break out early; bExistTask stays true only if a
	 * waiting or running task with this URL was found. For a running task, the new priority no
	 * longer affects dispatch order here.
	 */
	public synchronized boolean resetTaskPriority(DownloadTaskInfo info) {
		boolean bExistTask = true;
		FileDownloadTask downloadTask;
		do {
			downloadTask = getTaskInWaitingList(info.url);
			if (downloadTask != null) {
				downloadTask.setPriority(info.priority);
				break;
			}

			downloadTask = getTaskInDownloadList(info.url);
			if (downloadTask != null) {
				downloadTask.setPriority(info.priority);
				break;
			}
			bExistTask = false;
		} while (false);

		return bExistTask;
	}

	/**
	 * An info whose URL is already known only gets its priority updated, so duplicates never add a
	 * second task. Once the waiting list is over the cap, the remaining infos are dropped
	 * silently. mContext is stored for later use by handleService.
	 */
	public synchronized void scheduleTasks(Context cx, List<DownloadTaskInfo> infos) {
		LogUtils.debugDownloadMsg("DownloadTaskListManager#scheduleTasks");
		mContext = cx;
		for (DownloadTaskInfo info : infos) {
			if (resetTaskPriority(info)) {
				continue;
			}
			if (mWaitingTasks.size() > WAITING_TASK_MAX_COUNT) {
				break;
			}

			FileDownloadTask task = info.createDownloadTask(cx);
			
			addWaitingTasks(task);
		}
		
		insertWaitingTasks();
	}

	/**
	 * Returns true both when an existing task was re-prioritized and when a new one was queued;
	 * false only when the waiting list is over its cap.
	 */
	public synchronized boolean scheduleTask(Context cx, DownloadTaskInfo info) {
		if (resetTaskPriority(info)) {
			return true;
		}
		if (mWaitingTasks.size() > WAITING_TASK_MAX_COUNT) {
			return false;
		}

		FileDownloadTask task = info.createDownloadTask(cx);
		
		addWaitingTasks(task);
		insertWaitingTasks();
		return true;
	}

	public synchronized void addWaitingTasks(FileDownloadTask task) {
		mWaitingTasks.add(task);
	}

	public synchronized void insertWaitingTasks() {
		// While the launch page is loading nothing is dispatched; tasks stay waiting until a later
		// call.
		if (BaseInfo.isLoadingLaunchePage()) {
			return;
		}
		// 将等待下载的任务插入内核线程队列执行
		// 已经在执行的任务不插入到内核线程队列

		int idleThreadNum = MAX_KERNEL_EXECUTOR_TASK_COUNT - mDownloadingTasks.size();
		// With 3 slots, 1 running task and 5 waiting tasks, 2 tasks are dispatched. A finished task
		// has already left the running list, so its slot is refilled at once.
		int insertTaskNum = Math.min(idleThreadNum, mWaitingTasks.size());
		for (int i = 0; i < insertTaskNum; ++i) {
			insertNextTaskToKernel();
		}
	}

	public synchronized boolean hasWaitingTask() {
		return !mWaitingTasks.isEmpty();
	}
	/**
	 * The stop is posted with a two-minute delay, and the conditions are checked again when it
	 * runs, so new waiting tasks or a running app in that window cancel it. The process is killed
	 * only if DHFile.hasFile() returns false.
	 */
	public synchronized void handleService(final Context context) {
		if(context != null && BaseInfo.isForQihooHelper(context) 
				&& context instanceof Service 
				&& BaseInfo.s_Runing_App_Count <= 0) {
			MessageHandler.sendMessage(new MessageHandler.IMessages() {
				@Override
				public void execute(Object args) {
					//没有下载任务了且当前没有正在运行的app，则停止服务
					if(mWaitingTasks.isEmpty() && context != null && BaseInfo.s_Runing_App_Count <= 0) {
						Log.i("DownloadService", "handleService stop service");
						try {
							((Service)context).stopSelf();
							if(!DHFile.hasFile()){
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			},120000L, null);
		}
	}

	/**
	 * Each call dispatches at most one task. An empty waiting list leads to the service shutdown
	 * check instead.
	 */
	private synchronized void insertNextTaskToKernel() {
		if (mWaitingTasks.isEmpty()) {
			handleService(mContext);
		} else if (mDownloadingTasks.size() >= MAX_KERNEL_EXECUTOR_TASK_COUNT) {
		} else {
			FileDownloadTask currentHighestPriorityTask = getHighestPriorityWaitingTask();
			if (currentHighestPriorityTask == null) {
				return;
			}

			// 将当前任务插入到执行线程并将该任务从等待列表移除,并添加到执行列表
			mKernelExecutor.execute(currentHighestPriorityTask);
			mDownloadingTasks.add(currentHighestPriorityTask);
			mWaitingTasks.remove(currentHighestPriorityTask);
		}
	}

	public synchronized void removeDownloadingTasks(FileDownloadTask task) {
		mDownloadingTasks.remove(task);
	}
	
	/**
	 * Returns the first running task whose URL equals the given one exactly, or null.
	 */
	public FileDownloadTask getTaskInDownloadList(String url) {
		FileDownloadTask task = null;
		for (FileDownloadTask fileDownloadTask : mDownloadingTasks) {
			if (fileDownloadTask.getUrl().equals(url)) {
				task = fileDownloadTask;
				break;
			}
		}
		return task;
	}

	/**
	 * Same exact-URL match over the waiting list; the first match is returned if several share a
	 * URL.
	 */
	private FileDownloadTask getTaskInWaitingList(String url) {
		FileDownloadTask task = null;
		for (FileDownloadTask downloadTask : mWaitingTasks) {
			if (downloadTask.getUrl().equals(url)) {
				task = downloadTask;
				break;
			}
		}
		return task;
	}

}
