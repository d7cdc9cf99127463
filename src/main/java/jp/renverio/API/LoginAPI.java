/*
 * Builds and sends a login request for one user, then turns the JSON reply into session settings
 * that getters expose. The constructor loads keys, URLs and device identifiers. setUid must run
 * before the request because it derives the check key, the domain and the request URL. The other
 * setters and setUserAgent follow, and ApiRequest comes last. ApiRequest posts the fields as form
 * parameters and hands the reply body to JsonParser, which fills the result fields and lists.
 * Those fields and lists are what the getters, getErrorMessage, getSSOUrl and getSSOPostData read
 * afterwards.
 */
package jp.renverio.API;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.SSO.AES;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both the request inputs (mostly defaulting to empty strings) and the parsed reply; fields
 * set only by JsonParser stay null until a reply containing them is parsed.
 */
public class LoginAPI {

	Context context;

	String sApiUrlTemplate;

	String sUserAgent;

	/**
	 * MD5 of user id, GMT time and sMD5Key, built by setUid; sent as ck both to the login API and
	 * in the SSO post data.
	 */
	String sCheckKey;
	String sUid;
	String sDomain;
	/**
	 * Holds the DES-encrypted form produced by setPassword, not the text typed by the user.
	 */
	String sPassword;
	String sCaptchaToken;
	String sCaptcha;
	String sDeviceDistinguishId;
    String sDeviceMacAddress;
    String sIMEI;
    String sUUID;
	String sApplicationId;
	String sLatitude;
	String sLongitude;

	String sAccessKey;

	/**
	 * Loaded from string resources in the constructor; sMD5Key salts the check key and the
	 * user-agent hash, and sDESKey encrypts outgoing and decodes returned passwords.
	 */
	String sMD5Key;
	String sDESKey;
	String sEncryptoMode;
	String sRootUrl;

	/**
	 * Assigned only in setUid, so it stays null if setUid was never called or threw before
	 * reaching that step.
	 */
	String sApiUrl;
    String sUrl;
    String sNewPassword;

    String NewWindowURLPattern;

    /*          シングルサインオンモード時始          */
    String returnCode;
    /* 応答コードの判定                               */
    /*  0：正常                                       */

    String resultAuthResult;
    /* ログイン結果                                   */

    String resultErrorCode;
    /* エラーコード                                   */

    String AutoRedirctURL;
    /* 自動リダイレクト先URL                          */

    String IsExistApprovedAccessApply;
    /* 承認済みアクセス申請の有無                     */

    String sAutologin;
    String TwoAuthCode;
    String Type;
    /* リンク制御タイプ                               */

    String device_other_info;
    /* デバイス情報                          　　     */

    String face;
    /* 顔認証情報                             　      */

    String UserId_InputText;
    /* UserIDのインプットテキスト            　        */

    String Password_InputText;
    /* Passwordのインプットテキスト         　        */

    String SignIn_Button;
    /* サインインボタンID                  　         */

    String Account_Tile_Link_ID;
    /* アカウントタイルリンクボタンID                  */

    String Office365URL;
    /* O365URL　                                      */

    String EX_UserIdInputText;
    /* 従来方式用POST項目名  ユーザID                  */

    String EX_PasswordInputText;
    /* 従来方式用POST項目名  パスワード                */

    String EX_Password_Button;
    /* ユーザID入力後のサインインボタンID              */

    String EX_SignIn_Button;
    /* パスワード入力後のサインインボタンID            */

    String EX_Account_Tile_Link_ID;
    /* アカウントタイルリンクID                        */

    String Ex_Keep_Signin_No_Btn_ID;
    /* サインイン状態を維持しないボタンID              */

    /*        SSOログイン結果 管理台帳をアクティブにするか      */
    String IsActiveAccesslog;

    /*        ユーザパスワード変更のために必要となるエラーメッセージ    */
    String PasswordChangeErrorCode;
    /*  パスワード変更エラーの補足情報                               */
    String PasswordChangeErrorSubInfo;
    /*  パスワード有効期限                                           */
    String PasswordExpire;

    /*        SSOログイン結果 ログインパスワード変更禁止                 */
    String ForbiddenPasswordChange;

    /*      パスワード変更時のエラーメッセージ   */
    String SErrorMessage;

    /*      ユーザ情報  */
    String Password;
    String UserID;

    /*	承認済みアクセス申請キー */
    String ApprovedAccessApplyKey;
    /*	ドメイン特有のサフィックス */
    String SuffixForOnetimeAuthToken;
    /*	フェデレーションタイプ */
    String FederationType;

    /* URLパターン ポップアップ制御用 */
    ArrayList<String> URLPatternUrl
            = new ArrayList<String>();

    /* 別ウィンドウURLパターン 一致判定用 */
    ArrayList<String> NewWindowURLPatternURL
            = new ArrayList<String>();

    /* 共有ブックマークURL */
    ArrayList<String> SharedBookMarkURL
            = new ArrayList<String>();
    /* 共有ブックマークName */
    ArrayList<String> SharedBookMarkNAME
            = new ArrayList<String>();
    /*	汎用SSOとして設定する項目関連	*/
    ArrayList<DeputizeConfig> deputizeConfigArr = new ArrayList<DeputizeConfig>();

