/*
 * Application-wide holder for session state, and a copier of LoginAPI results into static
 * BundleContents fields. setLoginAPIValue reads settings from a LoginAPI and stores them in
 * BundleContents, turning missing URL and bookmark lists into a list holding one empty string,
 * choosing between the API password and the one passed in, and deriving the sign-out and lock-out
 * seconds. The other methods get and set fields such as the user agent, WebView state, auto-login,
 * lock and forced sign-out flags, domain, token text and a Calendar, for any code that reaches the
 * Application object.
 */
package jp.renverio.SSO;

import android.app.Application;

import java.util.ArrayList;
import java.util.Calendar;

import jp.renverio.API.LoginAPI;
import jp.renverio.CSI.BundleContents;

/**
 * ユーザエージェント、ステータス、自動ログインのフラグ設定クラス
 */
public class FavoriteLoadURL extends Application  {

	// ステータス
	private String myState 	= "";

	// ユーザエージェント
	private String UserAgent = "";

	// 自動ログインフラグ
	private boolean myLogin = false;

	//ロック中フラグ、強制ログアウトフラグ
	private boolean LockCheack = false;
	/**
	 * Both flags start false and change only through setLockCheack and setForced.
	 */
	private boolean ForcedTermination = false;

	// 自動ログイン時のドメイン保持
	private String sDomain;

	/**
	 * These start null until setAuthTokenbase64Text or setCalendar is called.
	 */
	private String AuthTokenbase64Text;
	private Calendar nowcal;

	//Javaでloginapiのstaticの値を格納する関数
	public void setLoginAPIValue(LoginAPI api, String password)
	{
		// Url Pattern
		BundleContents.URLPATTERNURL = new ArrayList<String>(CheckNull(api.URLPatternUrl()));

		//Url Pattern NewWindow
		BundleContents.NEWWINDOWURL = new ArrayList<String>(CheckNull(api.NewWindowURLPatternURL()));

		// Shred Link
		BundleContents.SHAREDBMURL = new ArrayList<String>(CheckNull(api.SharedBookMarkUrl()));

		// Each list passes through CheckNull and is copied into a new ArrayList, so BundleContents
		// gets neither null nor an empty list.
		BundleContents.SHAREDBMNAME = new ArrayList<String>(CheckNull(api.SharedBookMarkName()));

		// Forbidden PersonalBookMark
		BundleContents.FORBIDDENBOOKMARK = api.IsForbiddenPersonalBookMark();

		// Hide AddressBar
		BundleContents.HIDEADDRESSBAR = api.IsHideAddressBar();

		// Available AttachFile Preivew
		BundleContents.FILEPREVIEW = api.IsAvailabeAttachFilePreview();

		// AvailableClipboard
		BundleContents.CLIPBOARD = api.IsAvailableClipboard();

		// Forbidden Print
		BundleContents.PRINT = api.IsForbiddenPrint();

		// Operator UniqueID
		BundleContents.UNIQUID = api.OperatorUniqueid();

		// Active_Accesslog
		BundleContents.ACCESSLOG = api.IsActiveAccesslog();

		//LinkControl
		BundleContents.LINKCONTROL = api.Type();

		// Sign_out_Seconds
		String signout = api.IsSignoutSeconds();

		// Lock_out_Seconds
		String lock = api.IsLockOutSeconds();

		// Password
		String apiPassword = api.Password();

		// The API's password is used when it is non-empty; otherwise the password passed in is
		// kept. Calling equals on the literal tolerates null, so a null apiPassword still reaches
		// the fallback.
		if("".equals(apiPassword) || apiPassword == null)
		{
            BundleContents.PASSWORD = password;
		}
		else
		{
			BundleContents.PASSWORD = apiPassword;
		}

		// UserID
		BundleContents.USERID = api.UserID();

		// MailAddress (UserID)
		BundleContents.MAILADDRESS = api.UserID();

		// AutoRedirctURL
		BundleContents.AUTOREDIRECTURL = api.IsAutoRedirctURL();

		// Forbidden Password Change
		BundleContents.PASSCHANGE = api.IsForbiddenPasswordChange();

		// User ID Input Text
		BundleContents.USERIDINPUTTEXT = api.get_UserId_InputText();
		// Password Input Text
		BundleContents.PASSINPUTTEXT = api.get_Password_InputText();
		// Sign In Button
		BundleContents.SIGNINBUTTON = api.get_SignIn_Button();
		// Account Title Link ID
		BundleContents.ACCOUNTTITLEID = api.get_Account_Tile_Link_ID();
		//office365url
		BundleContents.OFFICE365URL = api.get_Office365URL();
		//EXログイン情報
		BundleContents.EXUSERIDINPUTTEXT = api.get_EX_UserId_InputText();
		BundleContents.EXPASSINPUTTEXT = api.get_EX_Password_InputText();
		BundleContents.EXPASSBTN = api.get_EX_Password_Button();
		BundleContents.EXSIGNINBTN = api.get_EX_SignIn_Button();
		BundleContents.EXACCOUNTTITLEID = api.get_EX_Account_Tile_Link_ID();
		BundleContents.EXKEEPSIGNINNOBTNID = api.get_Ex_Keep_Signin_No_Btn_ID();

		BundleContents.FEDTYPE = api.getFederationType();
		BundleContents.ACCESSKEY = api.getApprovedAccessApplyKey();
		BundleContents.ONETIMETOKEN = api.getSuffixForOnetimeAuthToken();
		BundleContents.ACCESSAPPLY = api.getIsExistApprovedAccessApply();
		BundleContents.DRIVEFORBIDDEN = api.IsDriveForbideen();
		BundleContents.TENANT = api.TenantName();
		// SignoutSeconds stays 0 unless no lock-out value is given, in which case it takes the
		// parsed sign-out value.
		int SignoutSeconds = 0;
		int LockoutSeconds = 0;
		int ParsedSignoutSeconds = 0;

		// Sign_out_Seconds
		if(!"".equals(signout) && signout != null)
		{
			// Non-numeric text makes parseInt throw out of this method; negative values are
			// clamped to 0.
			ParsedSignoutSeconds = Integer.parseInt(signout);
			if(ParsedSignoutSeconds < 0)
			{
				ParsedSignoutSeconds = 0;
			}

		}

		// Lock_out_Seconds
		if(!"".equals(lock) && lock != null)
		{
			// When a lock-out value is given, sign-out seconds become 0; for example, signout
			// "600" with lock "300" stores 0 and 300, while signout "600" with no lock stores 600
			// and 0.
			LockoutSeconds = Integer.parseInt(lock);
			if(LockoutSeconds < 0)
			{
				LockoutSeconds = 0;
			}
		}
		else
		{
			// ロックアウト秒数の指定がない場合のみサインアウト秒数を使う
			SignoutSeconds = ParsedSignoutSeconds;
		}

		BundleContents.SIGNOUTSECOND = SignoutSeconds;
		BundleContents.LOCKOUTSECOND  = LockoutSeconds;

		BundleContents.DEPUTIZECONFIGARRAY = api.DeputizeConfigArray();

		BundleContents.ISACCEPTONLYBROWSING = api.IsAcceptOnlyBrowsing();

		BundleContents.ISVALIDDEVICE = api.IsValidDevice();
	}

