/*
 * Edits or creates one stored account from a form. onCreate loads every user from UserDB and picks
 * the one at the POSITION extra, where a position equal to the list size means a new account, then
 * fills the fields and check boxes from it. The save button runs RegistClicked, which validates
 * either a mail address or an employee ID plus domain, makes sure some account stays default,
 * encrypts the password, clears the default flag on the other accounts if needed, and then inserts
 * or updates. The delete button asks for confirmation before deleted() removes the account and its
 * favorites. The s-prefixed fields carry the loaded values from onCreate into these handlers.
 */
package jp.renverio.SSO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.renverio.DB.Favorite;
import jp.renverio.DB.MyDBHelper;
import jp.renverio.DB.PassEncryption;
import jp.renverio.DB.UserDB;
import jp.renverio.DB.UserInformation;

/**
 * アカウント情報設定画面クラス
 */
public class AccountActivity extends Activity implements View.OnClickListener
{
	// メールアドレス
	EditText editMailAddress;

	// パスワード
	EditText editPassWord;

	//社員番号
	EditText Employeeid;

	//ドメイン
	EditText Domain;

	// デフォルトフラグ
	CheckBox checkDefault;

	// パスワードなし
	CheckBox checkpass;

	//端末内ID
	CheckBox checkClient;

	// 保存ボタン
	Button btnRegist;

	// 削除ボタン
	Button btnDelete;

	// DBHelper
	private UserDB helpers;

	// ユーザ情報保持リスト
	private List<UserInformation> userlist;

	// 選択位置格納
	int iPosition;

	// UserInformation
	UserInformation user;

	// 編集かどうかの判別フラグ
	boolean NewUser = true;

	// preferences
	SharedPreferences pref;

	// 最終番号のカウント
	int sLastNumber;

	/**
	 * Working copies of the selected account's values; onCreate loads them from user, and
	 * RegistClicked overwrites them from the form before validating and saving.
	 */
	String sMailAddress;

	String sDomain;
	String sEmployeeid;
	String sPassWord;

	/**
	 * Flags hold 1 for on and any other value for off; sUserNumber is the account's number, which
	 * update and delete also pass to setId.
	 */
	int sDefault;
	int sPasswordCheck;
	int sPasswordFob;
	int sUserNumber;
	int sClientCheck;

