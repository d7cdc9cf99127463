package jp.renverio.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MyDBHelper extends SQLiteOpenHelper {

    // インスタンス変数の宣言
    private static final String DB_NAME = "flashcard.db";	// データベース名
    private static final int DB_VERSION = 1;				// データベースのバージョン
    private static final String TBL_NAME = "FAVO";			// テーブル名
    private static final String COLUMN_ID = "_id";			// 列(カラム)名
    private static final String COLUMN_URL = "url";			// 列(カラム)名
    private static final String COLUMN_TITLE = "title";		// 列(カラム)名

    // データベースのコンストラクター
    public MyDBHelper(Context context,String  nameSuffix,String  userNumber) {
        // The file name is DB_NAME followed by both arguments, so each distinct pair opens a
        // separate database; for example nameSuffix "_a" and userNumber "3" give flashcard.db_a3.
        // The application context is passed so the helper holds no Activity.
        super(context.getApplicationContext(),DB_NAME+nameSuffix+userNumber, null, DB_VERSION);
    }

    @Override
    // データベースの生成（データベースが生成された時のみコールされる【アプリをバージョンアップした場合は呼び出されない】）
    public void onCreate(SQLiteDatabase db) {
        // ＤＢテーブルの作成
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_NAME + " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + COLUMN_URL + " TEXT , "
                + COLUMN_TITLE + " TEXT )");




    }

    /**
     * With DB_VERSION at 1 this is not reached; raising the version without adding code here
     * leaves existing tables unchanged.
     */
    @Override
    // データベースのアップグレード
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // レコードの追加
    public void insert(Favorite favorite) {
        SQLiteDatabase sdb = this.getWritableDatabase(); // 書き込み可能なＤＢをオープンする
        ContentValues cv = new ContentValues();	// ContentValuesに値を設定する
        // 各列の内容を設定する
        cv.put(COLUMN_URL, favorite.getUrl());	// URL
        cv.put(COLUMN_TITLE, favorite.getTitle());		// タイトル

        // The favorite's own id is not written; SQLite assigns the next _id, so the passed object
        // does not learn the new row's id.
        sdb.insert(TBL_NAME, null, cv);	// レコードの追加
    }

    // レコードの更新
    public void update(Favorite favorite) {
        SQLiteDatabase sdb = this.getWritableDatabase();	// 書き込み可能なＤＢをオープンする
        ContentValues cv = new ContentValues();	// ContentValuesに値を設定する
        // 各列の内容を設定する
        cv.put(COLUMN_URL, favorite.getUrl());	// URL
        cv.put(COLUMN_TITLE, favorite.getTitle());		// タイトル

        // The id is joined into the where clause; if no row has that _id, nothing changes and no
        // error is raised.
        sdb.update(TBL_NAME, cv, COLUMN_ID + "=" + favorite.getId(), null);	// idを指定してレコードを更新
    }

    // レコードの削除
    public void delete(Favorite favorite) {
        SQLiteDatabase sdb = this.getWritableDatabase();	// 書き込み可能なＤＢをオープンする
        sdb.delete(TBL_NAME, COLUMN_ID + "=" + favorite.getId(), null);	// idを指定して削除する
    }

    // 全レコードを取得
    public List<Favorite> selectAll() {
        List<Favorite> list = new ArrayList<Favorite>();
        SQLiteDatabase sdb = this.getWritableDatabase();	// 書き込み可能なＤＢをオープンする
        if (sdb == null) {
            return null;
        }
        // 取得する列の指定
        String[] columns = {
                COLUMN_ID,		// id
                COLUMN_URL,		// URL
                COLUMN_TITLE,	// タイトル
        };

        Cursor cursor = sdb.query(TBL_NAME,		// テーブル名
                columns,		// 取得する列名
                null,			// 選択条件(where)
                null,			// for where
                null,			// group by
                null,			// having
                null);			// order by

        // An empty table gives count 0, so the loop is skipped and an empty, non-null list is
        // returned.
        int count = cursor.getCount();	// 件数の取得
        cursor.moveToFirst();	// カーソルを先頭に移動する

        Favorite favorite;
        for (int i = 0; i < count; i++) {
            favorite = new Favorite();

            // Positions 0, 1 and 2 follow the columns array order id, URL, title; reordering that
            // array would fill the wrong fields.
            favorite.setId(cursor.getInt(0));				// ID
            favorite.setUrl(cursor.getString(1));			// URL
            favorite.setTitle(cursor.getString(2));			// タイトル
            list.add(favorite);
            cursor.moveToNext();
        }
        // カーソルを閉じる

        cursor.close();

        return list;
    }
    // 全レコードを削除
    public void deleteall() {
        SQLiteDatabase sdb = this.getWritableDatabase();	// 書き込み可能なＤＢをオープンする
        // 取得する列の指定
        String[] columns = {
                COLUMN_ID,		// id
                COLUMN_URL,		// URL
                COLUMN_TITLE,	// タイトル
        };

        Cursor cursor = sdb.query(TBL_NAME,		// テーブル名
                columns,		// 取得する列名
                null,			// 選択条件(where)
                null,			// for where
                null,			// group by
                null,			// having
                null);			// order by

        int count = cursor.getCount();	// 件数の取得
        cursor.moveToFirst();	// カーソルを先頭に移動する
        List<Favorite> list = new ArrayList<Favorite>();
        Favorite favorite;
        for (int i = 0; i < count; i++) {
            favorite = new Favorite();

            favorite.setId(cursor.getInt(0));				// ID
            favorite.setUrl(cursor.getString(1));			// URL
            favorite.setTitle(cursor.getString(2));			// タイトル
            list.add(favorite);
            cursor.moveToNext();
        }
        // カーソルを閉じる

        cursor.close();
        // Rows are removed with one delete per collected _id after the cursor is closed; with an
        // empty table the list is empty and nothing is deleted.
        for (int j = 0; j < list.size(); j++) {
            sdb.delete(TBL_NAME, COLUMN_ID + "=" + list.get(j).getId(), null);	// idを指定して削除する
        }
    }

}
