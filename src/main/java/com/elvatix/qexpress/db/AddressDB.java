/*
 * Opens the SQLite file ars.db at schema version 1 and, when the file is first created, makes
 * table ars_tab with an auto-increment _id, an ars_id column and an ars_name text column.
 * onUpgrade does nothing, so raising the version leaves the schema unchanged. deleteDataBase
 * removes the whole file through the given context.
 */
package com.elvatix.qexpress.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AddressDB extends SQLiteOpenHelper {
	/****
	 * 数据名称
	 */
	public static final String DATABASE_NAME = "ars.db";
	/***
	 * 版本号
	 */
	private static final int DATABASE_VERSION = 1;
	/****
	 * 创建ars_tab表
	 * *
	 * */
	private final static String NAME_TABLE_CREATE = "create table " + "ars_tab"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,ars_id long,"
			+ "ars_name TEXT);";

	public AddressDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NAME_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/****
	 * 
	 * 删除数据库
	 * 
	 * */
	public void deleteDataBase(Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}
}
