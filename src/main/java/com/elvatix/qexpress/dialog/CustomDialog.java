/*
 * Builds a dialog from a layout resource and sets its window to the given width and height, in
 * pixels or a LayoutParams constant, centered on screen.
 */
package com.elvatix.qexpress.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/** A dialog of the given layout, width and height. */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int width, int height, int layout, int style) {
		super(context, style);
		setContentView(layout);
		Window window = getWindow();
		// The attributes are changed and then set back, so the window applies the new size and
		// gravity.
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = height;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}
}