    /*	ユーザーのテナント名 */
    String TenantName;
    /**
     * Filled only from a parsed reply; those not given a value in the constructor remain null when
     * the reply lacks them.
     */
    String OperatorUniqueID;
    String IsForbiddenAutoLogin;
    String SignoutSeconds;
    String LockOutSeconds;
    String IsAvailableAttachFilePreview;
    String IsForbiddenPersonalBookMark;
    String IsHideAddressBar;
    String IsAvailableClipboard;
    String IsUseWebViewMode;
    String DriveForbideen;
    String IsForbiddenPrint;
    String IsAcceptOnlyBrowsing;
    String IsValidDevice;

    /* クライアント認証 */
    String sCommonName;
    String sSubject;
    String sSubjectKey;
    String sThumbprint;
    String sClientCertificate;
    /* クライアント認証 */
    /*          シングルサインオンモード時終　         */

	String app_version;
	String target_type;
    String errorinfoMessage, errorinfoMessageCode, errorinfoMessageValidate;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public LoginAPI(Context context) {
		// Resource strings supply keys, root URL, URL template and application id; most other
		// inputs start as empty strings so their request parameters are not null even if a setter
		// is never called.
		this.context = context;
		sMD5Key = context.getString(R.string.md5_key);
		sDESKey = context.getString(R.string.des_key);
		sEncryptoMode = context.getString(R.string.encrypto_mode);
		sRootUrl = context.getString(R.string.root_url);
		sApiUrlTemplate = context.getString(R.string.login_url);

		sCheckKey = "";
		sUid = "";
		sPassword = "";
		sCaptchaToken = "";
		sCaptcha = "";
		sDeviceDistinguishId = "";
		sApplicationId = context.getString(R.string.application_id);
		sLatitude = "";
		sLongitude = "";
		sDomain = "";
        sAccessKey = "";
		sUrl = "";
        sNewPassword = "";
        NewWindowURLPattern = "";
        sAutologin = "";
        TwoAuthCode = "";
        device_other_info = "";
        face              = "";
        UserId_InputText  = "";
        Password_InputText = "";
        SignIn_Button     = "";
        Account_Tile_Link_ID = "";
        Office365URL         = "";
        EX_UserIdInputText   = "";
        EX_PasswordInputText = "";
        EX_Password_Button   = "";
        EX_SignIn_Button     = "";
        EX_Account_Tile_Link_ID = "";
        Ex_Keep_Signin_No_Btn_ID = "";
		// Sent to the API as app_version; target_type is fixed to android for every request.
		app_version = CommonFunction.getVersionCode(context);
		target_type = "android";

		/* SSO用リクエストパラメータ 初期化 */
        ApprovedAccessApplyKey = "";
        SuffixForOnetimeAuthToken = "";
        FederationType = "";
        DriveForbideen  = "";
        IsForbiddenPrint = "";
        IsAcceptOnlyBrowsing = "";
        IsValidDevice = "";
        sCommonName = "";
        sSubject = "";
        sSubjectKey = "";
        sThumbprint = "";
        sClientCertificate = "";

        URLPatternUrl.clear();
        NewWindowURLPatternURL.clear();
        SharedBookMarkURL.clear();
        SharedBookMarkNAME.clear();
        /* SSO用リクエストパラメータ 初期化 */

        /* デバイス識別情報の取得 */
        sDeviceMacAddress = CommonFunction.getMacAddress(context);
        sUUID = CommonFunction.getUUID(context);
        sIMEI = CommonFunction.getIMEI(context, 5, true);
        if (null == sIMEI) {
            sIMEI = "";
        }
        /* デバイス識別情報の取得 */
	}

