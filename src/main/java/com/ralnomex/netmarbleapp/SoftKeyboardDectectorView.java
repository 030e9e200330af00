/*
 * Turns height changes of a view into keyboard events: a shrink fires the shown listener and a
 * growth fires the hidden one. Each listener is set through its own setter and may be left null,
 * in which case that direction is ignored.
 */
package com.ralnomex.netmarbleapp;

import android.content.Context;
import android.view.View;

/**
 * A full-size view that takes no touches. Its height follows the window, which shrinks while the
 * soft keyboard is up and grows back when it goes away, so its size changes tell the listeners.
 */
public class SoftKeyboardDectectorView extends View {

	public interface OnShownKeyboardListener {
		void onShowSoftKeyboard();
	}

	public interface OnHiddenKeyboardListener {
		void onHiddenSoftKeyboard();
	}

	/**
	 * Either listener may stay null; onSizeChanged checks each one before calling it.
	 */
	private OnShownKeyboardListener mShownListener;
	private OnHiddenKeyboardListener mHiddenListener;

	public SoftKeyboardDectectorView(Context context) {
		super(context);
	}

	public void setOnShownKeyboard(OnShownKeyboardListener listener) {
		mShownListener = listener;
	}

	public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
		mHiddenListener = listener;
	}

	/**
	 * The first layout (old height 0) only sets the size and tells nobody.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldh == 0) {
			return;
		}

		// A change in width alone (h == oldh) fires nothing. For example, 1200 to 700 calls the
		// shown listener, and 700 back to 1200 calls the hidden one.
		if (h < oldh && mShownListener != null) {
			mShownListener.onShowSoftKeyboard();
		} else if (h > oldh && mHiddenListener != null) {
			mHiddenListener.onHiddenSoftKeyboard();
		}
	}
}