	/**
	 * 初期化処理
	 * @param savedInstanceState:前回の設定情報
	 * @return なし
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Any exception during setup is only logged, so the screen stays open with whatever fields
		// were filled before the failure.
		try {
			super.onCreate(savedInstanceState);

			// 選択位置取得
			iPosition = getIntent().getIntExtra("POSITION", 0);

			// Viewをセット
			setContentView(R.layout.account);


			// 各IDの紐付け
			btnRegist = (Button) findViewById(R.id.btnRegist);
			btnDelete = (Button) findViewById(R.id.btnDelete);
			editMailAddress = (EditText) findViewById(R.id.editMailAddress);
			editPassWord =  (EditText) findViewById(R.id.editPassWord);
			checkDefault = (CheckBox) findViewById(R.id.checkDefault);
			checkpass = (CheckBox) findViewById(R.id.checkpassword);
			checkClient = (CheckBox) findViewById(R.id.checkclient);
			Employeeid = (EditText) findViewById(R.id.editEmployeeID);
			Domain = (EditText) findViewById(R.id.editDomain);

			// パスワードなし指定動作
			checkpass.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Disabling the field keeps the password from being edited while no-password
					// is ticked; RegistClicked also blanks the value in that case.
					if(((CheckBox) v).isChecked())
					{
						editPassWord.setEnabled(false);
					} else {
						editPassWord.setEnabled(true);
					}

				}
			});
			// ボタンアクションリスナー設定
			btnRegist.setOnClickListener(this);
			btnDelete.setOnClickListener(this);

			// DBHelper 生成
			helpers = new UserDB(this);

			// ユーザ情報のクリアとデータ呼び込み
			userlist = new ArrayList<UserInformation>();
			// Indexes of this list are compared with iPosition here and in RegistClicked, so they
			// must line up with the rows shown by AccountListActivity, which also builds its list
			// from selectAll.
			userlist.clear();
			userlist.addAll(helpers.selectAll(this));
			// A blank UserInformation is kept for a new account and is replaced only when POSITION
			// points at a stored one; for example, with 3 accounts, POSITION 3 keeps the blank
			// one.
			user = new UserInformation(this);

			// 初期表示の選択でリストからの取得
			if(iPosition < userlist.size())
				user = userlist.get(iPosition);

			pref = PreferenceManager.getDefaultSharedPreferences(this);

			// The last entry's number is the base for a new account's number (sLastNumber + 1);
			// with no accounts it stays 0, so the first account gets 1.
			if(userlist.size() > 0)
				sLastNumber = userlist.get(userlist.size()-1).getNumber();

			sMailAddress = user.getAddress();
			sDomain = user.getDomain();
			sEmployeeid = user.getEmployeeid();
			//パスワードが暗号化されている

			sPassWord = user.getEncryptionPassword();
			sDefault = user.getCheack();
			sPasswordCheck = user.getPasscheack();
			// The FOB flag comes from getAutoLogin and is read only further down, where it locks
			// the password controls.
			sPasswordFob = user.getAutoLogin();
			sUserNumber = user.getNumber();
			sClientCheck = user.getClientCheack();

			// POSITION equal to the list size is the trailing add-account row, so a new account is
			// created and there is nothing to delete.
			if(userlist.size() == iPosition)
			{
				// 新規フラグをオン
				NewUser = true;

				// 削除ボタンを消す
				btnDelete.setVisibility(View.GONE);

			}
			else
			{
				// An account is identified either by mail address or by employee ID plus domain;
				// an empty address means the second form was used, so only those two fields are
				// filled.
				if("".equals(sMailAddress))
				{
					Employeeid.setText(sEmployeeid);
					Domain.setText(sDomain);
				}
				else
				{
					editMailAddress.setText(sMailAddress);
				}

				// Marks this as an edit, so RegistClicked updates the row keyed by sUserNumber
				// instead of inserting.
				NewUser = false;

				//ボタンのテキスト変更
				btnRegist.setText(CommonFunction.getLanguae(AccountActivity.this,R.string.ACCOUNT_MANAGEMENT_SAVE , "ACCOUNT_MANAGEMENT_SAVE"));

			}

			// ユーザ項目設定
			editPassWord.setText(sPassWord);


			// チェック状態を合わせる
			//デフォルトとして保存ボタンをチェックが入っていたら
			if(sDefault == 1)
			{
				checkDefault.setChecked(true);
			}
			else
			{
				checkDefault.setChecked(false);
			}

			// No-password both ticks the box and disables the field, the same result the checkbox
			// listener gives when the box is clicked.
			if(sPasswordCheck == 1)
			{
				//パスワードを無効化する
				editPassWord.setEnabled(false);
				checkpass.setChecked(true);
			}
			else
			{
				checkpass.setChecked(false);
			}

			if(sClientCheck == 1)
			{
				checkClient.setChecked(true);
			}
			else
			{
				checkClient.setChecked(false);
			}
			// A FOB account forces no-password and disables the checkbox, so the password cannot
			// be turned back on; this check runs after the no-password branch and so overrides it.
			if(sPasswordFob == 1)
			{
				//FOBの時もパスワードを無効化する
				editPassWord.setEnabled(false);
				checkpass.setChecked(true);

				checkpass.setEnabled(false);
			}

		}
		catch(Exception e)
		{
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * ボタンのクリックイベント
	 * @param view:クリックされたView
	 * @return なし
	 */
	@Override
	public void onClick(View view)
	{
		// クリックイベント処理
		try
		{
		// Both buttons share this listener; the view ID picks the handler, and any other ID is
		// ignored.
		switch (view.getId()) {
		//アカウント情報を保存
		case R.id.btnRegist:
			RegistClicked();
			break;
		case R.id.btnDelete:
			DeleteClicked();
			break;
		}
		}
		catch(Exception e)
		{
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * 保存クリック時のアクション
	 * @return なし
	 */
	private void RegistClicked() {
		//アカウントを保存する
		try
		{

			// Form values replace the ones loaded in onCreate; every failed check below shows a
			// dialog and returns without saving.
			sMailAddress = editMailAddress.getText().toString();

			sPassWord = editPassWord.getText().toString();

			sEmployeeid = Employeeid.getText().toString();

			sDomain = Domain.getText().toString();

			// チェック状態に合わせる
			if(checkDefault.isChecked() == true)
			{
				sDefault = 1;
			}
			else
			{
				sDefault = 0;
			}
			if(checkpass.isChecked() == true)
			{
				sPasswordCheck = 1;
			}
			else
			{
				sPasswordCheck = 0;
			}
			if(checkClient.isChecked() == true)
			{
				sClientCheck = 1;
			}
			else
			{
				sClientCheck = 0;
			}

			// メールアドレス入力チェック
			if("".equals(sMailAddress))
			{
				// Without a mail address, both employee ID and domain are required; for example,
				// an employee ID with an empty domain shows the domain-empty error.
				if("".equals(sEmployeeid))
				{
					AlertMessage(CommonFunction.getLanguae(AccountActivity.this,R.string.INPUT_ERR_TITLE_MAIL , "INPUT_ERR_TITLE_MAIL") , CommonFunction.getLanguae(AccountActivity.this,R.string.INPUT_ERR_MAIL_EMPTY , "INPUT_ERR_MAIL_EMPTY"));
					return;
				}
				else if("".equals(sDomain))
				{
					AlertMessage(CommonFunction.getLanguae(AccountActivity.this,R.string.INPUT_ERR_TITLE_DOMAIN , "INPUT_ERR_TITLE_DOMAIN") , CommonFunction.getLanguae(AccountActivity.this,R.string.INPUT_ERR_DOMAIN_EMPTY , "INPUT_ERR_DOMAIN_EMPTY"));
					return;
				}
				else
				{
					// Allows only letters, digits, dot, underscore and hyphen, up to 100
					// characters; the ^ and $ anchors make find test the whole string.
					Pattern pattern = Pattern.compile("^[0-9A-Za-z._-]{0,100}$");
					if (pattern.matcher(sDomain).find() == false) {
						AlertMessage(CommonFunction.getLanguae(AccountActivity.this, R.string.INPUT_ERR_TITLE_DOMAIN, "INPUT_ERR_TITLE_DOMAIN"), CommonFunction.getLanguae(AccountActivity.this, R.string.INPUT_ERR_DOMAIN_FORMAT, "INPUT_ERR_DOMAIN_FORMAT"));
						return;
					} else {
						Pattern employeeIdPattern = Pattern.compile("^[0-9A-Za-z._-]{0,100}$");
						// The employee ID must follow the same character and length rule as the
						// domain.
						if (employeeIdPattern.matcher(sEmployeeid).matches() == false) {
							AlertMessage(CommonFunction.getLanguae(AccountActivity.this, R.string.INPUT_ERR_TITLE_SEMPLOYEEID, "INPUT_ERR_TITLE_SEMPLOYEEID"), CommonFunction.getLanguae(AccountActivity.this, R.string.INPUT_ERR_SEMPLOYEEID_FORMAT, "INPUT_ERR_SEMPLOYEEID_FORMAT"));
							return;
						}
					}
				}
			}
			else
			{
				// A mail address excludes the other form, so a filled employee ID or domain is
				// rejected and only one identity type is saved.
				if(!"".equals(sEmployeeid))
				{
					AlertMessage(CommonFunction.getLanguae(AccountActivity.this,R.string.INPUT_ERR_TITLE_MAIL , "INPUT_ERR_TITLE_MAIL") , CommonFunction.getLanguae(AccountActivity.this,R.string.INPUT_ERR_MAIL_EMPLOYEEID , "INPUT_ERR_MAIL_EMPLOYEEID"));
					return;
				}
				else if(!"".equals(sDomain))
				{
					AlertMessage(CommonFunction.getLanguae(AccountActivity.this,R.string.INPUT_ERR_TITLE_DOMAIN , "INPUT_ERR_TITLE_DOMAIN") , CommonFunction.getLanguae(AccountActivity.this,R.string.INPUT_ERR_MAIL_DOMAIN , "INPUT_ERR_MAIL_DOMAIN"));
					return;
				}
				else
				{
					// Requires at least one character on each side of an @.
					Pattern mailPattern = Pattern.compile(".+@.+");
					if (mailPattern.matcher(sMailAddress).find() == false) {
						AlertMessage(CommonFunction.getLanguae(AccountActivity.this, R.string.INPUT_ERR_TITLE_MAIL, "INPUT_ERR_TITLE_MAIL"), CommonFunction.getLanguae(AccountActivity.this, R.string.INPUT_ERR_MAIL_FORMAT, "INPUT_ERR_MAIL_FORMAT"));
						return;
					} else {
						// @以降のドメイン部分をチェック
						int last = sMailAddress.indexOf("@");
						String sMailAddressRight;
						// indexOf finds the first @, so for a@b@c the checked part is b@c, which
						// fails because @ is not an allowed character.
						sMailAddressRight = sMailAddress.substring(last + 1);
						Pattern domainPattern = Pattern.compile("^[0-9A-Za-z._-]{0,100}$");
						if (domainPattern.matcher(sMailAddressRight).find() == false) {
							AlertMessage(CommonFunction.getLanguae(AccountActivity.this, R.string.INPUT_ERR_TITLE_DOMAIN, "INPUT_ERR_TITLE_DOMAIN"), CommonFunction.getLanguae(AccountActivity.this, R.string.INPUT_ERR_MAIL_FORMAT, "INPUT_ERR_MAIL_FORMAT"));
							return;
						}
					}
				}
			}


			// パスワード入力チェック
			// パスワードなし
			if(sPasswordCheck == 1)
			{
				//パスワードがない場合は空白にする
				if(!"".equals(sPassWord))
				{
					// A no-password account always stores an empty password, whatever was typed,
					// and this empty value is what goes to encryption.
					sPassWord = "";
				}
			}
			else if("".equals(sPassWord) && sClientCheck == 0)
			{
				//エラーメッセージを表示する
				AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_PASSWORD , "INPUT_ERR_TITLE_PASSWORD") , CommonFunction.getLanguae(this,R.string.INPUT_ERR_PASSWORD_EMPTY , "INPUT_ERR_PASSWORD_EMPTY"));
				// An empty password is accepted only when the in-device ID box is ticked or
				// no-password is set.
				return;
			}

			if(sClientCheck == 1)
			{
				checkClient.setChecked(true);
			}
			else
			{
				checkClient.setChecked(false);
			}

			//アカウントをデフォルト指定しない場合
			if(sDefault == 0)
			{
				// Looks for another account that keeps the default flag; i == iPosition is the
				// account being edited, and for a new account iPosition equals the list size, so
				// every stored account is checked.
				int i = 0;
				int DefaultFlag = 0;

				//対象のアカウント以外でデフォルトフラグを持っているか確認する
				while (i < userlist.size())
				{
					if(i != iPosition && userlist.get(i).getCheack() == 1)
					{
						DefaultFlag = 1;
					}
					i++;
				}

				//デフォルトを指定するアカウントがないと保存できないようにする
				if(DefaultFlag == 0)
				{
					//エラーメッセージを表示する
					AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR , "INPUT_ERR") , CommonFunction.getLanguae(this,R.string.INPUT_ERR_DEFAULT_NOTHING , "INPUT_ERR_DEFAULT_NOTHING"));
					// Saving would leave no default account, so the save is refused; for example,
					// unticking default on the only account fails here, and so does saving a first
					// new account without default.
					return;
				}
			}
			Log.d("","RegistClicked:1");
			// ユーザ情報に設定
			user.setAddress(sMailAddress);
			user.setEmployeeid(sEmployeeid);
			user.setDomain(sDomain);

