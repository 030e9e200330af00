/*
 * Launches the app once as the system launcher would, with ACTION_MAIN on freshly reset state, and
 * reports what is on screen instead of asserting anything. The decor view is drawn into an
 * ARGB_8888 bitmap under native graphics mode and written as a PNG. The title, the loaded page and
 * every visible non-empty text are then printed, followed by those of each dialog still showing.
 */
package com.ralnomex.netmarbleapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): starts the stub servers, then the launcher as Android would,
 * runs its looper past the splash, saves the screen to target/start-screen.png and prints the
 * texts that are shown.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		App.fresh();
		NetmarbleAppActivity activity = App.launch(new Intent(Intent.ACTION_MAIN)).get();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw, so this relies on the launch having laid out the window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored; the target directory must already
			// exist or the stream fails to open.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("== screen saved to " + png.getAbsolutePath());
		System.out.println("== title: " + activity.getTitle());
		System.out.println("== page: " + App.loadedUrl(activity));
		printTexts(screen);
		// getShownDialogs can include dialogs since dismissed, hence the isShowing filter.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog");
				printTexts(dialog.getWindow().getDecorView());
			}
		}
	}

	/**
	 * Depth-first walk that prints texts in child order; a view that is not shown stops the walk
	 * for its whole subtree, since isShown is false for all of its descendants too.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
