/*
 * Loads a bitmap from a URL on a new background thread, then hands it to the main looper to set on
 * an ImageView and, if the caller passed a Handler, to signal it. The worker thread runs fetch,
 * and only a non-null bitmap is posted. The view is therefore touched only on the main thread,
 * after the decode has finished.
 */
package com.ralnomex.imagedownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image over HTTP off the main thread and shows it in an ImageView on the main thread.
 */
public class ImageDownloader {

	/**
	 * requestType is the caller's kind of request (0 from the push popups, 1 from the board image
	 * slots); both are fetched and shown the same way. When a handler is given, it gets an empty
	 * message after the image is shown. A failed fetch leaves the view as it was and sends nothing.
	 */
	public static void download(final String url, int requestType, final ImageView imageView,
			final Handler handler) {
		// Bound to the main looper whatever thread calls download, so the posted Runnable always
		// runs on the UI thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread, because Android throws NetworkOnMainThreadException
				// for network reads on the main thread.
				final Bitmap bitmap = fetch(url);
				if (bitmap == null) {
					return;
				}

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
						if (handler != null) {
							// Sent only after setImageBitmap, so a receiver that reacts to message
							// 0 sees the new image already set.
							handler.sendEmptyMessage(0);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Returns null on any IOException, including a malformed URL, and also when BitmapFactory
	 * cannot decode the bytes. The stream is closed in finally on both the success and the failure
	 * path.
	 */
	private static Bitmap fetch(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openConnection().getInputStream();
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
