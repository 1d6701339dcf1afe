// Stand-in for the Presage ad SDK: takes the calls, serves no ad and calls no handler back.
package io.presage;

import android.content.Context;

import io.presage.utils.IADHandler;

public class Presage {
	private static final Presage INSTANCE = new Presage();

	public static Presage getInstance() {
		return INSTANCE;
	}

	public void setContext(Context context) {
	}

	public void start() {
	}

	public void adToServe(String type, IADHandler handler) {
	}
}
