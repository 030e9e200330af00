/*
 * Shows an incoming push as a non-cancelable dialog, even over the lock screen, using the title,
 * content, link, image, login flag and type passed as Intent extras. The image layout is used when
 * an image link is present, else the text-only layout, and both offer the same two buttons.
 * Confirming reports a view code, releases the push CPU lock and reopens NetmarbleAppActivity with
 * the push data as JSON. Closing reports a close code and releases the lock. Both buttons finish
 * the activity, and a timer also releases the lock once the screen-off timeout passes.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnomex.imagedownloader.ImageDownloader;
import com.ralnomex.preference.PreferenceSaver;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupActivity extends Activity {

	private String title;
	private String content;
	private String link;
	private int type;
	private String imageLink;
	private String login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags let the popup wake the screen and appear while the device is locked.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Extras must be present; type reads 0 when it is absent.
		Bundle bundle = getIntent().getExtras();
		title = bundle.getString("title");
		content = bundle.getString("content");
		link = bundle.getString("link");
		imageLink = bundle.getString("imageLink");
		login = bundle.getString("login");
		type = bundle.getInt("type");

		final Dialog dialog = new Dialog(this);
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(0x0000FF00));
		// Back and outside taps cannot dismiss it, so one of the two buttons must be used, and
		// each finishes the activity.
		dialog.setCancelable(false);

		// An empty string is treated like null and selects the text-only layout.
		if (imageLink != null && imageLink.length() != 0) {
			dialog.setContentView(R.layout.dialoglayout_image_push);

			TextView titleTextView = (TextView) dialog
					.findViewById(R.id.dialog_title);
			titleTextView.setText(title);

			TextView message = (TextView) dialog
					.findViewById(R.id.dialog_message);
			message.setText(content);

			ImageView imageView = (ImageView) dialog
					.findViewById(R.id.dialog_image);
			ImageDownloader.download(imageLink, 0, imageView, null);

			Button PositiveButton = (Button) dialog
					.findViewById(R.id.dialog_positivebutton);
			PositiveButton.setText(getApplicationContext().getResources()
					.getString(R.string.dialog_push_ok));
			PositiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PreferenceSaver.get().sendRDCode(PreferenceSaver.kPushPopupViewRDCode);
					PushWakeLock.releaseCpuLock();

					Intent popupIntent = new Intent(PopupActivity.this,
							NetmarbleAppActivity.class);

					JSONObject obj = new JSONObject();

					try {
						obj.put("alert", title);
						// login must be non-null; "Y" becomes "true" and any other value "false".
						obj.put("login", login.equals("Y") ? "true" : "false");
						obj.put("title", title);
						obj.put("url", link);
						obj.put("type", type);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					String data = obj.toString();

					// The JSON text itself, e.g.
					// {"alert":"Hi","login":"true","title":"Hi","url":"...","type":1}, travels as
					// the data URI, with host extra "push". CLEAR_TOP reuses an existing
					// NetmarbleAppActivity and removes any activities above it.
					popupIntent.setData(Uri.parse(data));
					popupIntent.putExtra("host", "push");
					popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(popupIntent);

					dialog.dismiss();

					finish();
				}
			});

			Button NegativeButton = (Button) dialog
					.findViewById(R.id.dialog_negativebutton);
			NegativeButton.setText(getApplicationContext().getResources()
					.getString(R.string.dialog_push_close));
			NegativeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PreferenceSaver.get().sendRDCode(PreferenceSaver.kPushPopupCloseRDCode);
					PushWakeLock.releaseCpuLock();
					dialog.dismiss();

					finish();
				}
			});
		} else {
			dialog.setContentView(R.layout.dialoglayout_push);

			TextView titleTextView = (TextView) dialog
					.findViewById(R.id.dialog_title);
			titleTextView.setText(title);
			
			TextView message = (TextView) dialog
					.findViewById(R.id.dialog_message);
			message.setText(content);

			Button PositiveButton = (Button) dialog
					.findViewById(R.id.dialog_positivebutton);
			PositiveButton.setText(getApplicationContext().getResources()
					.getString(R.string.dialog_push_ok));
			PositiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PreferenceSaver.get().sendRDCode(PreferenceSaver.kPushPopupViewRDCode);
					PushWakeLock.releaseCpuLock();

					Intent popupIntent = new Intent(PopupActivity.this,
							NetmarbleAppActivity.class);

					JSONObject obj = new JSONObject();

					try {
						obj.put("alert", title);
						// Same payload as the image branch, so both layouts reopen the app
						// identically.
						obj.put("login", login.equals("Y") ? "true" : "false");
						obj.put("title", title);
						obj.put("url", link);
						obj.put("type", type);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					String data = obj.toString();

					popupIntent.setData(Uri.parse(data));
					popupIntent.putExtra("host", "push");
					popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(popupIntent);

					dialog.dismiss();

					finish();
				}
			});

			Button NegativeButton = (Button) dialog
					.findViewById(R.id.dialog_negativebutton);
			NegativeButton.setText(getApplicationContext().getResources()
					.getString(R.string.dialog_push_close));
			NegativeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PreferenceSaver.get().sendRDCode(PreferenceSaver.kPushPopupCloseRDCode);
					PushWakeLock.releaseCpuLock();
					dialog.dismiss();

					finish();
				}
			});
		}

		dialog.show();

		// 화면이 꺼지는 시간 갖고 와서, 그때 까지 cpu lock함.
		int defTimeOut = Settings.System.getInt(
				getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, 5000);

		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				PushWakeLock.releaseCpuLock();
				// Cancelling the Timer after its single run ends its background thread.
				timer.cancel();
			}
		};

		timer.schedule(task, defTimeOut);
	}
}
