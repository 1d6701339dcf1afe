// Stand-in for Presage's IADHandler: the callbacks of an ad request.
package io.presage.utils;

public interface IADHandler {
	void onAdFound();

	void onAdNotFound();

	void onAdClosed();
}
