package jp.renverio.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class PathDB extends SQLiteOpenHelper {
	// インスタンス変数の宣言
	private static final String DB_NAME = "PathDBVERSECOND.db"; // データベース名
	private static final int DB_VERSION = 1; // データベースのバージョン
	private static final String TBL_NAME = "INFO"; // テーブル名
	private static final String COLUMN_PATHID = "columnid"; // 列(カラム)名
	/**
	 * Holds the same name as COLUMN_PATHID, so where clauses built from it compare against the
	 * stored path id column.
	 */
	private static String COLUMN_ID = "columnid"; // 列(カラム)名
	private static final String COLUMN_PATH = "address";

	// データベースのコンストラクター
	public PathDB(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	@Override
	// データベースの生成（データベースが生成された時のみコールされる【アプリをバージョンアップした場合は呼び出されない】）
	public void onCreate(SQLiteDatabase db) {
		// ＤＢテーブルの作成
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_NAME + " ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
				+ COLUMN_PATH + " TEXT,"+ COLUMN_PATHID + " int );");
	}

	@Override
	// データベースのアップグレード
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// レコードの追加
	public void insert(Path path) {
		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();
		// ContentValuesに値を設定する
		ContentValues cv = new ContentValues();
		// 各列の内容を設定する
		cv.put(COLUMN_PATH, path.getPath()); // Path
		// The Path's id goes into columnid; the _id key is assigned by SQLite.
		cv.put(COLUMN_PATHID, path.getId());

		// レコードの追加
		sdb.insert(TBL_NAME, (COLUMN_ID + "=" + path.getId()), cv);
	}

	// レコードの更新
	public void update(Path path) {
		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();
		// ContentValuesに値を設定する
		ContentValues cv = new ContentValues();
		// 各列の内容を設定する
		cv.put(COLUMN_PATH, path.getPath()); // Path
		cv.put(COLUMN_PATHID, path.getId());
		// idを指定してレコードを更新
		sdb.update(TBL_NAME, cv, (COLUMN_ID + "=" + path.getId()), null);
	}

	// レコードの削除
	public void delete(Path path) {
		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();
		// idを指定して削除する
		sdb.delete(TBL_NAME, (COLUMN_ID + "=" + path.getId()),  null);
	}

	// 全レコードを取得
	public List<Path> selectAll() {
		List<Path> list = new ArrayList<Path>();
		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();
		if (sdb == null) {
			return null;
		}
		// 取得する列の指定
		String[] columns = { COLUMN_PATH,COLUMN_PATHID, };

		Cursor cursor = sdb.query(TBL_NAME, // テーブル名
				columns, // 取得する列名
				null, // 選択条件(where)
				null, // for where
				null, // group by
				null, // having
				null); // order by

		int count = cursor.getCount(); // 件数の取得
		// An empty table gives count 0 and an empty, non-null list.
		cursor.moveToFirst(); // カーソルを先頭に移動する

		Path path;
		for (int i = 0; i < count; i++) {
			path = new Path();
			path.setPath(cursor.getString(0)); // Path
			path.setId(cursor.getInt(1));

			list.add(path);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	// 全レコードを削除
	public void deleteall() {
		// 書き込み可能なＤＢをオープンする
		SQLiteDatabase sdb = this.getWritableDatabase();
		// 取得する列の指定
		String[] columns = { COLUMN_PATH,COLUMN_PATHID, };

		Cursor cursor = sdb.query(TBL_NAME, // テーブル名
				columns, // 取得する列名
				null, // 選択条件(where)
				null, // for where
				null, // group by
				null, // having
				null); // order by

		int count = cursor.getCount(); // 件数の取得
		cursor.moveToFirst(); // カーソルを先頭に移動する
		List<Path> list = new ArrayList<Path>();
		Path path;
		for (int i = 0; i < count; i++) {
			path = new Path();
			path.setPath(cursor.getString(0)); // Path
			path.setId(cursor.getInt(1));

			list.add(path);
			cursor.moveToNext();
		}
		cursor.close();
		// Each delete removes every row with that columnid, so later deletes for a repeated id
		// find nothing; an empty table deletes nothing.
		for (int j = 0; j < list.size(); j++) {
			sdb.delete(TBL_NAME, (COLUMN_ID + "=" + list.get(j).getId()), null);
		}
		
		
	}
}
