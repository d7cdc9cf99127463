/*
 * Keeps one user and password pair in a SQLite table, treated as a single record. insertorUpdate
 * inserts when the table is empty and otherwise overwrites every row; delete empties the table;
 * selectAll returns the first row's values. Each row also stores 100 in a marker column, which
 * getID reads to tell an empty table from a filled one.
 */
package jp.renverio.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Proxydb extends SQLiteOpenHelper {
	// インスタンス変数の宣言
	private static final String DB_NAME = "ProxyInformation.db"; // データベース名
	private static final int DB_VERSION = 1; // データベースのバージョン
	private static final String TBL_NAME = "INFO"; // テーブル名
	private static final String COLUMN_USER = "user"; // 列(カラム)名
	private static final String COLUMN_ID = "insertorupdate"; // 列(カラム)名
	private static final String COLUMN_PASSWORD = "password"; // 列(カラム)名
	

	// データベースのコンストラクター
	public Proxydb(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	@Override
	// データベースの生成（データベースが生成された時のみコールされる【アプリをバージョンアップした場合は呼び出されない】）
	public void onCreate(SQLiteDatabase db) {
		// ＤＢテーブルの作成
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_NAME + " ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
				+ COLUMN_USER + " TEXT ," + COLUMN_PASSWORD + " TEXT ,"+ COLUMN_ID + " int );");
	}

	@Override
	// データベースのアップグレード
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	// レコードの追加

	public void insertorUpdate(ProxyInformation proxyInfo) {
		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();
		// ContentValuesに値を設定する
		ContentValues cv = new ContentValues();
		// 各列の内容を設定する
		cv.put(COLUMN_USER, proxyInfo.getUser()); // 入力したTextをいれる
		cv.put(COLUMN_PASSWORD, proxyInfo.getPass());
		cv.put(COLUMN_ID, 100);

		// getID returns -1 for an empty table, so the first save inserts and each later save
		// updates in place.
		if (getID() == -1) {
			// レコードの追加
			sdb.insert(TBL_NAME, null, cv);
		} else {
			update(cv);
		}
	}

	public void update(ContentValues cv) {
		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();

		// A null where clause updates every row in the table.
		sdb.update(TBL_NAME, cv, null, null);
	}

	// レコードの削除
	public void delete(ProxyInformation proxyInfo) {
		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();
		// 全件削除する
		sdb.delete(TBL_NAME, null, null);
	}

	private int getID() {
		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();
		Cursor cursor = null;
		try {
			// 取得する列の指定
			cursor = sdb.query(TBL_NAME, // テーブル名
					new String[] { COLUMN_USER, COLUMN_PASSWORD,
							COLUMN_ID }, // 取得する列名
					null, // 選択条件(where)
					null, // for where
					null, // group by
					null, // having
					null); // order by
			// On an empty table moveToFirst finds no row and getInt throws, which the catch turns
			// into -1; otherwise the stored 100 is returned.
			cursor.moveToFirst();
			return cursor.getInt(2);
		} catch (Exception e) {
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// 全レコードを取得
	public ProxyInformation selectAll() {

		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();
		if (sdb == null) {
			return null;
		}
		// 取得する列の指定
		Cursor cursor = sdb.query(TBL_NAME, // テーブル名
				new String[] { COLUMN_USER, COLUMN_PASSWORD,
						COLUMN_ID }, // 取得する列名
				null, // 選択条件(where)
				null, // for where
				null, // group by
				null, // having
				null); // order by

		ProxyInformation proxyInfo;

		cursor.moveToFirst(); 
		proxyInfo = new ProxyInformation();
		// When the table is empty the returned object is still non-null, with user and password
		// left unset.
		if (cursor.getCount() > 0) {
			
			proxyInfo.setUser(cursor.getString(0)); // User
			proxyInfo.setPass(cursor.getString(1)); // Pass
		}
		cursor.moveToNext();
		cursor.close();
		return proxyInfo;
	}

}
