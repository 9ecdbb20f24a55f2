package com.elvatix.qexpress.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu items of one row of a SwipeMenuListView, filled by its SwipeMenuCreator.
 */
public class SwipeMenu {

	private Context context;
	private List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context) {
		this.context = context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return items;
	}
}
