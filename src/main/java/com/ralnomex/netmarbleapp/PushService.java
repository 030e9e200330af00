/*
 * Shows a push message as a floating dialog window over other apps. onCreate fetches the window
 * manager and inflater once. Each onStartCommand reads title and content from the intent, removes
 * any dialog still attached, inflates one of two layouts depending on whether an image link is
 * present, wires the buttons and adds the view. Either button hides the dialog and stops the
 * service, after which onDestroy detaches it; the OK button also opens LoginActivity first.
 */
package com.ralnomex.netmarbleapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnomex.imagedownloader.ImageDownloader;

public class PushService extends Service {

	Intent intent;
	/**
	 * These widget references are rebound on every start to the layout just inflated, so they
	 * always point into the latest dialog.
	 */
	TextView titleTextView;
	TextView contentTextView;
	ImageView imageView;
	Button positiveButton;
	Button negativeButton;
	WindowManager windowManager;
	LayoutInflater inflater;
	/**
	 * Root of the latest dialog; callers test its parent before removeView because removing a view
	 * that was never attached, for example after addView failed, throws.
	 */
	LinearLayout linearLayout;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service is driven only through start requests.
		return null;
	}

	@Override
	public void onCreate() {
		// Fetched once here and reused by every onStartCommand and by onDestroy.
		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		super.onCreate();
	}

	/**
	 * Removes the layout that onStartCommand inflated most recently, if it was added; each start
	 * removes the one before it.
	 */
	@Override
	public void onDestroy() {
		if (linearLayout != null && linearLayout.getParent() != null) {
			windowManager.removeView(linearLayout);
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings no push to show.
		if (intent == null) {
			return START_NOT_STICKY;
		}
		// The window is added through WindowManager rather than an Activity, so the system alert
		// type needs the system alert window permission; unlike an overlay, it takes touches.
		// FLAG_NOT_FOCUSABLE keeps key focus with the app underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams
		         (WindowManager.LayoutParams.WRAP_CONTENT, 
		          WindowManager.LayoutParams.WRAP_CONTENT, 
		          WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
		          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		         PixelFormat.TRANSLUCENT);
        
        // A missing extra yields null here and the text view is simply given null.
        String title = intent.getStringExtra("title");
    	String content = intent.getStringExtra("content");
    	// The old dialog must be detached before linearLayout is overwritten below, otherwise it
    	// would stay on screen with no reference left to remove it.
    	if (linearLayout != null && linearLayout.getParent() != null) {
    		windowManager.removeView(linearLayout);
    	}
        
        // The branch depends on the key's presence, not its value, so an imageLink extra holding
        // null still takes the image layout.
        if(intent.hasExtra("imageLink")) {
        	final String imageLink = intent.getStringExtra("imageLink");

			linearLayout = (LinearLayout)inflater.inflate(R.layout.dialoglayout_image_push,null);
			imageView = (ImageView)linearLayout.findViewById(R.id.dialog_image);
			titleTextView = (TextView)linearLayout.findViewById(R.id.dialog_title);
			contentTextView = (TextView)linearLayout.findViewById(R.id.dialog_message);
			positiveButton = (Button)linearLayout.findViewById(R.id.dialog_positivebutton);
			negativeButton = (Button)linearLayout.findViewById(R.id.dialog_negativebutton);

			// The link and the image view are handed to ImageDownloader, which fills the view from
			// that link.
			ImageDownloader.download(imageLink, 0, imageView, null);
			
			String pushSendText = getString(R.string.dialog_push_ok);
			String closeButtonText = getString(R.string.dialog_push_close);
			
			titleTextView.setText(title);
			contentTextView.setText(content);
			positiveButton.setText(pushSendText);
			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// FLAG_ACTIVITY_NEW_TASK is required because a service context has no task to
					// start an activity in.
					Intent intent = new Intent(getApplicationContext() , LoginActivity.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(intent);
		        	// The overlay is hidden, and onDestroy removes it once the service stops.
		        	linearLayout.setVisibility(View.GONE);
		        	stopSelf();
				}
			});
			negativeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
		        	// Close only dismisses; nothing is opened.
		        	linearLayout.setVisibility(View.GONE);
		        	stopSelf();
				}
			});
			negativeButton.setText(closeButtonText);
        }else {
        	// Same wiring as the image branch but with the plain layout, and no image is loaded
        	// into dialog_image.
        	linearLayout = (LinearLayout)inflater.inflate(R.layout.dialoglayout_push,null);
			imageView = (ImageView)linearLayout.findViewById(R.id.dialog_image);
			titleTextView = (TextView)linearLayout.findViewById(R.id.dialog_title);
			contentTextView = (TextView)linearLayout.findViewById(R.id.dialog_message);
			positiveButton = (Button)linearLayout.findViewById(R.id.dialog_positivebutton);
			negativeButton = (Button)linearLayout.findViewById(R.id.dialog_negativebutton);
			
			String pushSendText = getString(R.string.dialog_push_ok);
			String closeButtonText = getString(R.string.dialog_push_close);
			
			titleTextView.setText(title);
			contentTextView.setText(content);
			positiveButton.setText(pushSendText);
			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext() , LoginActivity.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(intent);
		        	linearLayout.setVisibility(View.GONE);
		        	stopSelf();
				}
			});
			negativeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
		        	linearLayout.setVisibility(View.GONE);
		        	stopSelf();
				}
			});
			negativeButton.setText(closeButtonText);
        }
        
        try {
			windowManager.addView(linearLayout, params);
		} catch (Exception e) {
			// Not added (for example without the overlay permission), so there is nothing to show.
			e.printStackTrace();
			stopSelf();
		}
		// The default result asks the system to restart the service after a kill, which is why a
		// null intent is handled at the top.
		return super.onStartCommand(intent, flags, startId);
	}

}
