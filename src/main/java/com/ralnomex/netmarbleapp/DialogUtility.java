/*
 * Builds and shows custom non-cancelable dialogs from layout resources, each with a title, a
 * message and one or two buttons wired to listeners the caller supplies. Every method runs the
 * same steps: create the Dialog, drop its title bar, set the layout, make the window background
 * transparent, fill the text views, attach click handlers and show it. requestWindowFeature must
 * run before setContentView, and findViewById only finds the views once the layout is set. Click
 * handlers pass the dialog and a which value of 0, so callers tell the buttons apart by which
 * listener runs, not by which.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogUtility {

	public static void showAlertDialog(final Activity activity, String title,
			String content, String positive, String negative,
			final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialoglayout_alert);
		// A ColorDrawable of 0 has zero alpha, so the window behind the custom layout is
		// transparent and only the layout's own drawing shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// The back key and outside touches do not close it, so the buttons are the only way out.
		dialog.setCancelable(false);
		
		TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title);
	    titleTextView.setText(title);

	    TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
	    message.setText(content);

	    Button PositiveButton = (Button) dialog.findViewById(R.id.dialog_positivebutton);	    
	    PositiveButton.setText(positive);
	    PositiveButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	    		// The listener runs before cancel, so it still sees the dialog open. It must be
	    		// non-null because it is called without a check.
	    		positiveListener.onClick(dialog, 0);
	    		dialog.cancel();
	        } 
	    });
	    
	    Button NegativeButton = (Button) dialog.findViewById(R.id.dialog_negativebutton);	    
	    NegativeButton.setText(negative);
	    NegativeButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	    		negativeListener.onClick(dialog, 0);
	    		dialog.cancel();
	        } 
	    });
	    
	    dialog.show();
	}
	
	public static void showOneButtonAlertDialog(final Activity activity, String title,
			String content, final DialogInterface.OnClickListener positiveListener) {
        
        // The button label comes from a string resource, so callers pass no button text.
        final String positive = activity.getApplicationContext().getString(R.string.dialog_ok);
        		
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The one-button layout is used, so only the positive button is looked up.
		dialog.setContentView(R.layout.dialoglayout_onebutton);
		// The alpha byte of this colour is zero, so the background is as transparent as with 0.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));
		dialog.setCancelable(false);
		
		TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title);
	    titleTextView.setText(title);

	    TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
	    message.setText(content);

	    Button PositiveButton = (Button) dialog.findViewById(R.id.dialog_positivebutton);	    
	    PositiveButton.setText(positive);
	    PositiveButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	    		positiveListener.onClick(dialog, 0);
	    		dialog.cancel();
	        } 
	    });
	    
	    dialog.show();
	}
	
	public static void showUpdateAlertDialog(final Activity activity, String title,
			String content, final DialogInterface.OnClickListener positiveListener) {
        
        final String positive = activity.getApplicationContext().getString(R.string.dialog_update);
        		
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialoglayout_onebutton);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));
		dialog.setCancelable(false);
		
		TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title);
	    titleTextView.setText(title);

	    TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
	    message.setText(content);

	    Button PositiveButton = (Button) dialog.findViewById(R.id.dialog_positivebutton);	    
	    PositiveButton.setText(positive);
	    PositiveButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	    		// Unlike the other methods, this handler does not cancel the dialog. Since the
	    		// dialog is also not cancelable, it stays on screen after the tap until the
	    		// listener or other code dismisses it.
	    		positiveListener.onClick(dialog, 0);
	        } 
	    });
	    
	    dialog.show();
	}
	
	public static void showImagePushPopup(final Activity activity, String url, String title,
			String content, String positive, String negative, 
			final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		final Dialog dialog = new Dialog(activity);
		// Kept per popup, so that exactly one of its listeners fires whatever other popups do.
		final boolean[] isSendListener = {false};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialoglayout_alert);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCancelable(false);
		
		TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title);
	    titleTextView.setText(title);

	    TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
	    message.setText(content);

	    Button PositiveButton = (Button) dialog.findViewById(R.id.dialog_positivebutton);	    
	    PositiveButton.setText(positive);
	    PositiveButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	    		// The flag is set before the listener and cancel run. The dismiss callback that
	    		// cancel triggers then sees true and does nothing, so the negative listener is not
	    		// called a second time.
	    		if(isSendListener[0] == false) {
	    			isSendListener[0] = true;
	    			positiveListener.onClick(dialog, 0);
	    			dialog.cancel();
	    		}
	        } 
	    });
	    
	    Button NegativeButton = (Button) dialog.findViewById(R.id.dialog_negativebutton);	    
	    NegativeButton.setText(negative);
	    NegativeButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	    		if(isSendListener[0] == false) {
	    			isSendListener[0] = true;
	    			negativeListener.onClick(dialog, 0);
	    			dialog.cancel();
	    		}
	        } 
	    });
	    
	    // Covers dismissals that did not come from a button, such as a dismiss call from
	    // elsewhere, and treats them as a negative answer. Its parameter shadows the outer dialog,
	    // so cancel here acts on the interface passed in.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        @Override
	        public void onDismiss(DialogInterface dialog) {
	    		if(isSendListener[0] == false) {
	    			isSendListener[0] = true;
	    			negativeListener.onClick(dialog, 0);
	    			dialog.cancel();
	    		}
	        }
	    });
	    
	    dialog.show();
	}
}
