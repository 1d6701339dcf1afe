// Stand-in for Leadbolt's AppModuleListener: the callbacks an ad module reports to.
package com.apptracker.android.listener;

public interface AppModuleListener {
	void onModuleLoaded(String placement);

	void onMediaFinished(boolean value);

	void onModuleCached(String placement);

	void onModuleClicked(String placement);

	void onModuleClosed(String placement);

	void onModuleFailed(String placement, String code, boolean cached);
}
