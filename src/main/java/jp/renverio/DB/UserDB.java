/*
 * Stores saved user accounts in one SQLite table, INFO, through Android's SQLiteOpenHelper, and
 * maps each row to and from a UserInformation object. onCreate builds the full current schema, and
 * onUpgrade adds the columns introduced in later versions, in version order. insert writes a row
 * and then rewrites it so its number column equals the new row id. update and delete find a row by
 * the object's Id, and selectAll rebuilds a list of objects from every row. Each write sends every
 * column except _id, and the value stored in cheack depends on the object's change flag.
 */
package jp.renverio.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserDB extends SQLiteOpenHelper {
	// データベースバージョン
	private static final int DB_VERSION = 7;
	private static final String DB_NAME = "UserInformation.db";
	
    // テーブル名
	private static final String TBL_NAME = "INFO";    
	
	// フィールド名
	private static final String COLUMN_ID       = "_id";
	private static final String COLUMN_ADDRESS  = "address";
	private static final String COLUMN_EMPLOYEEID   = "employeeid";
	private static final String COLUMN_DOMAIN   = "domain";
	private static final String COLUMN_PASSWORD = "password";  
	private static final String COLUMN_ACCESSKEY   = "accesskey";   
	private static final String COLUMN_DEVICEID = "deviceid";   
	private static final String COLUMN_PASSCHEACK = "passcheack";
	private static final String COLUMN_CHEACK   = "cheack";  
	private static final String COLUMN_NUMBER  = "number";
	private static final String COLUMN_AUTOLOGIN  = "autologin";      
	/**
	 * The columns from status down were added in later versions. onUpgrade adds them by repeating
	 * these names as literals, so renaming a constant means editing those ALTER statements too.
	 */
	private static final String COLUMN_STATUS = "status";
	private static final String COLUMN_ENCRY = "encryption";
	private static final String COLUMN_COMMENT = "comment";
	private static final String COLUMN_APPLYKEY = "applykey";
	private static final String COLUMN_CLIENT = "client";
	private static final String COLUMN_CLIENTCERT_UNIQUE_ID = "clientcert_unique_id";
	private static final String COLUMN_CLIENTCERT_APPLY_KEY = "clientcert_apply_key";
	private static final String COLUMN_CLIENTCERT_APPROVAL_STATUS = "clientcert_approval_status";
	private static final String COLUMN_CLIENTCERT_APPROVAL_COMMENT = "clientcert_approval_comment";
                                                                                                                                                                                            
	/**
	 * The helper is built from the application context rather than the caller's, so it keeps no
	 * reference to a short-lived context such as an activity.
	 */
	public UserDB(Context con) {
		super(con.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	// テーブル作成
	@Override
	public void onCreate(SQLiteDatabase db) {
	    // This block acts only when the stored version differs from DB_VERSION. A nonzero version
	    // first runs the upgrade steps, and then the version is stamped, all in one transaction.
	    // If a step fails, it is rolled back and the version is left as it was.
	    int oldVersion = db.getVersion();
	    if (oldVersion != DB_VERSION) {
			db.beginTransaction();
			try {
				if (oldVersion != 0) {
					onUpgrade(db, oldVersion, DB_VERSION);
				}
				db.setVersion(DB_VERSION);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
	    }

		StringBuilder sb;

		// SQL文を作成
		sb = new StringBuilder();
		// IF NOT EXISTS lets this run after the version handling above without failing when the
		// table is already there. The column list must match the one reached by applying every
		// onUpgrade step.
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(TBL_NAME);
		sb.append(" ( ");
		sb.append(COLUMN_ID);
		// AUTOINCREMENT means SQLite never hands out an _id twice, even after rows are deleted.
		// insert copies the new id into number.
		sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , ");
		sb.append(COLUMN_ADDRESS);
		sb.append(" TEXT ,");
		sb.append(COLUMN_EMPLOYEEID);
		sb.append(" TEXT ,");
		sb.append(COLUMN_DOMAIN);
		sb.append(" TEXT ,");
		sb.append(COLUMN_PASSWORD);
		sb.append(" TEXT ,");
		sb.append(COLUMN_ACCESSKEY);
		sb.append(" TEXT ,");
		sb.append(COLUMN_DEVICEID);
		sb.append(" TEXT ,");
	    sb.append(COLUMN_PASSCHEACK);
		sb.append(" int ,");
		sb.append(COLUMN_CHEACK);
		sb.append(" int ,");
		sb.append(COLUMN_NUMBER);
		sb.append(" int ,");
		sb.append(COLUMN_AUTOLOGIN);
		sb.append(" int ,");
		sb.append(COLUMN_STATUS);
		sb.append(" int ,");
		sb.append(COLUMN_ENCRY);
		sb.append(" int,");
	    sb.append(COLUMN_COMMENT);
		sb.append(" TEXT,");
	    sb.append(COLUMN_APPLYKEY);
		sb.append(" TEXT ,");
	    sb.append(COLUMN_CLIENT);
		sb.append(" int,");
		sb.append(COLUMN_CLIENTCERT_UNIQUE_ID);
		sb.append(" TEXT ,");
		sb.append(COLUMN_CLIENTCERT_APPLY_KEY);
		sb.append(" TEXT ,");
		sb.append(COLUMN_CLIENTCERT_APPROVAL_STATUS);
		sb.append(" TEXT ,");
		sb.append(COLUMN_CLIENTCERT_APPROVAL_COMMENT);
		sb.append(" TEXT);");		
		db.execSQL(sb.toString());
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// Each guard runs for every stored version below its threshold, so the steps add up. From
		// version 4, the blocks for 5, 6 and 7 run and add comment, applykey, client and the four
		// clientcert columns; from version 2, all five blocks run. The steps must stay in
		// ascending order so each column is added once.
		if (oldversion < 3) {
			db.execSQL("ALTER TABLE INFO ADD COLUMN status int ");
		}
		if (oldversion < 4) {
			db.execSQL("ALTER TABLE INFO ADD COLUMN encryption int ");
		}
		if (oldversion < 5) {
			db.execSQL("ALTER TABLE INFO ADD COLUMN comment TEXT ");
			db.execSQL("ALTER TABLE INFO ADD COLUMN applykey TEXT ");
		}
		if (oldversion < 6) {
			db.execSQL("ALTER TABLE INFO ADD COLUMN client int ");
		}
		if (oldversion < 7) {
			db.execSQL("ALTER TABLE INFO ADD COLUMN clientcert_unique_id TEXT ");
			db.execSQL("ALTER TABLE INFO ADD COLUMN clientcert_apply_key TEXT ");
			db.execSQL("ALTER TABLE INFO ADD COLUMN clientcert_approval_status TEXT ");
			db.execSQL("ALTER TABLE INFO ADD COLUMN clientcert_approval_comment TEXT ");
		}
	}
	
	//データ登録
	public void insert(UserInformation userinformation) {
	    // The row is inserted with the caller's number, then updatenumber rewrites it so number
	    // equals the generated _id. The object itself is not given the new id.
	    SQLiteDatabase db = getWritableDatabase();

	    ContentValues values;
	    values = new ContentValues();
	    values.put(COLUMN_ADDRESS,userinformation.getAddress());
	    values.put(COLUMN_EMPLOYEEID, userinformation.getEmployeeid());
	    values.put(COLUMN_DOMAIN, userinformation.getDomain());
	    values.put(COLUMN_PASSWORD, userinformation.getPassword());
	    values.put(COLUMN_ACCESSKEY, userinformation.getAccessKey());
	    values.put(COLUMN_DEVICEID, userinformation.getsDeviceId());
	    values.put(COLUMN_PASSCHEACK, userinformation.getPasscheack());
	    // The change flag picks the value stored in cheack. New and freshly loaded objects start
	    // with the flag false, which saves the default copy; only after setCheackChange(true) is
	    // Cheack saved.
	    if (userinformation.getCheckChange()) {
		    values.put(COLUMN_CHEACK, userinformation.getCheack());
	    } else {
		    values.put(COLUMN_CHEACK, userinformation.getCheackDefault());
	    }
	    values.put(COLUMN_NUMBER, userinformation.getNumber());
	    values.put(COLUMN_AUTOLOGIN, userinformation.getAutoLogin());
	    values.put(COLUMN_STATUS, userinformation.getApprovalStatus());
	    values.put(COLUMN_ENCRY, userinformation.getsEncryption());
	    values.put(COLUMN_COMMENT, userinformation.getApprovalComment());
	    values.put(COLUMN_APPLYKEY, userinformation.getApplyKey());
	    values.put(COLUMN_CLIENT, userinformation.getClientCheack());
	    values.put(COLUMN_CLIENTCERT_UNIQUE_ID, userinformation.getClientCertUniqueID());
	    values.put(COLUMN_CLIENTCERT_APPLY_KEY, userinformation.getClientCertApplyKey());
	    values.put(COLUMN_CLIENTCERT_APPROVAL_STATUS, userinformation.getClientCertApprovalStatus());
	    values.put(COLUMN_CLIENTCERT_APPROVAL_COMMENT, userinformation.getClientCertApprovalComment());
	    // SQLiteDatabase.insert returns the new row id, or -1 on failure, in which case the
	    // follow-up update matches no row. The long id is narrowed to int here.
	    int ID = (int)db.insert(TBL_NAME, null, values);
	    updatenumber(userinformation, ID);
	}
	
	/**
	 * Writes every column again for the row whose _id equals num, and stores num as number too.
	 * For num 12 the where clause becomes _id=12.
	 */
	private void updatenumber(UserInformation userinformation, int num) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values;
    values = new ContentValues();
    values.put(COLUMN_ADDRESS,userinformation.getAddress());
    values.put(COLUMN_EMPLOYEEID, userinformation.getEmployeeid());
    values.put(COLUMN_DOMAIN, userinformation.getDomain());
    values.put(COLUMN_PASSWORD, userinformation.getPassword());
    values.put(COLUMN_ACCESSKEY, userinformation.getAccessKey());
    values.put(COLUMN_DEVICEID, userinformation.getsDeviceId());
    values.put(COLUMN_PASSCHEACK, userinformation.getPasscheack());
    if (userinformation.getCheckChange()) {
	    values.put(COLUMN_CHEACK, userinformation.getCheack());
    } else {
	    values.put(COLUMN_CHEACK, userinformation.getCheackDefault());
    }
    values.put(COLUMN_NUMBER, num);
    values.put(COLUMN_AUTOLOGIN, userinformation.getAutoLogin());
    values.put(COLUMN_STATUS, userinformation.getApprovalStatus());
    values.put(COLUMN_ENCRY, userinformation.getsEncryption());
    values.put(COLUMN_COMMENT, userinformation.getApprovalComment());
    values.put(COLUMN_APPLYKEY, userinformation.getApplyKey());
    values.put(COLUMN_CLIENT, userinformation.getClientCheack());
	values.put(COLUMN_CLIENTCERT_UNIQUE_ID, userinformation.getClientCertUniqueID());
	values.put(COLUMN_CLIENTCERT_APPLY_KEY, userinformation.getClientCertApplyKey());
	values.put(COLUMN_CLIENTCERT_APPROVAL_STATUS, userinformation.getClientCertApprovalStatus());
	values.put(COLUMN_CLIENTCERT_APPROVAL_COMMENT, userinformation.getClientCertApprovalComment());
	db.update(TBL_NAME, values, COLUMN_ID + '=' + num, null);
	}
	
	//データ更新
	public void update(UserInformation userinformation) {
	    // Overwrites every column except _id on the row whose _id equals getId(). When no row
	    // matches, nothing changes, and the count returned by update is ignored.
	    SQLiteDatabase db = getWritableDatabase();
	
	    ContentValues values;
	    values = new ContentValues();
	    values.put(COLUMN_ADDRESS, userinformation.getAddress());
	    values.put(COLUMN_EMPLOYEEID, userinformation.getEmployeeid());
	    values.put(COLUMN_DOMAIN, userinformation.getDomain());
	    values.put(COLUMN_PASSWORD, userinformation.getPassword());
	    values.put(COLUMN_ACCESSKEY, userinformation.getAccessKey());
	    values.put(COLUMN_DEVICEID, userinformation.getsDeviceId());
	    values.put(COLUMN_PASSCHEACK, userinformation.getPasscheack());
	    if (userinformation.getCheckChange()) {
		    values.put(COLUMN_CHEACK, userinformation.getCheack());
	    } else {
		    values.put(COLUMN_CHEACK, userinformation.getCheackDefault());
	    }
	    values.put(COLUMN_NUMBER, userinformation.getNumber());
	    values.put(COLUMN_AUTOLOGIN, userinformation.getAutoLogin());
	    values.put(COLUMN_STATUS, userinformation.getApprovalStatus());
	    values.put(COLUMN_ENCRY, userinformation.getsEncryption());
	    values.put(COLUMN_COMMENT, userinformation.getApprovalComment());
	    values.put(COLUMN_APPLYKEY, userinformation.getApplyKey());
	    values.put(COLUMN_CLIENT, userinformation.getClientCheack());
		values.put(COLUMN_CLIENTCERT_UNIQUE_ID, userinformation.getClientCertUniqueID());
		values.put(COLUMN_CLIENTCERT_APPLY_KEY, userinformation.getClientCertApplyKey());
		values.put(COLUMN_CLIENTCERT_APPROVAL_STATUS, userinformation.getClientCertApprovalStatus());
		values.put(COLUMN_CLIENTCERT_APPROVAL_COMMENT, userinformation.getClientCertApprovalComment());
	    Log.d("", "RegistClicked:11");
	    db.update(TBL_NAME, values, COLUMN_ID + '=' + userinformation.getId(), null);
	    Log.d("", "RegistClicked:12");
	}
	
	//データ削除
	public void delete(UserInformation userinformation) {
		// Removes only the row keyed by getId(); the numbers already stored on other rows stay as
		// they were.
		SQLiteDatabase db = getWritableDatabase();
        db.delete(TBL_NAME, COLUMN_ID + '=' + userinformation.getId(), null);
	}

	//データ一括取得
	public List<UserInformation> selectAll(Context con) {
	    SQLiteDatabase db = getWritableDatabase();
	
	    // A null database yields null instead of an empty list, so callers see two different empty
	    // results.
	    if (db == null) {
	    	return null;
	    }
	
	    // The indexes read below, 0 to 18, follow the order of the projection array. The array
	    // leaves out _id, so each returned object keeps Id at 0.
	    Cursor cursor;
	    // Default records order
	    cursor = db.query(
	            TBL_NAME,
			    new String[] {
			    COLUMN_ADDRESS,COLUMN_EMPLOYEEID, COLUMN_DOMAIN, COLUMN_PASSWORD,COLUMN_ACCESSKEY,COLUMN_DEVICEID, COLUMN_PASSCHEACK,
			    COLUMN_CHEACK,COLUMN_NUMBER, COLUMN_AUTOLOGIN,COLUMN_STATUS,COLUMN_ENCRY,COLUMN_COMMENT,COLUMN_APPLYKEY,COLUMN_CLIENT,
			    COLUMN_CLIENTCERT_UNIQUE_ID, COLUMN_CLIENTCERT_APPLY_KEY, COLUMN_CLIENTCERT_APPROVAL_STATUS, COLUMN_CLIENTCERT_APPROVAL_COMMENT  }, null, null,
	            null,
	            null, null);
	
	    // The loop runs count times rather than testing moveToNext, so an empty table gives an
	    // empty list without the body ever running.
	    int count = cursor.getCount();
	
	    cursor.moveToFirst();
	
	    UserInformation user;
	    List<UserInformation> userlist = new ArrayList<UserInformation>();
	
	    for (int i = 0; i < count; i++) {
	        // The caller's context goes into each object so getEncryptionPassword can build a
	        // PassEncryption from it.
	        user = new UserInformation(con);
	        user.setAddress(cursor.getString(0));
	        user.setEmployeeid(cursor.getString(1));
	        user.setDomain(cursor.getString(2));
	        user.setPassword(cursor.getString(3));
	        user.setAccessKey(cursor.getString(4));
	        user.setsDeviceId(cursor.getString(5));
	        user.setPasscheack(cursor.getInt(6));
	        // Index 7 fills both Cheack and its default copy while the change flag stays false.
	        // Saving an unedited object therefore writes the same value back.
	        user.setCheack(cursor.getInt(7));
	        user.setCheackDefault(cursor.getInt(7));
	        user.setNumber(cursor.getInt(8));
	        user.setAutoLogin(cursor.getInt(9));
	        user.setApprovalStatus(cursor.getInt(10));
	        user.setsEncryption(cursor.getInt(11));
	        user.setApprovalComment(cursor.getString(12));
	        user.setApplyKey(cursor.getString(13));
	        user.setClientCheack(cursor.getInt(14));
	    	user.setClientCertUniqueID(cursor.getString(15));
	    	user.setClientCertApplyKey(cursor.getString(16));
	    	user.setClientCertApprovalStatus(cursor.getString(17));
	    	user.setClientCertApprovalComment(cursor.getString(18));	    	
	        userlist.add(user);
	
	        cursor.moveToNext();
	    }
	    cursor.close();
	
	    return userlist;
	}
}
