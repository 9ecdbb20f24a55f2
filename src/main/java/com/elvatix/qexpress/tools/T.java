/*
 * Toast helpers: a plain short text toast, and a custom centered toast built in code with an icon
 * above white text on a dark box. The int overload resolves a string resource and then delegates
 * to the String form.
 */
package com.elvatix.qexpress.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class T {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** A toast with an icon above the message. */
	public static void showTips(int icon, String msg, Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(0xCC000000);
		layout.setPadding(30, 20, 30, 20);
		ImageView image = new ImageView(context);
		image.setImageResource(icon);
		TextView text = new TextView(context);
		text.setTextColor(0xFFFFFFFF);
		text.setText(msg);
		layout.addView(image);
		layout.addView(text);
		// A new Toast with setView replaces the platform's default look; it is centered with zero
		// offsets and shown for the short duration.
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showTips(int icon, int msg, Context context) {
		// msg is a string resource id, turned into text through the context before delegating.
		showTips(icon, context.getString(msg), context);
	}
}
