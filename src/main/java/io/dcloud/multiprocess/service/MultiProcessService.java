/*
 * Service holding the registry of slot activities: each bound MultiProcessBaseActivity sends a
 * FLAG_REGISTER message whose replyTo Messenger is stored under its class name. sendMessage2Client
 * later looks up a class's Messenger and forwards a Bundle, and onCreate hands this service to
 * AppActivityMgr so the manager can reach these methods.
 */
package io.dcloud.multiprocess.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import io.dcloud.multiprocess.AppActivityMgr;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 主进程中的服务：保存每个位置Activity注册的Messenger，并向其发送消息
 */
public class MultiProcessService extends Service {
	/** 位置Activity注册自己的Messenger，data中className为其类名 */
	public static final int FLAG_REGISTER = 1000;

	/**
	 * Concurrent map because the main-thread handler writes while sendMessage2Client may read from
	 * other threads; a later registration of the same class replaces the earlier Messenger.
	 */
	private final ConcurrentHashMap<String, Messenger> mClients = new ConcurrentHashMap<String, Messenger>();

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// Messages without data, with another flag, or without replyTo are ignored.
			if (data != null && data.getInt("FLAG") == FLAG_REGISTER && msg.replyTo != null) {
				mClients.put(data.getString("className"), msg.replyTo);
			}
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		AppActivityMgr.getInstance(this).setMessengerService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	/**
	 * 发送成功返回1，该类没有注册返回0，发送失败返回-1
	 */
	public int sendMessage2Client(Class clazz, Bundle data) {
		Messenger client = mClients.get(clazz.getName());
		if (client == null) {
			return 0;
		}
		Message msg = Message.obtain();
		msg.setData(data);
		try {
			client.send(msg);
			return 1;
		} catch (RemoteException e) {
			// A failed send drops the entry, so later calls for that class return 0.
			mClients.remove(clazz.getName());
			return -1;
		}
	}

	public void remove4RunningAppBinders(Class clazz) {
		mClients.remove(clazz.getName());
	}
}
