/*
 * Runs a small HTTP-style server on a loopback port inside an Android service, so local clients
 * can read app information or launch a stream app. onCreate starts one background thread. The
 * thread picks the first free port of three and handles one connection at a time: it reads a
 * single chunk, takes the URI from the request line and splits it on "&". The first segment
 * selects the "start", "info" or "close" action, and each reply is a minimal HTTP 200 response
 * with a JSON body. The listener thread, close() and onDestroy() share the listening flag and the
 * server socket.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.multiprocess.AppActivityMgr;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaemonService extends Service {
	private static final String TAG = DaemonService.class.getSimpleName();

	private static final String GETINFO = "info";
	private static final String APPS = "apps";
	private static final String STARTSTREAMAPP = "start";
	private static final String UTF_8 = "utf-8";
	private static final String APPID = "appid=";
	private static final String NAME = "name=";
	private static final String EXTRAS = "extras=";
	private static final String ACTION = "action=";
	private static final String CLOSE = "close";
	private static final String HOST = "localhost";
	/**
	 * Each header line ends with CRLF, and one more bare CRLF marks the end of the header block.
	 */
	private static final byte[] CRLF = { '\r', '\n' };
	private static final byte CR = '\r';
	private static final byte LF = '\n';
	// 可用的监听端口，被占用时依次尝试下一个
	private static final int PROT_1 = 13137;
	private static final int PROT_2 = 13138;
	private static final int PROT_3 = 13139;
	// 返回结果的格式
	private static final String RESULT = "{\"ret\":\"%s\",\"des\":\"%s\"}";

	private ServerSocket serverSocket;
	/**
	 * Starts at the first port; checkPort may move it before the server socket is bound.
	 */
	int mPort = PROT_1;
	/**
	 * Volatile so that the loop condition sees a false value written by close() on the listener
	 * thread or by onDestroy() on the main thread.
	 */
	private volatile boolean mListening = true;

	@Override
	public void onCreate() {
		Log.d(TAG, "DaemonService onCreate ");
		init();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients talk to this service only through the socket.
		return null;
	}

	private void init() {
		mListening = true;
		startListening();
	}

	/**
	 * 返回请求字符串中的uri部分
	 */
	private String parseUri(String requestString) {
		// The URI is the text between the first two spaces, e.g. "GET /?action=info HTTP/1.1"
		// gives "/?action=info"; with fewer than two spaces the result is null.
		int index1 = requestString.indexOf(' ');
		if (index1 != -1) {
			int index2 = requestString.indexOf(' ', index1 + 1);
			if (index2 > index1) {
				return requestString.substring(index1 + 1, index2);
			}
		}
		return null;
	}

	/**
	 * 启动监听并处理sock
	 */
	private void startListening() {
		new Thread() {
			@Override
			public void run() {
				// The port probe opens sockets, so it runs on this thread rather than the main
				// thread, where Android forbids network calls.
				checkPort();
				Socket sock = null;
				while (mListening) {
					try {
						// The server socket is created lazily; the catch block below nulls it, so
						// the next iteration binds again to mPort.
						if (serverSocket == null) {
							// Binds to the loopback name only, with a backlog of 50, so only
							// clients on this device can connect.
							serverSocket = new ServerSocket(mPort, 50,
									InetAddress.getByName(HOST));
						}
						sock = serverSocket.accept();
						StringBuffer request = new StringBuffer(2048);
						int len = 0;
						byte[] chars = new byte[2048];
						try {
							// Only one read of at most 2048 bytes is made, so only the bytes that
							// arrived first are kept; on error len is -1 and nothing is appended.
							len = sock.getInputStream().read(chars);
						} catch (IOException e) {
							e.printStackTrace();
							len = -1;
						}
						for (int i = 0; i < len; i++) {
							// Each byte is cast straight to char, so only ASCII text survives
							// intact.
							request.append((char) chars[i]);
						}
						String data = request.toString();
						// 截取uri
						String param = parseUri(data);
						if (!TextUtils.isEmpty(param)) {
							// Trace: "/?action=start&appid=A&extras=x&__sc=auto" splits into
							// "/?action=start", "appid=A", "extras=x" and "__sc=auto", so the
							// action is "start", the appid is "A" and the extras are
							// "extras=x&__sc=auto".
							String[] paramSplit = param.split("&");
							if (paramSplit != null && paramSplit.length > 0) {
								String actionString = paramSplit[0];
								// 截取动作
								String action = getAction(actionString);
								Log.d(TAG, "DaemonService action= " + action);
								String appId;
								if (STARTSTREAMAPP.equalsIgnoreCase(action)) {// 启动5+streamapp
									appId = "";
									if (paramSplit.length > 1) {
										// 截取其中的appid
										appId = getAppId(paramSplit[1]);
									}
									// 获取 extras
									StringBuffer extras = new StringBuffer();
									if (paramSplit.length > 2) {
										// Segments from index 2 onward are joined again with "&"
										// so that startApp can split them into key/value pairs.
										for (int i = 2; i < paramSplit.length; i++) {
											extras.append(paramSplit[i]);
											if (i != paramSplit.length - 1) {
												extras.append("&");
											}
										}
									}
									if (TextUtils.isEmpty(appId)) {// appid为空，返回错误
										returnFeedBack(
												sock,
												String.format(RESULT, "1",
														"no appid"));
									} else {// appid!=空，返回ok并且启动streamapp
										// The reply is written and the socket closed before the
										// activity is launched.
										returnFeedBack(sock, String.format(
												RESULT, "0", "OK"));
										// 使用appid启动streamapp
										startApp(appId, "", extras.toString());
									}

								} else if (GETINFO.equalsIgnoreCase(action)) {
									String info = getAppsInfo();
									returnFeedBack(sock, info);
								} else if (CLOSE.equalsIgnoreCase(action)) {
									// The reply still goes out on the accepted socket, which stays
									// open after the server socket closes; the loop then ends
									// after this request.
									close(); // 关闭service服务
									returnFeedBack(sock, String.format(RESULT,
											"0", "OK"));
								}
							}
						}
						// An empty URI or an unknown action gets no reply; the socket is only
						// closed.
						sock.close();
					} catch (Exception e) {
						e.printStackTrace();
						// After any failure both the client socket and the server socket are
						// closed, and the next iteration rebinds if listening is still on.
						IOUtil.close(sock);
						if (serverSocket != null) {
							try {
								serverSocket.close();
								serverSocket = null;
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * A port counts as taken when a connect to it succeeds. Example: if the first port answers and
	 * the second does not, mPort becomes the second; if all three answer, it falls back to the
	 * first.
	 */
	private void checkPort() {
		if (isLoclePortUsing(PROT_1)) {
			mPort = PROT_2;
			if (isLoclePortUsing(PROT_2)) {
				mPort = PROT_3;
				if (isLoclePortUsing(PROT_3)) {
					// 所有端口都被占用，仍然使用第一个
					mPort = PROT_1;
				}
			}
		}
	}

	/**
	 * 从请求数据中获取接口类型
	 */
	private String getAction(String actionString) {
		return getParam(actionString, ACTION);
	}

	/**
	 * 从请求数据中获取appid
	 */
	private String getAppId(String actionString) {
		return getParam(actionString, APPID);
	}

	/**
	 * 从请求数据中获取appname
	 */
	private String getAppName(String actionString) {
		return getParam(actionString, NAME);
	}

	/**
	 * 从请求数据中获取extras
	 */
	private String getExtras(String actionString) {
		return getParam(actionString, EXTRAS);
	}

	/**
	 * 从请求数据中获取参数的值
	 */
	private String getParam(String actionString, String param) {
		// Returns the text after the first occurrence of the key anywhere in the segment, so a
		// "/?" prefix is skipped: ("/?action=info", "action=") gives "info". A missing key or
		// empty input gives "".
		if (TextUtils.isEmpty(param)) {
			return "";
		}
		if (TextUtils.isEmpty(actionString)) {
			return "";
		}
		if (actionString.contains(param)) {
			int index = actionString.indexOf(param);
			return actionString.substring(index + param.length());
		} else {
			return "";
		}
	}

	/**
	 * 返回处理后的结果
	 */
	private void returnFeedBack(Socket sock, String result) {
		if (sock != null) {
			try {
				sendPost(sock, result);
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public void sendPost(Socket sock, String data) throws IOException {
		// The body is encoded before the header is written so that Content-Length counts bytes,
		// not characters.
		byte[] bodyByte = data.getBytes(UTF_8);
		addResponseHead(bodyByte.length, sock.getOutputStream());
		sock.getOutputStream().write(bodyByte);
		sock.getOutputStream().flush();
		// Closing the socket's output stream also closes the socket.
		sock.getOutputStream().close();
	}

	private void addResponseHead(long length, OutputStream output)
			throws IOException {
		writeHeader(output, "HTTP/1.1 200 OK");
		writeHeader(output, "Content-Type: application/x-www-form-urlencoded");
		// These headers let script from any origin read the reply.
		writeHeader(output, "Access-Control-Allow-Origin: *");
		writeHeader(output, "Access-Control-Allow-Headers: *");
		writeHeader(output, "Content-Length: " + length);
		output.write(CRLF);
		output.flush();
	}

	void writeHeader(OutputStream o, String msg) throws IOException {
		write(o, msg);
		o.write(CRLF);
	}

	private void write(OutputStream o, String msg) throws IOException {
		// Uses the platform default charset; the header text here is plain ASCII.
		o.write(msg.getBytes());
	}

	/*
	 * 判断本机端口是否被占用
	 */
	public boolean isLoclePortUsing(int port) {
		// Starts as true, so a failed host lookup counts the port as in use.
		boolean flag = true;
		try {
			flag = isPortUsing(HOST, port);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/*
	 * 判断是否可连接到制定ip，制定端口
	 */
	public boolean isPortUsing(String host, int port)
			throws UnknownHostException {
		boolean flag = false;
		InetAddress theAddress = InetAddress.getByName(host);
		try {
			// A successful connect means something is already listening there; a refused connect
			// leaves the flag false.
			Socket socket = new Socket(theAddress, port);
			flag = true;
			socket.close();
		} catch (IOException e) {

		}
		return flag;
	}

	/**
	 * 关闭本地服务器
	 */
	private void close() {
		// Runs on the listener thread, so the loop stops after the current request.
		mListening = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		mListening = false;
		if (serverSocket != null) {
			try {
				// Closing the server socket makes a blocked accept() throw; the loop's catch block
				// runs, then the loop sees the flag is false and the thread ends.
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	/**
	 * 获取app信息
	 */
	public String getAppsInfo() {
		// Result shape:
		// {"ret":0,"ver":..,"pname":..,"vb":..,"active":{"appid":last},"unactive":[{"appid":..},..]}.
		// If a JSON put fails, the fields added so far are still returned.
		JSONObject json = new JSONObject();
		try {
			json.put("ret", 0);
			String appVer = "";
			Context context = getApplicationContext();
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				// On lookup failure "ver" stays "".
				appVer = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			json.put("ver", appVer);
			json.put("pname", context.getPackageName());
			json.put("vb", BaseInfo.sBaseVersion);

			JSONObject active = new JSONObject();
			if (!TextUtils.isEmpty(BaseInfo.sLastRunApp)) {
				active.put("appid", BaseInfo.sLastRunApp);
			}
			json.put("active", active);

			JSONArray array = new JSONArray();
			HashSet<String> runningAppIds = AppActivityMgr.getInstance(getBaseContext())
					.getRunningAppId();
			if (runningAppIds != null) {
				Iterator<String> iterator = runningAppIds.iterator();
				while (iterator.hasNext()) {
					String appid = iterator.next();
					// The last run app appears only under "active", never in the unactive list.
					if (!appid.equals(BaseInfo.sLastRunApp)) {
						JSONObject unactive = new JSONObject();
						unactive.put("appid", appid);
						array.put(unactive);
					}
				}
			}

			json.put("unactive", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * 打开一个StreamApp应用
	 * 
	 * @param appid
	 *            要启动的应用id
	 */
	public void startApp(String appid, String appName, String extras) {
		// An empty appid means nothing is launched.
		if (TextUtils.isEmpty(appid)) {
			return;
		}
		String className = "io.dcloud.appstream.StreamAppMainActivity";
		Intent action = new Intent();

		if (!TextUtils.isEmpty(appName)) {
			action.putExtra("__name__", appName);
		}

		action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// When the BaseInfo helper check passes, the intent targets an activity in another package
		// instead of this app's main activity.
		if (BaseInfo.isForQihooHelper(getApplicationContext())) {
			className = "io.dcloud.appstream.StreamAppListFakeActivity";
			action.setClassName("com.qihoo.appstore", className);
		} else {
			action.setClassName(getApplicationContext().getPackageName(),
					className);
		}
		// Stays "scheme" unless the extras carry a launcher= pair.
		String launchWhere = "scheme";
		if (!TextUtils.isEmpty(extras)){
			String[] extraInfo = extras.split("&");
			for (String each : extraInfo){
				// Split on "=", so only the text before a second "=" is kept as the value, and
				// pairs without a value are skipped. Example: "__am=t" sets __am to true, while
				// "__sc=other" sets nothing.
				String[] kv = each.split("=");
				if (kv.length >= 2) {					
					if (kv[0].equalsIgnoreCase("extras")){
						action.putExtra("__extras__", kv[1]);
					} else if (kv[0].equalsIgnoreCase("__sc")) {
						if (TextUtils.equals("none", kv[1])){
							action.putExtra("__sc", "none");
						} else if (TextUtils.equals("auto", kv[1])){
							action.putExtra("__sc", "auto");
						} else if (TextUtils.equals("force", kv[1])){
							action.putExtra("__sc", "force");
						}
					} else if (kv[0].equalsIgnoreCase("__am")) {
						action.putExtra("__am", TextUtils.equals(kv[1], "t"));
					} else if (kv[0].equalsIgnoreCase("__adurl")) {
						try {
							// The ad URL arrives URL-encoded; once decoded it also sets the flag
							// that opens this web page first.
							String value = URLDecoder.decode(kv[1], "UTF-8");
							action.putExtra("__first_web_url__", value);
							action.putExtra("__start_first_web__", true);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (kv[0].equalsIgnoreCase("launcher")) {
						launchWhere = kv[1];
					}
				}				
			}
		}

		action.putExtra("__launcher__", launchWhere);
		action.putExtra("appid", appid);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context, not from an activity.
		getApplicationContext().startActivity(action);
	}

}