	public String getUserAgent()
	{
		return UserAgent;
	}

	/**
	 * WebViewのステータスを取得する
	 * @return String MyState::ステータス
	 */
	public String getState()
	{
		return myState;
	}

	// 自動ログイン時のドメイン保持
	public String getsDomain()
	{
		return sDomain;
	}

	public String getAuthTokenbase64Text()
	{
		return AuthTokenbase64Text;
	}


	/**
	 * 自動ログインのフラグを取得する
	 * @return boolean myLogin::自動ログインのフラグ
	 */
	public boolean getLogin()
	{
		return myLogin;
	}

	public boolean getLockCheack()
	{
		return LockCheack;
	}

	public boolean getForced()
	{
		return ForcedTermination;
	}

	public Calendar getCalendar(){
		return nowcal;
	}

	public void setUserAgent(String ua)
	{
		UserAgent = ua;
	}

	/**
	 * WebViewのステータスのフラグを設定する
	 * @param mystat:ステータス
	 * @return なし
	 */
	public void setState(String mystat)
	{
		myState = mystat;
	}

	public void setsDomain(String domain)
	{
		sDomain = domain;
	}

	/**
	 * 自動ログインのフラグを設定する
	 * @param bLog:自動ログインをするかどうかのboolean
	 * @return なし
	 */
	public void setLogin(boolean bLog)
	{
		myLogin = bLog;
	}

	public void setCalendar(Calendar cal)
	{
		nowcal = cal;
	}

	public void setAuthTokenbase64Text(String text)
	{
		AuthTokenbase64Text = text;
	}

	/**
	 * ロックアウトのフラグを設定する
	 * @param bLockCheack:ロックアウトをするかどうかのboolean
	 * @return なし
	 */
	public void setLockCheack(boolean bLockCheack)
	{
		LockCheack = bLockCheack;
	}

	/**
	 * 強制ログアウトのフラグを設定する
	 * @param bForced:強制ログアウトをするかどうかのboolean
	 * @return なし
	 */
	public void setForced(boolean bForced)
	{
		ForcedTermination = bForced;
	}

	/**
	 * Returns the list unchanged when it has entries; null or empty becomes a new list holding one
	 * empty string, for example null gives [""], so element 0 always exists.
	 */
	public ArrayList<String> CheckNull(ArrayList<String> checkarray)
	{
		if(checkarray == null || checkarray.size() == 0)
		{
			checkarray = new ArrayList<String>();
			checkarray.add("");
		}

		return checkarray;
	}
}
