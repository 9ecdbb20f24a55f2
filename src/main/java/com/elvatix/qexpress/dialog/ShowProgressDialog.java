/*
 * Builds its content in code rather than from a layout: a vertical, centered box on dark
 * translucent ground with a platform ProgressBar above the message in white. BaseActivity shows
 * and dismisses it through its handler's messages 0 and 1.
 */
package com.elvatix.qexpress.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinner with a message. */
public class ShowProgressDialog extends Dialog {

	public ShowProgressDialog(Context context, int style, String message) {
		super(context, style);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(40, 30, 40, 30);
		// Alpha 0xCC is 204 of 255, about 80% opaque black.
		layout.setBackgroundColor(0xCC000000);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setTextColor(0xFFFFFFFF);
		text.setText(message);
		layout.addView(text);
		setContentView(layout);
		// A touch outside leaves it open; cancelable is left at the Dialog default.
		setCanceledOnTouchOutside(false);
	}
}
