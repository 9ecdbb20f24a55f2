/*
 * Keeps static registries of Android activities in three groups (general, image/project-identifier
 * screens, personal-center screens) so each group can be closed at once. Each add method creates
 * its list on first use and appends; each finish method calls finish() on every non-null entry,
 * then empties the list. A finish call before that group's first add meets a null list; the
 * exception is caught and printed and nothing closes. AppExit closes only the general group.
 */
package com.elvatix.qexpress.application;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ApplicationManager {
	//存放活动的Activity
	public static Stack<Activity> activities;
	//存放activity头像和项目标识
	public static List<Activity> imgsActivity = null;
	//个人中心activity
	public static List<Activity> personActivity;

	/**
	 * 添加个人界面通知activity
	 * 
	 * @param activity
	 */
	public static void addPersonActivity(Activity activity) {
		if (personActivity == null) {
			personActivity = new ArrayList<Activity>();
		}
		personActivity.add(activity);
	}

	/**
	 * 关闭个人界面通知activity
	 */
	public static void exitPersonActivity() {
		try {
			int count = personActivity.size();
			for (int i = 0; i < count; i++) {
				if (personActivity.get(i) != null) {
					personActivity.get(i).finish();
				}
			}
			personActivity.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加活动的Activity
	 * 
	 * @param activity
	 */
	public static void addActivity(Activity activity) {
		if (activities == null) {
			activities = new Stack<Activity>();
		}
		// Duplicates are kept, so an activity added twice gets finish() twice.
		activities.add(activity);
	}

	/**
	 * 添加图片合项目标识界面的activity
	 * 
	 * @param activity
	 */
	public static void addImgActivity(Activity activity) {
		if (imgsActivity == null) {
			imgsActivity = new ArrayList<Activity>();
		}
		imgsActivity.add(activity);
	}

	/**
	 * 结束图片和项目标识界面的activuty
	 */
	public static void finshImgActivity() {
		try {
			int count = imgsActivity.size();
			for (int i = 0; i < count; i++) {
				if (imgsActivity.get(i) != null) {
					imgsActivity.get(i).finish();
				}
			}
			imgsActivity.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭所有的活动的Activity
	 */
	public static void finshAllActivity() {
		try {
			int count = activities.size();
			for (int i = 0; i < count; i++) {
				if (activities.get(i) != null) {
					activities.get(i).finish();
				}
			}
			// Clearing after the loop, not inside it, keeps the indexes used by get(i) valid for
			// the whole pass.
			activities.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 结束应用程序的调用
	 */
	public static void AppExit() {
		try {
			finshAllActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