			//保存ボタン押下後にパスワードの再設定を行う
			//パスワードの暗号化を行う
			PassEncryption encryption = new PassEncryption(this);
			Log.d("","RegistClicked:2");
			// The plain password is replaced by what PassEncrypt returns for this user and helper,
			// and that value is what setPassword stores.
			sPassWord = encryption.PassEncrypt(sPassWord,user,helpers);
			Log.d("","RegistClicked:3");
			user.setPassword(sPassWord);

			//パスワード無しのチェック状態を設定
			user.setPasscheack(sPasswordCheck);
			//クライアントのチェック状態を設定
			user.setClientCheack(sClientCheck);

			// 初回と2回目以降の処理の規定

			if(NewUser)
			{
				// A new account gets the number after the last listed one, while an edited one
				// keeps its id from sUserNumber, so update targets the same row.
				user.setNumber(sLastNumber+1);
			}
			else
			{
				user.setId(sUserNumber);
			}

			// デフォルト選択処理
			user.setCheack(sDefault);

			// デフォルトフラグが変更されたことを認識させる
			if(sDefault == 1)
			{
				// ユーザ情報設定
				user.setCheackChange(true);

				// Clears the default flag on every other listed account and updates each one in
				// the DB straight away, before the edited account is saved, so that account ends
				// up the only default in the list.
				int i = 0;

				//このときの変更ロジックは、リスト取得時の番号で判定しているためユーザ情報で見ないようにする
				while (i < userlist.size())
				{
					if(i != iPosition && userlist.get(i).getCheack() == 1)
					{
						//選択しているアカウント以外のチェック状態を外す
						UserInformation defaultUser = userlist.get(i);

						defaultUser.setCheack(0);

						defaultUser.setCheackChange(true);


						//listViewに表示されている順番を取得
						defaultUser.setId(userlist.get(i).getNumber());

						//DB更新
						helpers.update(defaultUser);
					}
					i++;
				}
			}

