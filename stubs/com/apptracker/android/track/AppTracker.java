// Stand-in for Leadbolt's AppTracker: keeps the listener, logs the session, serves no ad and calls
// no listener back.
package com.apptracker.android.track;

import android.content.Context;
import android.util.Log;

import com.apptracker.android.listener.AppModuleListener;

public class AppTracker {
	private static AppModuleListener listener;

	public static void setModuleListener(AppModuleListener moduleListener) {
		listener = moduleListener;
	}

	public static void startSession(Context context, String apiKey) {
		Log.i("AppTracker", "session started, listener " + (listener != null));
	}

	public static void loadModule(Context context, String placement) {
		Log.i("AppTracker", "module requested for " + placement);
	}
}
