package com.bramerel.stickers.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Helpers of the editor: the sticker list, a blocking question and the store page. Made in a
 * field initialiser, so the constructor only keeps the activity.
 */
public class mTools {

	private final Activity activity;
	private boolean answer;

	public mTools(Activity activity) {
		this.activity = activity;
	}

	public Document getXMLDocument(InputStream stream) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		} finally {
			stream.close();
		}
	}

	/**
	 * Shows a yes/no dialog and returns only once it is answered: a nested loop runs the main
	 * looper until the answer's message breaks it.
	 */
	public boolean getYesNoWithExecutionStop(String title, String message) {
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				throw new RuntimeException();
			}
		};
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				answer = which == DialogInterface.BUTTON_POSITIVE;
				handler.sendEmptyMessage(0);
			}
		};
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_yes, listener)
				.setNegativeButton(R.string.dialog_no, listener).show();
		try {
			Looper.loop();
		} catch (RuntimeException e) {
		}
		return answer;
	}

	public void openRateApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketURI()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/** This app's store page: market: when the store app is installed, else https. */
	public String getMarketURI() {
		String packageName = activity.getPackageName();
		try {
			activity.getPackageManager().getPackageInfo("com.android.vending", 0);
			return "market://details?id=" + packageName;
		} catch (Exception e) {
			return "https://play.google.com/store/apps/details?id=" + packageName;
		}
	}
}
