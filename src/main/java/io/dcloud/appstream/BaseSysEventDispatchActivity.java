/*
 * Base launcher activity that passes each new intent to an overridable hook, so subclasses handle
 * re-delivered intents without overriding onNewIntent themselves.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;

/**
 * 启动界面的基类：子类通过that访问自身，新的Intent交给onNewIntentImpl处理
 */
public class BaseSysEventDispatchActivity extends Activity {
	public Activity that = this;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The hook runs after super, so getIntent-related framework handling is done before the
		// subclass sees the intent.
		onNewIntentImpl(intent);
	}

	public void onNewIntentImpl(Intent intent) {
	}
}