	/**
	 * ユーザーIDを設定
	 *
	 * @param sUid
	 */
	public void setUid(String sUid, String tenant, String sTimeSource) {
		try {
			// The whole body shares one try block, so an exception is only logged and leaves later
			// fields such as sApiUrl and device_other_info at their earlier values.
			this.sUid = sUid;
			/* チェックキーを生成し設定 */
			sCheckKey = sUid + CommonFunction.getGMTDateTime(context, sRootUrl, sTimeSource, 0) + sMD5Key;
			sCheckKey = MD5.digestMd5(sCheckKey); // MD5変換
			/* ドメインを取り出し、APIのURLに組み込み */
			if (!"".equals(tenant) && tenant != null) {
				this.sDomain = tenant;
			} else {
				this.sDomain = sUid.substring(sUid.indexOf("@") + 1);
			}
			// replaceAll swaps every @DOMAIN@ in the template; the domain acts as a regex
			// replacement string, so a '$' or backslash in it is interpreted rather than copied.
			sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@DOMAIN@", this.sDomain);
			device_other_info = getDeviceOtherInfo();
		} catch (Exception e) {
			/* ログ出力 */
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

    /* デバイス識別情報 設定 */
    public String getDeviceOtherInfo() throws JSONException {
        // Collects Build fields into a JSON object and returns its string form, with sdk_version
        // stored as an integer and the rest as strings. setUid stores the result and ApiRequest
        // sends it as device_info.
        JSONObject device_info = new JSONObject();
        device_info.put("carrier_name", Build.BRAND);
        device_info.put("system_version", Build.VERSION.RELEASE);
        device_info.put("sdk_version", Build.VERSION.SDK_INT);
        device_info.put("platform", Build.HARDWARE);
        device_info.put("device_model", Build.MODEL);
        device_info.put("device_product", Build.PRODUCT);
        device_info.put("device_user_info", Build.USER);
        return device_info.toString();
    }

    /**
     * パスワードをセット
     *
     * @param sPass
     */
    public void setPassword(String sPass) {
        // DES.cipherEncrypt receives sDESKey for both key arguments; on failure the exception is
        // logged and sPassword keeps its previous value, initially an empty string.
        try {
            /* ユーザーから入力されたパスワードをEncryptoする */
            sPassword = DES.cipherEncrypt(sPass, sDESKey, sDESKey);
            // DESキーによる暗号化
        } catch (Exception e) {
            /* ログ出力 */
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    /**
     * デバイス識別IDをセット
     *
     * @param device_distinguish_id
     */
    public void setDeviceDistinguishId(String device_distinguish_id) {
        sDeviceDistinguishId = device_distinguish_id;
    }

    /**
     * 緯度/経度
     */
    public void setLatitude(String latitude) {
        sLatitude = latitude;
    }

    public void setLongitude(String longitude) {
        sLongitude = longitude;
    }

    /**
     * アクセスキー
     */
    public void setAccessKey(String accesskey) {
        sAccessKey = accesskey;
    }

    /**
     * UserAgent
     */
    public void setUserAgent(String UserAgent) {
        // Must be called before ApiRequest, which dereferences this value to append the browser
        // suffix; a null here makes ApiRequest return status 9.
        sUserAgent = UserAgent;
    }

    /*          シングルサインオンモード時始         */
    /**
     * URLパラメータ
     */
    public void setUrl(String browser) {
        sUrl = browser;
    }

    public void setNewPassword(String newpassword) {
        sNewPassword = newpassword;
    }

    public void setAutoLogin(String autologin) {
        sAutologin = autologin;
    }

    public void setTwoAuthCode(String twoauthcode) { TwoAuthCode = twoauthcode; }

    /**
     * クライアント証明書情報をセット
     * @param cn
     */
    public void setCommonName(String cn) {sCommonName = cn; }
    /**
     * These client-certificate values go out with the login request under long names and again in
     * getSSOPostData under short keys.
     */
    public void setSubject(String subject) {sSubject = subject; }
    public void setSubjectKey(String subjectkey) {sSubjectKey = subjectkey; }
    public void setThumbprint(String thumbprint) {sThumbprint = thumbprint; }
    public void setClientCertificate(String clientcertificate) {sClientCertificate = clientcertificate; }
    /**
     * 顔認証
     * @param loginFace
     */
    public void setFace(String loginFace){face = loginFace; }

    /**
     * APIコールを実行
     *
     * @return String[]
     */
    public String[] ApiRequest(ProxyInformation proxy) {
        // Two-slot result. Slot [0] is the status: 9 when building or sending throws, the HTTP
        // manager's own code when that is not 0, 0 for a successful login and 1 otherwise. Slot
        // [1] is the exception message or the raw response body.
        String httpResult[] = new String[2];
        try {
            /* 新パスワードが指定されている場合はパスワード変更を伴う */
            String withPasswordChange = "";
            // A non-empty new password alone turns on password change; the flag is then ACTIVE,
            // otherwise empty.
            if (!"".equals(sNewPassword)) {
                withPasswordChange = "ACTIVE";
            }
            // Every value becomes a form field; appid and application_id both carry
            // sApplicationId, and two_factor_auth_kind is always sent empty.
            Map<String, String> params = new HashMap<String, String>();
            params.put("uid", sUid);// ユーザーID
            params.put("pwd", sPassword);// パスワード
            params.put("ck", sCheckKey);// チェックキー
            params.put("appid", sApplicationId);
            params.put("access_key", sAccessKey);
            params.put("captcha_token", sCaptchaToken);// 認証トークン
            params.put("captcha", sCaptcha);// 認証トークンの答え
            params.put("device_distinguish_id", sDeviceDistinguishId);// デバイス識別ID
            params.put("application_id", sApplicationId);
            params.put("device_mac_address", sDeviceMacAddress);
            params.put("device_uuid", sUUID);
            params.put("device_imei", sIMEI);
            params.put("encrypto_mode", sEncryptoMode);
            params.put("latitude", sLatitude);// 緯度
            params.put("longitude", sLongitude);// 経度
            params.put("output_format", "JSON");// 返り値形式
            params.put("target_type", target_type);
            params.put("is_with_password_change", withPasswordChange);
            params.put("new_password", sNewPassword);
            params.put("is_auto_login", sAutologin);
            params.put("app_version",app_version);
            params.put("two_factor_auth_code", TwoAuthCode);
            params.put("device_info", device_other_info);
            params.put("is_auth_with_client_certificate",sClientCertificate);
            params.put("client_certificate_cn",sCommonName);
            params.put("client_certificate_subject_key",sSubjectKey);
            params.put("client_certificate_subject",sSubject);
            params.put("client_certificate_thumbprint",sThumbprint);
            params.put("face",face);
            params.put("two_factor_auth_kind","");

            // The suffix is appended only when missing, so repeated calls do not stack it;
            // getSSOPostData later hashes this modified value.
            String browserSuffix = "/SateraitoSecurityBrowser";
            if(!sUserAgent.endsWith(browserSuffix)){
                sUserAgent = sUserAgent + browserSuffix;
            }
            /** プロキシ認証の設定(1：利用する) */
            boolean is_proxy_auth = false;
            // The proxy-authentication switch is the stored preference keyed by the third entry of
            // preference_ary_proxy; only the string 1 turns it on, and a missing preference reads
            // as empty.
            String proxy_auth = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    context.getResources().getStringArray(R.array.preference_ary_proxy)[2], "");
            if ("1".equals(proxy_auth)) {
                is_proxy_auth = true;
            }
            httpResult = HttpRequestManager.httpPostRequest(sApiUrl, params, sUserAgent, proxy, is_proxy_auth);
        } catch (Exception e) {
            /* ログ出力 */
            CommonFunction.GenerateLog(e.getMessage());
            httpResult[0] = "9";
            httpResult[1] = e.getMessage();
            return httpResult;
        }
        if (httpResult[0] != "0") {
            /* API接続エラーの場合 */
            return httpResult;
        }
        /* 返り値をJSON解析 */
        JsonParser(httpResult[1]);
        // Success needs both code 0 and auth_result SUCCESS. A body that JsonParser could not
        // parse leaves these null on a first call, which lands in the failure branch. The body
        // stays in slot [1] either way, so the caller can read the server's message.
        if ("0".equals(returnCode) && "SUCCESS".equals(resultAuthResult)) {
            /* ログイン成功                  */
            httpResult[0] = "0";
            httpResult[1] = httpResult[1];
        } else {
            /* ログイン失敗                        */
            /*  - API側の設定に準じたエラーメッセージ  */
            httpResult[0] = "1";
            httpResult[1] = httpResult[1];
        }
        return httpResult;
    }

    /**
     * JSON解析
     *
     * @param text
     */
    private void JsonParser(String text) {
        // Copies reply keys into fields; on a syntax error it logs and returns before touching any
        // field, so values from an earlier parse remain.
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(text);
        } catch (JSONException e) {
            /* JSON解析エラー                           */
            /* ログ出力 */
            Log.d("", "JsonParser:e:" + e.getMessage());
            return;
        }
        returnCode = CommonFunction.JsonParserToString(jsonObj, "code");
        /* ログイン結果パラメータ取得                 */
        resultAuthResult = CommonFunction.JsonParserToString(jsonObj,
                "auth_result");
        resultErrorCode = CommonFunction.JsonParserToString(jsonObj,
                "auth_error_code");

        /*  自動リダイレクト先URL                     */
        AutoRedirctURL = CommonFunction.JsonParserToString(jsonObj,
                "auto_redirect_url");

        // Compared with EXIST in getSSOPostData to choose which secret goes into the auth token.
        IsExistApprovedAccessApply = CommonFunction.JsonParserToString(jsonObj,
                "is_exist_approved_access_apply");

        /*          パスワード変更関連                */
        PasswordChangeErrorCode
                =CommonFunction.JsonParserToString(jsonObj,"password_change_error_code");

        PasswordChangeErrorSubInfo
                = CommonFunction.JsonParserToString(jsonObj,"password_change_error_sub_info");

        PasswordExpire
                = CommonFunction.JsonParserToString(jsonObj,"password_expire");


        /*                ユーザー情報                */
        String pass = CommonFunction.JsonParserToString(jsonObj, "password");
        // The returned password is DES-decoded with the same key pair setPassword uses; an empty
        // value skips decoding and leaves Password unchanged, as does an IOException, which is
        // only logged.
        try {
            if (!"".equals(pass)) {
                Password = DES.cipherDecode(pass, sDESKey, sDESKey);
            }
        } catch (IOException e) {
            Log.d("", "JsonParser:e:" + e.getMessage());
            e.printStackTrace();
        }
        UserID
                = CommonFunction.JsonParserToString(jsonObj, "user_id");
        Log.d("", "user_id:"+UserID);
        ApprovedAccessApplyKey
                = CommonFunction.JsonParserToString(jsonObj,
                "approved_access_apply_key");

        FederationType
                = CommonFunction.JsonParserToString(jsonObj,"federation_type");

        TenantName
                = CommonFunction.JsonParserToString(jsonObj,
                "tenant");
        OperatorUniqueID
                = CommonFunction.JsonParserToString(jsonObj,
                "operator_unique_id");

        SuffixForOnetimeAuthToken
                = CommonFunction.JsonParserToString(jsonObj,"suffix_for_onetime_auth_token");

	    /* デバイス制御の結果 */
        IsValidDevice = CommonFunction.JsonParserToString(jsonObj,
                "is_valid_device");


        //JsonObject:汎用SSO
        JSONObject jobj = CommonFunction.JsonParserToJsonObject(jsonObj, "general_sso");
        // Each non-null deputize config becomes a DeputizeConfig holding its form and button
        // selectors plus one Params per params entry. Results are appended to deputizeConfigArr,
        // which is not cleared here, so a second parse on the same instance adds to the first.
        if (jobj != null) {
            JSONArray deputize_tmp = CommonFunction.JsonParserToJsonArray(jobj, "deputize_configs");
            if (deputize_tmp != null) {
                int arrlen = deputize_tmp.length();
                for (int i = 0; i < arrlen; i++) {
                    JSONObject obj = CommonFunction.JsonArrayToJsonObject(deputize_tmp, i);
                    if (obj != null) {
                        DeputizeConfig deputizeconfig = new DeputizeConfig();

                        deputizeconfig.setActionURL(CommonFunction.JsonParserToString(obj, "action_url"));
                        deputizeconfig.setLoginFormID(CommonFunction.JsonParserToString(obj, "login_form_id"));
                        deputizeconfig.setLoginFormName(CommonFunction.JsonParserToString(obj, "login_form_name"));
                        deputizeconfig.setLoginFormClass(CommonFunction.JsonParserToString(obj, "login_form_class"));
                        deputizeconfig.setLoginBtnID(CommonFunction.JsonParserToString(obj, "login_btn_id"));
                        deputizeconfig.setLoginBtnName(CommonFunction.JsonParserToString(obj, "login_btn_name"));
                        deputizeconfig.setLoginBtnClass(CommonFunction.JsonParserToString(obj, "login_btn_class"));
                        JSONArray params_tmp = CommonFunction.JsonParserToJsonArray(obj, "params");
                        if (params_tmp != null) {
                            int paramslen = params_tmp.length();
                            for (int r = 0; r < paramslen; r++) {
                                JSONObject robj = CommonFunction.JsonArrayToJsonObject(params_tmp, r);
                                Params param_obj = new Params();

                                param_obj.setInputClass(CommonFunction.JsonParserToString(robj, "input_class"));
                                param_obj.setInputID(CommonFunction.JsonParserToString(robj, "input_id"));
                                param_obj.setInputName(CommonFunction.JsonParserToString(robj, "input_name"));
                                param_obj.setInputValue(CommonFunction.JsonParserToString(robj, "input_value"));

                                deputizeconfig.setParamsArr(param_obj);
                            }
                        }
                        deputizeConfigArr.add(deputizeconfig);
                    }
                }
            }
        }

        //JsonObject:Office365_Sign_in
        JSONObject json_office365 = CommonFunction.JsonParserToJsonObject(jsonObj, "o365_sign_in_page_info");
        // Each id and the URL fall back to a built-in default when the reply gives an empty value;
        // if the whole block is absent, the fields keep the constructor's empty strings.
        if (json_office365 != null) {

            /*	ID・ボタンobject Id	*/
            UserId_InputText
                    = CommonFunction.JsonParserToString(json_office365, "userid_box_id");
            if ("".equals(UserId_InputText)) {
                UserId_InputText
                        = "cred_userid_inputtext";
            }
            Password_InputText
                    = CommonFunction.JsonParserToString(json_office365, "pwd_box_id");
            if ("".equals(Password_InputText)) {
                Password_InputText
                        = "cred_password_inputtext";
            }

            SignIn_Button
                    = CommonFunction.JsonParserToString(json_office365, "sign_in_btn_id");
            if ("".equals(SignIn_Button)) {
                SignIn_Button
                        = "cred_sign_in_button";
            }

            Account_Tile_Link_ID
                    = CommonFunction.JsonParserToString(json_office365, "account_tile_link_id");
            if ("".equals(Account_Tile_Link_ID)) {
                Account_Tile_Link_ID
                        = "aad_account_tile_link";
            }


            /*	URL	*/
            Office365URL
                    = CommonFunction.JsonParserToString(json_office365, "url");
            if ("".equals(Office365URL)) {
                Office365URL
                        = "https://login.microsoftonline.com";
            }

            /* Office365従来方式手入力サインインID　POST項目名	*/
            EX_UserIdInputText
                    = CommonFunction.JsonParserToString(json_office365, "new_userid_box_name");
            if ("".equals(EX_UserIdInputText)) {
                EX_UserIdInputText
                        = "loginfmt";
            }

            EX_PasswordInputText
                    = CommonFunction.JsonParserToString(json_office365, "new_pwd_box_name");
            if ("".equals(EX_PasswordInputText)) {
                EX_PasswordInputText
                        = "passwd";
            }

            /* Office365従来方式手入力                      sign_in ボタンID	*/
            EX_Password_Button
                    = CommonFunction.JsonParserToString(json_office365, "new_userid_sign_in_btn_id");
            // The button after the user id and the button after the password fall back to the same
            // id.
            if ("".equals(EX_Password_Button)) {
                EX_Password_Button
                        = "idSIButton9";
            }

            EX_SignIn_Button
                    = CommonFunction.JsonParserToString(json_office365, "new_pwd_sign_in_btn_id");
            if ("".equals(EX_SignIn_Button)) {
                EX_SignIn_Button
                        = "idSIButton9";
            }

            EX_Account_Tile_Link_ID
                    = CommonFunction.JsonParserToString(json_office365, "new_account_tile_link_id");
            if ("".equals(EX_Account_Tile_Link_ID)) {
                EX_Account_Tile_Link_ID
                        = "aadTile";
            }

            Ex_Keep_Signin_No_Btn_ID
                    = CommonFunction.JsonParserToString(json_office365, "new_keep_signin_no_btn_id");
            if ("".equals(Ex_Keep_Signin_No_Btn_ID)) {
                Ex_Keep_Signin_No_Btn_ID
                        = "idBtn_Back";
            }
        }

        /*  JsonObject:コンテナ拡張API始            */
        JSONObject json_sso_client =
                CommonFunction.JsonParserToJsonObject(jsonObj, "sso_client");
        // Fields read here stay null when the block is missing, except DriveForbideen,
        // IsForbiddenPrint and IsAcceptOnlyBrowsing, which keep the constructor's empty strings.
        if (null != json_sso_client) {
            IsUseWebViewMode
                    = CommonFunction.JsonParserToString(json_sso_client, "is_use_webview_mode");
            IsForbiddenAutoLogin
                    = CommonFunction.JsonParserToString(json_sso_client, "is_forbidden_auto_login");
            DriveForbideen
                    = CommonFunction.JsonParserToString(json_sso_client, "is_forbidden_save_to_drive");
            SignoutSeconds
                    = CommonFunction.JsonParserToString(json_sso_client, "signout_seconds");
            LockOutSeconds
                    = CommonFunction.JsonParserToString(json_sso_client, "lockout_seconds");
            IsActiveAccesslog
                    = CommonFunction.JsonParserToString(json_sso_client, "is_active_access_log");
            IsAvailableAttachFilePreview
                    = CommonFunction.JsonParserToString(json_sso_client,"is_available_attachfile_preview");
            IsForbiddenPersonalBookMark
                    = CommonFunction.JsonParserToString(json_sso_client, "is_forbidden_personal_bookmark");
            IsHideAddressBar
                    = CommonFunction.JsonParserToString(json_sso_client, "is_hide_address_bar");
            IsAvailableClipboard
                    = CommonFunction.JsonParserToString(json_sso_client, "is_available_clipboard");
            IsForbiddenPrint
                    = CommonFunction.JsonParserToString(json_sso_client, "is_forbidden_print");
            IsAcceptOnlyBrowsing
                    = CommonFunction.JsonParserToString(json_sso_client, "is_accept_only_browsing");
            JSONObject json_link_control =
                    CommonFunction.JsonParserToJsonObject(json_sso_client, "link_control");
            // link_control gives the link type and two URL pattern lists, which are appended, not
            // replaced, on each parse; NewPattern later compiles the new_window_url_pattern
            // entries as regular expressions.
            if (null != json_link_control) {
                Type
                        = CommonFunction.JsonParserToString(json_link_control, "type");
                JSONArray Patternjson_new_window_url_pattern
                        = CommonFunction.JsonParserToJsonArray(json_link_control, "new_window_url_pattern");
                if (null != Patternjson_new_window_url_pattern) {
                    for (int i = 0; i < Patternjson_new_window_url_pattern.length();
                         i++) {
                        JSONObject PatternNewWindowURLJsonObj
                                = CommonFunction.JsonArrayToJsonObject(Patternjson_new_window_url_pattern, i);
                        if (null != PatternNewWindowURLJsonObj) {
                            /* 別ウィンドウURLパターン                     */
                            NewWindowURLPatternURL.add(CommonFunction.JsonParserToString(PatternNewWindowURLJsonObj, "url"));
                        }
                    }
                }

                JSONArray Patternjson_url_pattern
                        = CommonFunction.JsonParserToJsonArray(json_link_control, "url_pattern");
                if (null != Patternjson_url_pattern) {
                    for (int i = 0; i < Patternjson_url_pattern.length(); i++) {
                        JSONObject PatternJsonObj
                                = CommonFunction.JsonArrayToJsonObject(Patternjson_url_pattern, i);
                        if (null != PatternJsonObj) {
                            URLPatternUrl.add(CommonFunction.JsonParserToString(PatternJsonObj, "url"));
                        }
                    }
                }
            }
            /* 共有ブックマーク                           */
            JSONArray json_shared_bookmarks
                    = CommonFunction.JsonParserToJsonArray(json_sso_client, "shared_bookmarks");
            // An entry adds to both SharedBookMarkNAME and SharedBookMarkURL or to neither,
            // keeping the lists index-aligned: the name at index i belongs to the URL at index i.
            if (null != json_shared_bookmarks) {
                for (int i = 0; i < json_shared_bookmarks.length(); i++) {
                    JSONObject JsonObj_bookmarks
                            = CommonFunction.JsonArrayToJsonObject(json_shared_bookmarks, i);
                    JSONObject JsonObject_bookmarks = CommonFunction.JsonParserToJsonObject(
                            JsonObj_bookmarks, "bookmark");
                    if (null != JsonObject_bookmarks) {
                        SharedBookMarkNAME.add(CommonFunction.JsonParserToString(JsonObject_bookmarks, "name"));
                        SharedBookMarkURL.add(CommonFunction.JsonParserToString(JsonObject_bookmarks, "url"));
                    }
                }
            }
        }
        /* JsonObject:コンテナ拡張API終 */
    }
    /*          シングルサインオンモード時終         */

    /**
     * エラーメッセージ取得
     *
     * @return String
     */
    public String getErrorMessage(){
        // Delegates code mapping to CommonFunction.getErrorCode with the auth error code and the
        // reply code. Only a result of 1 also loads the password-change message, so
        // PassChangeerror is filled only after this method has returned 1.
        String result;
        /* エラーコードの判定 */
        result = CommonFunction.getErrorCode(
                resultErrorCode,returnCode,0,context);
        if ("1".equals(result)) {
            /* パスワード変更エラーメッセージ取得 */
            SErrorMessage
                    = CommonFunction.getPassErrorMessage(PasswordChangeErrorCode, context);
        }
        return result;
    }

    /* コンテナ拡張API判定取得   */
    public String IsUseWebViewMode(){
        // Getters return the parsed strings exactly as read; null means no reply carrying the
        // value has been parsed.
        return IsUseWebViewMode;
    }
    public String Type(){
        return Type;
    }
    public String IsForbiddenPersonalBookMark(){
        return IsForbiddenPersonalBookMark;
    }
    public String IsAvailabeAttachFilePreview(){
        return IsAvailableAttachFilePreview;
    }
    public String IsAvailableClipboard(){
        return IsAvailableClipboard;
    }
    public String IsHideAddressBar(){
        return IsHideAddressBar;
    }
    public String IsForbiddenPrint(){
        return IsForbiddenPrint;
    }
    public String IsAcceptOnlyBrowsing(){
        return IsAcceptOnlyBrowsing;
    }
    public String IsValidDevice() { return IsValidDevice; }
    public String OperatorUniqueid() {
        return OperatorUniqueID;
    }
    /*	管理台帳を使用するか	*/
    public String IsActiveAccesslog(){
        return IsActiveAccesslog;
    }
    /*   ユーザーパスワード変更時のエラーメッセージ*/
    public String PassChangeerror() {
        return SErrorMessage;
    }

    public String IsForbiddenAutoLogin(){
        return IsForbiddenAutoLogin;
    }

    /*	タイムアウト時間	*/
    public String IsSignoutSeconds(){
        return SignoutSeconds;
    }
    /*   ユーザー情報*/
    public String Password() {
        return Password;
    }
    public String UserID() {
        return UserID;
    }


    /*  自動リダイレクト先URL 取得*/
    public String IsAutoRedirctURL(){
        return AutoRedirctURL;
    }
    /*   アカウントロックの期限の取得     */
    public String IsLockOutSeconds(){
        return LockOutSeconds;
    }
    /*   パスワード変更禁止               */
    public String IsForbiddenPasswordChange(){
        return ForbiddenPasswordChange;
    }

    /* O365 ユーザーID インプットテキスト 取得 */
    public String get_UserId_InputText() {
        // Element ids and names for the sign-in page, taken from the reply or from the defaults
        // chosen in JsonParser.
        return UserId_InputText;
    }

    /* O365 パスワード インプットテキスト 取得 */
    public String get_Password_InputText() {
        return Password_InputText;
    }

    /* O365 サインインボタン ボタンID 取得 */
    public String get_SignIn_Button() {
        return SignIn_Button;
    }
    /* O365 アカウントタイルリンクボタン ボタンID 取得 */
    public String get_Account_Tile_Link_ID() {
        return Account_Tile_Link_ID;
    }
    /* O365 URL 取得 */
    public String get_Office365URL(){
        return Office365URL;
    }
    /* O365 従来方式手入力 ユーザID取得 */
    public String get_EX_UserId_InputText() {
        return EX_UserIdInputText;
    }
    /* O365 従来方式手入力 パスワード取得 */
    public String get_EX_Password_InputText() {
        return EX_PasswordInputText;
    }
    /* O365 パスワード入力後のサインイン　取得 */
    public String get_EX_SignIn_Button() {
        return EX_SignIn_Button;
    }
    /* O365 アカウントタイルリンクID　取得 */
    public String get_EX_Account_Tile_Link_ID() {
        return EX_Account_Tile_Link_ID;
    }
    /* O365 ユーザID入力後のサインイン　取得 */
    public String get_EX_Password_Button() {
        return EX_Password_Button;
    }
    /* O365 サインイン状態を維持するか(NO) 取得 */
    public String get_Ex_Keep_Signin_No_Btn_ID() {
        return Ex_Keep_Signin_No_Btn_ID;
    }
    /*	承認済みアクセス申請キー 取得	*/
    public String getApprovedAccessApplyKey() {
        return ApprovedAccessApplyKey;
    }

    /*	ドメイン特有のサフィックス	*/
    public String getSuffixForOnetimeAuthToken(){
        return SuffixForOnetimeAuthToken;
    }

    /*	フェデレーションタイプ	*/
    public String getFederationType(){
        return FederationType;
    }

    /*	承認済みアクセス申請の有無	*/
    public String getIsExistApprovedAccessApply(){
        return IsExistApprovedAccessApply;
    }

    /* URLパターン 取得 */
    public ArrayList<String> URLPatternUrl() {
        // List getters return the instance's own lists, not copies, so a caller's changes are seen
        // by NewPattern and by later reads.
        return URLPatternUrl;
    }

    /* 別ウィンドウURLパターン 取得        */
    public ArrayList<String> NewWindowURLPatternURL() {
        return NewWindowURLPatternURL;
    }
    /* ブックマークURL 取得 */
    public ArrayList<String> SharedBookMarkUrl() {
        return SharedBookMarkURL;
    }
    /* ブックマークName 取得 */
    public ArrayList<String> SharedBookMarkName() {
        return SharedBookMarkNAME;
    }
    /*	汎用SSO	取得	*/
    public ArrayList<DeputizeConfig> DeputizeConfigArray(){
        return deputizeConfigArr;
    }
    /* ドライブへの保存禁止 取得 */
    public String IsDriveForbideen() {
        return DriveForbideen;
    }
    /*	ユーザーのテナント名 取得 */
    public String TenantName() {
        return TenantName;
    }
    /* 認証エラーコード 取得 */
    public String IsResultErrorCode() { return resultErrorCode; }

    /* シングルサインオン用URL取得 */
    public String getSSOUrl(Context context) {
        // Joins the root URL and the sso_url resource, then replaces @TENANT@ with the parsed
        // tenant. replaceAll throws NullPointerException when TenantName is null, so a reply
        // carrying a tenant must have been parsed first.
        String SSOUrl = sRootUrl + context.getString(R.string.sso_url);
        SSOUrl = SSOUrl.replaceAll("@TENANT@", TenantName);
        return SSOUrl;
    }

    /**
     * シングルサインオン用POSTパラメータ取得
     *
     * @param context
     * @param pass
     * @return
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public Map<String, String> getSSOPostData(Context context, String pass) throws GeneralSecurityException, UnsupportedEncodingException {
        // Relies on state from setUid (sUid, sCheckKey), from ApiRequest (the suffixed sUserAgent)
        // and from JsonParser (the approval flag and key, and the new-window patterns).
        Map<String, String> m = new HashMap<String, String>();
        final byte[] keyBytes = context.getString(R.string.aes_key).getBytes("UTF-8");

        String authToken, userid, key, compare, uaHashValue;
        // With an approved access application, the token secret is ApprovedAccessApplyKey tagged
        // with class_acsk; otherwise it is the supplied password tagged with class_pass. The
        // plaintext is applicationId:tag:secret, AES-encrypted with the aes_key resource and
        // Base64-encoded.
        if ("EXIST".equals(IsExistApprovedAccessApply)) {
            //承認済みアクセス申請キー
            key = ApprovedAccessApplyKey;
            compare = context.getString(R.string.class_acsk);
        } else {
            //パスワード
            key = pass;
            compare = context.getString(R.string.class_pass);
        }
        // Base64.DEFAULT wraps long output with line breaks and ends it with a newline, so
        // authtoken and uid are posted with them.
        authToken = Base64.encodeToString(AES.encrypt(keyBytes,
                (context.getString(R.string.application_id) + ":" + compare + ":" + key).getBytes("UTF-8")
        ), Base64.DEFAULT);
        userid = Base64.encodeToString(AES.encrypt(keyBytes, sUid.getBytes("UTF-8")), Base64.DEFAULT);
        uaHashValue = MD5.digestMd5(sUserAgent + sMD5Key);

        //POSTパラメータ
        m.put("appid", sApplicationId);
        m.put("authtoken", authToken);
        m.put("uid", userid);
        m.put("ck", sCheckKey);
        m.put("encrypto_mode", sEncryptoMode);
        //クライアント認証
        m.put("cn", sCommonName);
        m.put("sbjky", sSubjectKey);
        m.put("sbj", sSubject);
        m.put("tp", sThumbprint);
        m.put("athcc", sClientCertificate);

        /*  - uahash 判定表                               */
        /*   - URLパターンマッチ:Blank                    */
        /*   - 上記以外:uahash指定                        */
        String uaHash = "";
        // uahash is the MD5 of the user agent plus sMD5Key and is sent only when the SSO URL
        // matches no new-window pattern; when the URL would open in a separate window, the field
        // is sent empty.
        if (!NewPattern(getSSOUrl(context))) {
            uaHash = uaHashValue;
          }
        m.put("uahash", uaHash);
        return m;
    }
    /**
     *  別ウィンドウURLパターン判定
     * @param url　判定パターン
     * @return　true：別ウィンドウ false:同一ウィンドウ
     */
    public boolean NewPattern(String url){
        // Returns true as soon as a non-empty pattern finds a match anywhere in the url, because
        // find needs no whole-string match; empty patterns are skipped and an empty list gives
        // false. For example, pattern sso against url x/sso/y gives true. Patterns are compiled on
        // each call, and an invalid one throws PatternSyntaxException out of this method.
        int len = NewWindowURLPatternURL.size();
        if (0 != len) {
            for (int i = 0; i < len; i++) {
                String pattern = NewWindowURLPatternURL.get(i);
                if (!"".equals(pattern)) {
                    Pattern p = Pattern.compile(pattern);
                    Matcher m = p.matcher(url);
                    /*	ヒットした場合　*/
                    if (m.find()) {
                        if (!"".equals(pattern)) {
                            return true;
                        }
                        return false;
                    } else if (1 == len - i) {
                        /* ヒットせず、かつ、パターンを最後まで見て一致しなかった場合 */
                        return false;
                    }
                }
            }
        }
        return false;
    }
}
