/*
 * Downloads one URL to a local file, writing into a temporary ".download" file whose progress is
 * kept in a StreamDao record so a later attempt can resume with an HTTP Range request, then
 * renaming it onto the target path. run() first asks whether it may start now, calls download(),
 * which turns every outcome into an integer status, and then reports the result through
 * DownloadTaskCallback. Some statuses make run() start itself again on the same thread: connect
 * timeout, socket timeout or unknown host after switching host, and 302 with the new location.
 * download() opens the DAO itself and closes it in its finally block.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;

public class FileDownloadTask implements Runnable {

	/**
	 * Log tag for the Logger and Log calls below.
	 */
	private final String TAG = "FileDownloadTask";

	/**
	 * Progress of the task: UNBEGIN at creation, EXECUTING once run() passes its start check, and
	 * one of the FINISHED values after the callback outcome is chosen.
	 */
	public enum DownloadTaskStatus {
		FINISHED_SUCCESS, FINISHED_FAIL, UNFINISHED_UNBEGIN, UNFINISHED_EXECUTING
	}

	protected String mUrl = null;
	protected String mFilePath = null;
	protected Context mContext = null;
	protected DownloadTaskCallback mCallback = null;
	protected int mPriority = 0;
	protected String mFlag;
	protected boolean mForceUpdate = false;
	protected DownloadTaskStatus mStatus = DownloadTaskStatus.UNFINISHED_UNBEGIN;

	/**
	 * Together with a non-empty mAppid, this enables the timing marks made by point().
	 */
	protected boolean mNeedPoint;
	protected String mAppid;
	/** 302 redirects followed so far; run() follows at most MAX_REDIRECTS. */
	protected int mRedirects = 0;

	/**
	 * Upper bound of the read buffer (102400 bytes); download() shrinks it to a smaller known
	 * content length.
	 */
	protected static final int BUFFER_SIZE = 100 * 1024;
	/**
	 * RandomAccessFile mode that writes both content and metadata to storage synchronously on
	 * every write.
	 */
	protected static final String MODE = "rws";
	protected static final String TEMP_SUFFIX = ".download";
	/**
	 * With mRedirects, run() follows at most five 302 responses; the sixth is reported as a
	 * failure.
	 */
	protected static final int MAX_REDIRECTS = 5;

	public FileDownloadTask(Context context, String strURL, String filePath, int iPriority,
			String strFlag, boolean forceUpdate, DownloadTaskCallback cb, String appid, boolean needPoint) {
		mContext = context;
		mUrl = strURL;
		mFilePath = filePath.startsWith("file://")?filePath.substring("file://".length()) : filePath;
		mPriority = iPriority;
		mFlag = strFlag;
		mForceUpdate = forceUpdate;
		mCallback = cb;
		mAppid = appid;
		mNeedPoint = needPoint;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	/**
	 * Records a timing mark for mAppid; run() and download() call it at the start, after the
	 * response code, after the body is written and on success.
	 */
	private void point() {
		if(mNeedPoint && !TextUtils.isEmpty(mAppid)){
			TestUtil.PointTimeExt.point(mAppid);
		}

	}

	@Override
	public void run() {
		// When this returns false the task has been put back on the waiting list and nothing else
		// happens, so mStatus and the callback are untouched.
		if(continueOrDoBackOption()){
			point();
			mStatus = DownloadTaskStatus.UNFINISHED_EXECUTING;

			int status = download();

			// Runs before the callback, and again on every restart below, so the task leaves the
			// downloading list and waiting tasks can move up.
			callListManagerCallback();

			// 0 means a fresh download completed and 1 means a non-empty file was already at the
			// target.
			if (0 == status || 1 == status) {
				mStatus = DownloadTaskStatus.FINISHED_SUCCESS;
				if (null != mCallback) {
					mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 1, status);
				}
			} else if((status == 7 || status==8 || status==21) && StringConst.canChangeHost(mUrl)) {
				// Codes 7, 8 and 21 (connect timeout, socket timeout, unknown host) are retried
				// against the changed host by a recursive run().
				mUrl = StringConst.changeHost(mUrl);
				run();
			} else if (302 == status && ++mRedirects <= MAX_REDIRECTS) {
				// download() already stored the Location header in mUrl; mRedirects counts only
				// these restarts, so with MAX_REDIRECTS 5 the sixth consecutive 302 makes
				// ++mRedirects 6 and falls to the failure branch.
				run();
			} else {
				Logger.d(TAG, "receive other error"+"!!!status>>>" + status+";url="+mUrl);
				mStatus = DownloadTaskStatus.FINISHED_FAIL;
				if (null != mCallback) {
					// A 404 (status 5) is reported with result 3; every other failure is reported
					// with 2.
					mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, status==5?3:2, status);
				}
			}
		}
	}

	/**
	 * Releases this task's slot in the shared DownloadTaskListManager and lets waiting tasks be
	 * scheduled.
	 */
	protected void callListManagerCallback(){
		DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
		DownloadTaskListManager.getInstance().insertWaitingTasks();
	}
	/**
	 * While the launch page is loading, the task is moved from the downloading list back to the
	 * waiting list and the caller must stop.
	 */
	protected boolean continueOrDoBackOption(){
		if(BaseInfo.isLoadingLaunchePage()){
			DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
			DownloadTaskListManager.getInstance().addWaitingTasks(this);
			return false;
		}
		return true;
	}


	/**
	 * Returns a status code rather than throwing: 0 done, 1 already present, 2 HTTP error, 3 bad
	 * URL, 4 storage unavailable, 5 not found, 6 unexpected error, 7/8 timeouts, 9 storage check
	 * failed, 10 I/O error, 12 rename failed, 13 temp file not creatable, 16 socket error, 20 no
	 * network, 21 unknown host, 302 redirect.
	 */
	protected int download() {
		LogUtils.debugDownloadMsg("Download task begin : " + mUrl);
		int status = 0;
		if (!StorageUtils.isSDCardPresent() || !StorageUtils.isSdCardWrittenable()) {
            LogUtils.debugDownloadMsg("sdcard error.");
			status = 4;
		} else {

			String filePath = mFilePath;
			// A forced update appends the current milliseconds to the path, e.g. "b.zip" becomes
			// "b.zip" followed by that number, so the existing-file check never matches; the
			// finished file still lands on mFilePath.
			if (this.mForceUpdate) {
				filePath += System.currentTimeMillis();
			}

			File fileExists = new File(filePath);
			// Only a non-empty file counts as already downloaded; an empty one is fetched again.
			if (fileExists.exists() && fileExists.length() != 0) {
                LogUtils.debugDownloadMsg("Output file already exists. Skipping download." + this.mUrl);
				status = 1;
			} else {

				if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    LogUtils.debugDownloadMsg("network error." + this.mUrl);
					status = 20;
				} else {
					if (!StorageUtils.checkAvailableStorage()) {
                        LogUtils.debugDownloadMsg("ERROR --- SD卡内存空间不足10M" + mUrl);
						status = 9;
					} else {
						String tmpFilePath = filePath + TEMP_SUFFIX;
						File file = new File(tmpFilePath);
						File parent = null;

						boolean isResume = false;
						StreamDao dao = StreamDao.getInstance(mContext);
						dao.openDateBase();
						StreamDownloadModel model = null;
						try {
							// Records are keyed by the temp file path, stored in the model's url
							// field; if the lookup throws, isResume stays false and the download
							// starts over.
							model = dao.isExist(tmpFilePath);
							if (null != model
									&& model.getCompleteSize() > 0) {
								isResume = true;
							} else {
								isResume = false;
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}

						File tempfile = null;
		    			RandomAccessFile randomAccess = null;
		    			if (isResume) {
		    				try {
		    					tempfile = new File(tmpFilePath);
		    					// The record is discarded when the temp file is missing or empty,
		    					// or when the saved size exceeds the saved length; a length stored
		    					// as -1 for an unknown content length makes any positive size
		    					// exceed it, so such downloads never resume.
		    					if (!tempfile.exists() || tempfile.length() == 0
		    							|| model.getCompleteSize() > model.getLength()) {
		    							dao.delete(model);
		    						isResume = false;
		    						tempfile.delete();
		    					} else {
		    						randomAccess = new RandomAccessFile(tempfile, MODE);
		    					}
		    				} catch (FileNotFoundException e) {
		    					e.printStackTrace();
		    				}
		    			}


						InputStream input = null;

		    			int temp_buf_size = 0;
						HttpURLConnection connection = null;
						try {
							point();
							connection = this.getHttpURLConnerction(this.mUrl);
							connection.setRequestProperty("Connection", "Keep-Alive");

							if (isResume) {
		    					try {
									// Resumes at the saved size, e.g. 4096 saved bytes sends
									// "bytes=4096-"; if randomAccess was never opened, the
									// exception lands here and resuming is abandoned.
									randomAccess.seek(model.getCompleteSize());
			    					connection.setRequestProperty("Range", "bytes=" + model.getCompleteSize() + "-");
			    					Log.e(TAG, "断点续传：bytes=" + model.getCompleteSize() + "-" + model.getLength() + "; url" + mUrl);
								} catch (Exception e) {
									e.printStackTrace();
									isResume = false;
									dao.delete(model);
								}
		    				}

							int statusCode = connection.getResponseCode();
							point();
							// On a resume, only 200 and 206 continue.
							if (isResume && statusCode != HttpURLConnection.HTTP_PARTIAL && statusCode != HttpURLConnection.HTTP_OK) {
								Log.e(TAG, "断点 getStatusCode："
										+ statusCode);
								switch (statusCode) {
								case HttpURLConnection.HTTP_NOT_FOUND:
									status = 5;
									return status;
								// After the partial file is deleted, the nested download() finds
								// the record but no temp file, so it drops the record and
								// downloads from zero.
								case 416:
									// Requested range is no longer valid: drop the partial file and start over
									try {
										tempfile.delete();
										status = download();
										return status;
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								default:
									status = 2;
									return status;
								}
							}

							// A 302 without a Location header is reported as a failure below.
							if (HttpURLConnection.HTTP_MOVED_TEMP == statusCode) {
								// A 302 without a Location reaches the status check below and
								// becomes status 2.
								String loc = connection.getHeaderField("Location");
								if(!TextUtils.isEmpty(loc)){
									// The caller restarts the task with the new location
									mUrl = loc;
									status = 302;
									return status;
								}
							}


							if (!isResume && statusCode != HttpURLConnection.HTTP_PARTIAL
									&& statusCode != HttpURLConnection.HTTP_OK) {
								Log.e(TAG, "getStatusCode："
										+ statusCode);
			                    LogUtils.debugDownloadMsg("FileDownloadTask#download : StatusCode is not 200, return error " + this.mUrl);
								if (statusCode == HttpURLConnection.HTTP_NOT_FOUND){
									status = 5;
								}else {
									status = 2;
								}
							} else {
								input = connection.getInputStream();
								String contentEncoding = connection.getContentEncoding();
								if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
									input = new GZIPInputStream(new BufferedInputStream(input));
								}
								// -1 when the server sends no length; for a 206 it counts only the
								// remaining bytes.
								int len = connection.getContentLength();
								int completSize = 0;
								if (isResume && statusCode == HttpURLConnection.HTTP_OK) {
									// The server ignored the range and sends the whole body, so the file is
									// written again from the start.
									randomAccess.setLength(0);
									model.setCompleteSize(0);
								}
								// A fresh download gets a new record with size 0 and the reported
								// length before any byte is written.
								if (!isResume) {
									model = new StreamDownloadModel();
									model.setCompleteSize(0);
									model.setLength(len);
									model.setUrl(tmpFilePath);
									dao.insert(model);

									file = new File(tmpFilePath);
			    					try {
									    	parent = file.getParentFile();
									    	if(!parent.exists()){
												try {
													if(!BaseInfo.isForQihooHelper(mContext)) {
														// Requesting the external cache dir makes the system create it
														mContext.getExternalCacheDir();
													}
												} catch (Exception e) {
												}
									    		parent.mkdirs();
									    	}
											// createNewFile returns false when the file already
											// exists, e.g. a leftover temp file; it is then opened
											// after a 5 ms pause without truncation.
											if (file.createNewFile()) {
												randomAccess = new RandomAccessFile(file, MODE);
											} else {
												Logger.d("createNewFile false wait 5ms ");
												file.createNewFile();
												try {
													Thread.sleep(5);
												} catch (InterruptedException e) {
												}
												randomAccess = new RandomAccessFile(file, MODE);
											}
									} catch (FileNotFoundException e) {
										try {
	    									Logger.d("FileNotFoundException createNewFile false wait 5ms ");
											file.createNewFile();
											try {
												Thread.sleep(5);
											} catch (InterruptedException e2) {
											}
											randomAccess = new RandomAccessFile(file, MODE);
	    								} catch (FileNotFoundException e2) {
	    									Logger.d("FileNotFoundException 文件创建失败"+e2.getMessage());
	    									// The temp file could not be opened even after the
	    									// retry.
	    									status = 13;
	    									return status;
	    								}
									}
								}

								// Example: a length of 2000 gives a 2000-byte buffer, while 0 or
								// an unknown length of -1 falls back to 102400.
								temp_buf_size = Math.min(BUFFER_SIZE, len);
								if (0 == temp_buf_size || -1 == temp_buf_size)
									temp_buf_size = BUFFER_SIZE;
								byte[] buffer = new byte[temp_buf_size];
								completSize = model.getCompleteSize();
								int offset = 0;
								while ((offset = input.read(buffer)) != -1) {
									randomAccess.write(buffer, 0, offset);
									completSize += offset;
									// Saving the size after each chunk lets an interrupted
									// transfer resume from the last written byte; on a resume the
									// count starts at the saved size, or at 0 after a 200 reset.
									dao.update(tmpFilePath, completSize);
								}

								// Reaching end of stream means the temp file is complete, so the
								// resume record is no longer needed.
								dao.delete(model);

								point();
								if (this.mForceUpdate) {
									// A forced update replaces the original target file
									try {
										fileExists = new File(mFilePath);
										fileExists.delete();
									} catch (Exception e) {
									}

								}

								// If the rename fails but the target already has the same length
								// it counts as success; otherwise the target is deleted after 10
								// ms and the rename is tried once more, giving status 12 if it
								// fails again.
								if (!file.renameTo(fileExists)) {
									if (fileExists.exists()&&fileExists.length()==file.length()) {
										LogUtils.debugDownloadMsg("Download task success : "
												+ mUrl);
										status = 0;
										return status;
									}
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (fileExists.exists()) {
										fileExists.delete();
									}

									if (!file.renameTo(fileExists)) {
										Logger.d("FileNotFoundException 文件重命名 错误");
										status = 12;
										return status;
									}
								}
								LogUtils.debugDownloadMsg("Download task success : "
										+ mUrl);
								point();
								status = 0;
							}
						} catch (UnknownHostException e) {
							LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + this.mUrl + ",3");
							e.printStackTrace();
							// Unknown host is one of the codes run() retries against a changed
							// host.
							status = 21;
						} catch (IllegalArgumentException e) {
							LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + this.mUrl + ",3");
							e.printStackTrace();
							status = 3;
						}catch ( SocketException e) {
							LogUtils.debugDownloadMsg("Download fail : SocketException : " + e.getMessage() + ";" + this.mUrl + ",3");
							e.printStackTrace();
							// Socket errors other than timeouts are not retried by run().
							status = 16;
						} catch (ConnectTimeoutException e) {
							LogUtils.debugDownloadMsg("Download fail : ConnectTimeoutException : " + e.getMessage() + ";" + this.mUrl + ",7");
							e.printStackTrace();
							// Must precede the IOException clause, since this is an IOException
							// subtype that run() retries as 7.
							status = 7;
						} catch (SocketTimeoutException e) {
							LogUtils.debugDownloadMsg("Download fail : SocketTimeoutException : " + e.getMessage() + ";"
									+ temp_buf_size + this.mUrl + "," + 8);
							e.printStackTrace();
							status = 8;
						} catch (IOException e) {
							LogUtils.debugDownloadMsg("Download fail : IOException : " + e.getMessage() + e.toString()  + mUrl + ",路径=" + tmpFilePath + "错误号="+ 10);
							e.printStackTrace();
							// Catches I/O failures not matched above, including failures writing
							// the temp file.
							status = 10;
						} catch (Exception e) {
							LogUtils.debugDownloadMsg("Download fail : Exception 未知错误 : " + e.getMessage() + this.mUrl + "," + 6);
							e.printStackTrace();
							status = 6;
						} finally {
							// Closes the file, the stream, the connection and then the database;
							// an IOException while closing is swallowed and ends the remaining
							// closes.
							try {
								if (randomAccess != null)
									randomAccess.close();
								if (input != null)
									input.close();
								if (connection != null)
									connection.disconnect();
								if (dao != null)
									dao.closeDatabase();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}
		return status;
	}

	
	
	/**
	 * Returns null when the URL is malformed or the connection cannot be created; download() then
	 * fails on the first request property and reports status 6.
	 */
	public HttpURLConnection getHttpURLConnerction(String strURL) {
		HttpURLConnection connection = null;
		try {
			URL pageURL = new URL(strURL);
			connection = NetTool.createConnection(pageURL, "GET", 10000);
		} catch (Exception e) {
		}
		return connection;
	}

	/**
	 * Replaces the listener used by run() to report the result.
	 */
	public void setDownloadTaskCallback(DownloadTaskCallback cb) {
		mCallback = cb;
	}
}
