package com.elvatix.qexpress.application;

import android.app.Application;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds the last location and the screen size for every screen, stores objects in the app's files
 * and sets up the image loader.
 */
public class MyApplication extends Application {
	/**
	 * Set in onCreate, so getInstance returns null before the application has been created.
	 */
	private static MyApplication instance;

	public static double Latitude;
	public static double Longitude;
	public static String Address = "";
	public static boolean isLocation = false;
	public static int screenWidth;
	public static int screenHeight;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Read once at start, in the orientation the device had then.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Runs once per process, before any screen can display an image.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/** Writes the object to the app's files under key. */
	public void saveObject(Serializable object, String key) {
		try {
			// key is used as a file name, and the same key overwrites the earlier object. Failures
			// are only printed.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), key)));
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The object saved under key, or null. */
	public Object readObject(String key) {
		// Missing files and any read failure, such as a class changed incompatibly, both give
		// null.
		File file = new File(getFilesDir(), key);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Shows drawable while loading and when the image is empty or fails. */
	public DisplayImageOptions getOptions(int drawable) {
		return new DisplayImageOptions.Builder().showImageOnLoading(drawable)
				.showImageForEmptyUri(drawable).showImageOnFail(drawable)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}
}
