package com.elvatix.qexpress.tools;

import android.graphics.Bitmap;

import com.elvatix.qexpress.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/** Saves the bitmap as a JPEG named after name in the app's files and returns the file. */
	public static File saveBitmap(Bitmap bitmap, String name) throws IOException {
		// The same name overwrites the earlier file. JPEG quality is 90 out of 100.
		File file = new File(MyApplication.getInstance().getFilesDir(), name + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
