/*
 * Stores one row of login details (login id, password, unique id, mail address) in a SQLite table
 * managed through SQLiteOpenHelper. The table is created on first open and, on a version change,
 * dropped and recreated, which discards the stored row. writeDB and readDB take the database from
 * the caller, and both address the row with id "0": writeDB overwrites or inserts it, and readDB
 * returns its four values or null.
 */
package jp.co.brisarex.android.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBヘルパクラス。
 *
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String SQL_UPDATE_TABLE = "drop table if exists ";
	private static final String SQL_CREATE_TABLE = "create table if not exists ";
	/**
	 * Only id and login_id declare a type; SQLite accepts the other columns untyped and stores
	 * values as given.
	 */
	private static final String SQL_CREATE_TABLE_COLUMNS = "(id text primary key, login_id text, login_pw, unique_id, mail_addr)";
	private static final String DB_NAME = "applogin.db";
	private static final int DB_VERSION = 1;

	private static final String DB_TABLE = "login_m";

	private static final String KEY_ID = "id";
	private static final String KEY_LOGIN_ID = "login_id";
	private static final String KEY_LOGIN_PW = "login_pw";
	private static final String KEY_UNIQUE_ID = "unique_id";
	private static final String KEY_MAIL_ADDR = "mail_addr";

	/**
	 * コンストラクタ。
	 */
	public DBHelper(Context context) {

		// A null factory selects the default cursor; raising DB_VERSION makes the next open call
		// onUpgrade.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String table = SQL_CREATE_TABLE + DB_TABLE + SQL_CREATE_TABLE_COLUMNS;
		db.execSQL(table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Drops all stored data before onCreate rebuilds the empty table.
		String table = SQL_UPDATE_TABLE + DB_TABLE;
		db.execSQL(table);
		onCreate(db);
	}

	/**
	 * フィールド情報をデータベースに書き込みます。
	 *
	 * @except ex 例外発生。
	 */
	public void writeDB(SQLiteDatabase db
			,String setId
			,String setPw
			,String setUnique
			,String setAddr) throws Exception {

		try {
			ContentValues values = new ContentValues();
			values.put(KEY_ID, "0");
			values.put(KEY_LOGIN_ID, setId);
			values.put(KEY_LOGIN_PW, setPw);
			values.put(KEY_UNIQUE_ID, setUnique);
			values.put(KEY_MAIL_ADDR, setAddr);
			int updateCount = 0;

			// With a null where clause, update rewrites every row, so the table keeps a single row
			// with id "0"; the insert runs only when the table is empty and the count is 0.
			updateCount = db.update(DB_TABLE, values, null , null);
			if (updateCount == 0) {
				db.insert(DB_TABLE, "", values);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * データベースのユーザー情報を返します。
	 *
	 * @return ユーザー情報配列
	 * @except ex 例外発生。
	 */
	public String[] readDB(SQLiteDatabase db) throws Exception {

		try {
			String[] ret = new String[4];

			String[] columns = new String [] {KEY_ID,KEY_LOGIN_ID,KEY_LOGIN_PW,KEY_UNIQUE_ID,KEY_MAIL_ADDR};
	        Cursor cursor = db.query(DB_TABLE, columns, "id='0'", null, null, null, null);

			int count = cursor.getCount();
			if (count == 0) {
				cursor.close();
				// Returns null, not an empty array, when no row with id '0' exists, so callers
				// must check.
				return null;
			}
			cursor.moveToFirst();
			// The id column is queried but not copied: cursor columns 1 to 4 fill indexes 0 to 3
			// as login id, password, unique id and mail address.
			ret[0] = cursor.getString(1);
			ret[1] = cursor.getString(2);
			ret[2] = cursor.getString(3);
			ret[3] = cursor.getString(4);

			cursor.close();
			return ret;
	    } catch (Exception ex) {
	    	throw ex;
	    }
	}
}
