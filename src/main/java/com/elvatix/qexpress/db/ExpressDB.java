/*
 * Opens the SQLite file expes.db at version 1; on first creation it makes table expes_tab with an
 * auto-increment _id, an integer exs_id and a text exs_name. onUpgrade is empty, so a higher
 * version changes nothing in the schema, and deleteDataBase removes the whole file.
 */
package com.elvatix.qexpress.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExpressDB extends SQLiteOpenHelper {
	/****
	 * 数据名称
	 */
	public static final String DATABASE_NAME = "expes.db";
	/***
	 * 版本号
	 */
	private static final int DATABASE_VERSION = 1;
	/****
	 * 创建expes_tab表
	 * *
	 * */
	private final static String NAME_TABLE_CREATE = "create table "
			+ "expes_tab"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,exs_id INTEGER,"
			+ "exs_name TEXT);";

	public ExpressDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NAME_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void deleteDataBase(Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}
}