			if(NewUser)
			{
				helpers.insert(user);
			}
			else
			{
				helpers.update(user);
			}

			// RESULT_OK makes AccountListActivity finish as well.
			setResult(RESULT_OK, new Intent());
			finish();
		}
		catch(Exception e)
		{
			Log.d("","RegistClicked:9:"+e.getMessage());
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * メッセージを出力
	 * @param strTitle:タイトル
	 * @param strMsg:メッセージ
	 * @return なし
	 */
	private void AlertMessage(String strTitle, String strMsg) {
		try
		{
			// Shows a non-cancelable dialog with one OK button while the caller has already
			// returned, so the form stays open for correction; OK only sets RESULT_OK, so leaving
			// afterwards with back also closes AccountListActivity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(strTitle);
			builder.setMessage(strMsg);
			builder.setPositiveButton(CommonFunction.getLanguae(AccountActivity.this,R.string.DIALOG_BUTTON_OK , "DAIALOG_BUTTON_OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					setResult(RESULT_OK);
				}
			});
			builder.setCancelable(false);
			AlertDialog dlg = builder.create();
			dlg.show();
		}
		catch(Exception e)
		{
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * 削除クリック時のアクション
	 * @return なし
	 */
	private void DeleteClicked() {
		// Deletion runs only from the OK button of this non-cancelable confirmation; Cancel does
		// nothing.
		try {
			// アラートダイアログを表示
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(CommonFunction.getLanguae(this,R.string.ACCOUNT_MANAGEMENT_DELETE , "ACCOUNT_MANAGEMENT_DELETE"))
					.setMessage(CommonFunction.getLanguae(this,R.string.ACCOUNT_MANAGEMENT_DELETE_MESSAGE , "ACCOUNT_MANAGEMENT_DELETE_MESSAGE"))
					.setCancelable(false)
					.setPositiveButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_OK , "DAIALOG_BUTTON_OK"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// アカウントを削除
									deleted();
								}
							}).setNegativeButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CANCEL , "DAIALOG_BUTTON_CANCEL"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
		catch(Exception e)
		{
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/*
	 * 呼び出し時のアクション
	 * DBから削除
	 * */
	public void deleted()
	{
		// ブックマークID設定
		Favorite favorite = new Favorite();
		favorite.setId(sUserNumber);

		// お気に入りのデータを削除
		MyDBHelper mydbhelper = new MyDBHelper(AccountActivity.this, "NEW", ""+ sUserNumber);
		// Removes the favorites kept under this account's number before the account row itself is
		// deleted.
		mydbhelper.deleteall();

		user.setId(sUserNumber);

		helpers.delete(user);

		// RESULT_CANCELED keeps AccountListActivity open, and its onResume reloads the list
		// without the deleted account.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
}
