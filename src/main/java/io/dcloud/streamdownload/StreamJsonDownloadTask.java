/*
 * Downloads one URL to a local file by way of a temporary file and reports the outcome to a
 * callback as integer codes. run checks continueOrDoBackOption, then calls download. If that
 * attempt ends with 7, 8 or 21 and StringConst allows a host change, run rewrites mUrl and
 * downloads once more. download checks storage, network and free space, then copies the response
 * body into mFilePath plus TEMP_SUFFIX, unzipping it when the response is gzip-encoded, and
 * renames the result onto mFilePath. run treats codes 0 and 1 as success and every other code as
 * failure.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;

public class StreamJsonDownloadTask extends FileDownloadTask {

	private final String TAG = "StreamJsonDownloadTask";
	
	public StreamJsonDownloadTask(Context cx, String url, String filePath,
			int priority, String flag, boolean forceUpdate,
			DownloadTaskCallback callback, String appid, boolean needPoint) {
		
		super(cx, url, filePath, priority, flag, forceUpdate,  callback, appid, needPoint);

	}
	
	
	@Override
	public void run() {
		// When continueOrDoBackOption returns false, nothing runs: mStatus keeps its value and no
		// callback fires.
		if (continueOrDoBackOption()) {
			mStatus = DownloadTaskStatus.UNFINISHED_EXECUTING;
			int status = download();
			
			// 7, 8 and 21 come from connect timeout, read timeout and unknown host. The retry
			// result replaces the first one, and mUrl stays rewritten, so callbacks report the
			// changed URL.
			if((status == 7 || status == 8 || status == 21) && StringConst.canChangeHost(mUrl)){//替换地址进行下载
				mUrl = StringConst.changeHost(mUrl);
				status = download();
			}
			// callListManagerCallback runs before the final mStatus is set and before mCallback is
			// told.
			callListManagerCallback();
			// The fourth argument to onDownloadFinish is 1 for success, 3 for status 5 (HTTP 404)
			// and 2 for any other failure. The raw status is passed alongside it.
			if (status == 0 || status == 1) {
				mStatus = DownloadTaskStatus.FINISHED_SUCCESS;
				if (mCallback != null) {
					mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 1, status);
				}
			} else {
				Logger.d(TAG, "receive other error!!!status>>>" + status + ";url=" + mUrl);
				mStatus = DownloadTaskStatus.FINISHED_FAIL;
				if (mCallback != null) {
					if (status == 5) {
						mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 3, status);
					} else {
						mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 2, status);
					}
					
				}
			}
		}
	}

	@Override
	protected int download() {
		LogUtils.debugDownloadMsg("StreamJsonDownloadTask--Download task begin : " + mUrl);
		int result = 0;
		// The order of these checks picks the code: 4 for unusable storage, then 20 for no
		// network, then 9 for too little space.
		if (StorageUtils.isSDCardPresent() && StorageUtils.isSdCardWrittenable()) {
			if (NetworkUtils.isNetworkAvailable(mContext)) {
				if (StorageUtils.checkAvailableStorage()) {
					String filePathTmp = mFilePath + TEMP_SUFFIX;
					File file = null, fileTemp = null;
					InputStream is = null;
					OutputStream os = null;
					HttpURLConnection urlc = null;
					try {
						urlc = getHttpURLConnerction(mUrl);
						urlc.setRequestProperty("Connection", "Keep-Alive");
						int statusCode = urlc.getResponseCode();
						// Both 206 and 200 responses are written out the same way.
						if (statusCode == HttpURLConnection.HTTP_PARTIAL || statusCode == HttpURLConnection.HTTP_OK) {
							is = urlc.getInputStream();
							long len = urlc.getContentLength();
							String encoding = urlc.getContentEncoding();
							if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
								is = new GZIPInputStream(new BufferedInputStream(is));
							}
							file = new File(mFilePath);
							if (file.exists()) {
								// For example, an existing 2048-byte file with a Content-Length of
								// 2048 returns 1 without reading the body. If the lengths differ,
								// or the length is unknown (-1), the old file is deleted and the
								// body is downloaded again.
								if(file.length() == len){
									// 已有同样大小的文件，直接使用
									result = 1;
									return result;
								}else{
									file.delete();//不一样，删除
								}
							}
							try {
								fileTemp = new File(filePathTmp);
								// Any temp file left from an earlier attempt is removed, so
								// writing starts from an empty file.
								if (fileTemp.exists()) {
									fileTemp.delete();// corrupt file(s), start
														// download from
														// 0
								}
								if (!fileTemp.getParentFile().exists()) {
									try {
										// The return value is ignored and errors are swallowed.
										// mkdirs below still creates the parent directory.
										if( !BaseInfo.isForQihooHelper(mContext)){
											// 创建某应用私有目录 /sdcard/android/data/应用的包名/cache
											mContext.getExternalCacheDir();
										}
									} catch(Exception e) {
									}
									fileTemp.getParentFile().mkdirs();
								}
								
								// If createNewFile returns false, the code waits 5 ms and opens
								// the stream anyway.
								if (fileTemp.createNewFile()) {
									os = new FileOutputStream(fileTemp);
								}else {
									Logger.d("createNewFile false wait 5ms ");
									fileTemp.createNewFile();
									try {
										Thread.sleep(5);
									} catch (InterruptedException e) {
									}
									 os = new FileOutputStream(fileTemp);
								}
							} catch (FileNotFoundException e) {
								// A FileNotFoundException from opening the stream gets one more
								// try after 5 ms. A second failure returns 13.
								try {
									// 创建失败时重试一次
									Logger.d("FileNotFoundException createNewFile false wait 5ms ");
									fileTemp.createNewFile();
									try {
										Thread.sleep(5);
									} catch (InterruptedException e2) {
									}
									os = new FileOutputStream(fileTemp);
								} catch (FileNotFoundException e2) {
									Logger.d("FileNotFoundException 文件创建失败"+e2.getMessage());
									result = 13;
									return result;
								}
							}
							 // The body is copied in 4096-byte chunks until read returns -1. It is
							 // flushed before the rename, while the stream is still open, because
							 // it is only closed in finally.
							 byte[] buff = new byte[4096];
							 int readed;
							 while ((readed = is.read(buff)) != -1) {
							 os.write(buff, 0, readed);
							 }
							 os.flush();
							boolean isSuccess = fileTemp.renameTo(file);
							if (!isSuccess) {
								// A failed rename still counts as success (0) when the target
								// already exists with the temp file's length.
								if (file.exists() && file.length() == fileTemp.length()) {
									// 已经下载完成了
									result = 0;
									LogUtils.debugDownloadMsg("Download task success : " + mUrl);
									return result;
								} else {
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Otherwise the code waits 10 ms, deletes the target and
									// renames once more. A second failure returns 12.
									if(file.exists()){
										file.delete(); //重命名失败，如果已经存在删除后进行重试
									}
									isSuccess = fileTemp.renameTo(file);
									if(!isSuccess){
										Logger.d("FileNotFoundException 文件重命名 错误");
										result = 12;
										return result;
									}
								}
								
							}
							// 已经下载完成了
							result = 0;
							LogUtils.debugDownloadMsg("Download task success : " + mUrl);
						} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
							Log.e(TAG, "getStatusCode：" + statusCode);
							LogUtils.debugDownloadMsg("FileDownloadTask#download : StatusCode is not 200, return error " + mUrl);
							result = 5;
						} else {
							Log.e(TAG, "getStatusCode：" + statusCode);
							LogUtils.debugDownloadMsg("FileDownloadTask#download : StatusCode is not 200, return error " + mUrl);
							result = 2;
						}
					} catch (UnknownHostException e) {
						LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + mUrl + "," + 3);
						e.printStackTrace();
						result = 21;
					}catch (IllegalArgumentException e) {
						LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + mUrl + "," + 3);
						e.printStackTrace();
						result = 3;
					} catch (SocketException e) {
						LogUtils.debugDownloadMsg("Download fail : SocketException : " + e.getMessage() + ";" + mUrl + "," + 3);
						e.printStackTrace();
						result = 16;
					}  catch (ConnectTimeoutException e) {
						LogUtils.debugDownloadMsg("Download fail : ConnectTimeoutException : "
										+ e.getMessage() + ";" + mUrl + "," + 7);
						e.printStackTrace();
						result = 7;
					} catch (SocketTimeoutException e) {
						LogUtils.debugDownloadMsg("Download fail : SocketTimeoutException : " + e.getMessage() + ";" + mUrl + "," + 8);
						e.printStackTrace();
						result = 8;
					} catch (IOException e) {
						LogUtils.debugDownloadMsg("Download fail : IOException : " + e.getMessage() + e.toString() + mUrl + ",路径="+filePathTmp+"错误号="+10);
						e.printStackTrace();
						result = 10;
					} catch (Exception e) {
						LogUtils.debugDownloadMsg("Download fail : Exception 未知错误 : " + e.getMessage() + mUrl + "," + 6);
						e.printStackTrace();
						result = 6;
					} finally {
						// This finally also runs after the early returns of 1, 0, 12 and 13, so
						// the streams and the connection are released on those paths too.
						try {
							if (is != null)
								is.close();
							if (os != null)
								os.close();
							if (urlc != null)
								urlc.disconnect();
						} catch (IOException e) {
						}
					}
				} else {
					// A failed free-space check gives 9, one of the two failures decided before
					// any connection is opened.
					result = 9;
					LogUtils.debugDownloadMsg("StreamJsonDownloadTask--ERROR --- SD卡内存空间不足10M" + mUrl);
				}
			} else {
				result = 20;
				LogUtils.debugDownloadMsg("StreamJsonDownloadTask--network error."+ mUrl);
			}
		} else {
			result = 4;
			LogUtils.debugDownloadMsg("StreamJsonDownloadTask--sdcard error.");
		}
		return result;
	}

	
	
}
