package de.bridarix.ddrbilderquiz;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the "levels" table. devid numbers the rows in insert order and is the level number that
 * the game counts with; its columns follow LevelsDataSource.allColumns.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "levels.db";
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE = "create table levels ("
			+ "devid integer primary key autoincrement, id integer, category text, answer text,"
			+ " hint text, letters text, image1 text, image2 text, image3 text, image4 text,"
			+ " hasAdd integer default 0, addLink text default '', addLogo text default '',"
			+ " addText text default '');";

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists levels");
		onCreate(db);
	}
}
