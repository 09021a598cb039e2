/*
 * Base activity for a separate-process slot: it shows an app as WebAppActivity does and talks to
 * MultiProcessService through Messengers. onCreate registers a broadcast receiver and binds the
 * service; once connected it sends FLAG_REGISTER with its class name and its own reply Messenger,
 * which the service stores. A FLAG 2001 message finishes the activity, a FLAG 3000 broadcast
 * rebinds and so re-registers, and onDestroy undoes both.
 */
package io.dcloud.multiprocess.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import io.dcloud.WebAppActivity;
import io.dcloud.multiprocess.service.MultiProcessService;

/**
 * 多进程位置Activity的基类：像WebAppActivity一样显示应用，向MultiProcessService注册，
 * 收到FLAG 2001时结束，收到FLAG 3000广播时重新注册
 */
public class MultiProcessBaseActivity extends WebAppActivity {
	private Messenger mServer = null;
	private boolean mBound = false;

	/**
	 * Main-looper handler, so finish runs on the UI thread.
	 */
	private final Messenger mClient = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getInt("FLAG") == 2001) {
				finish();
			}
		}
	});

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServer = new Messenger(service);
			// Registration waits for the connection because mServer is null until then.
			register();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServer = null;
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("FLAG", 0) == 3000) {
				unbind();
				bind();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From Android 13 a receiver must state its export mode; RECEIVER_NOT_EXPORTED keeps it
		// from receiving broadcasts sent by other apps.
		IntentFilter filter = new IntentFilter("SERVER_SEND_BROAD_CAST");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
		bind();
	}

	private void bind() {
		// mBound records whether bindService succeeded, so unbind calls unbindService only for a
		// live binding.
		mBound = bindService(new Intent(this, MultiProcessService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbind() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		// Cleared even when not bound, so no stale Messenger is used afterwards.
		mServer = null;
	}

	private void register() {
		Message msg = Message.obtain();
		Bundle data = new Bundle();
		data.putInt("FLAG", MultiProcessService.FLAG_REGISTER);
		// The concrete subclass name is the key under which the service addresses this slot.
		data.putString("className", getClass().getName());
		msg.setData(data);
		// replyTo carries this activity's Messenger so the service can send FLAG messages back.
		msg.replyTo = mClient;
		try {
			mServer.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Receiver and binding are released before super, mirroring their setup in onCreate.
		unregisterReceiver(mReceiver);
		unbind();
		super.onDestroy();
	}
}
