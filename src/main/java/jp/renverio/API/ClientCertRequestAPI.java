/*
 * Submits an application with a comment, location and device details as a form POST, and reads an
 * apply key and approval status from the JSON reply. The constructor collects device identifiers
 * and the app version once. setUid builds the check key from a fetched GMT time, the
 * domain-specific URL and a JSON description of the device. ApiRequest joins the identifiers,
 * posts all fields through HttpRequestManager and, on a "0" code, copies the returned key and
 * status into the fields read by the getters.
 */
package jp.renverio.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientCertRequestAPI {

    Context context;
    //設定系
    String sRootUrl,sApiUrlTemplate;
    String sApiUrl;
    String sMD5Key;

    // API用
    String sDeviceMacAddress,sUUID,sIMEI,sCheckKey,sUid,sApplyComment, sApplicationId,sUserAgent,sLatitude,sLongitude;
    String sDomain;
    String app_version;
    /**
     * Empty until a request succeeds and not cleared by a later failure, so the getters show the
     * last successful result.
     */
    String sClientCertApplyKey,sClientCertApprovalStatus;

    // 追加属性情報
    String device_other_info;

    // APIリターン用
    String returnCode;
    String returnMsg;
    String resultClientCertApplyKey;
    String resultClientCertApprovalStatus;
    String resultAuthResult;

    public ClientCertRequestAPI(Context context)
    {
        this.context = context;

        // 設定系の値を格納
        this.sMD5Key = context.getString(R.string.md5_key);
        this.sRootUrl = context.getString(R.string.root_url);
        this.sApiUrlTemplate = context.getString(R.string.request_clientcert_api_url);

        // API変数初期化
        sCheckKey = sUid = sApplyComment = "";
        sApplicationId = context.getString(R.string.application_id);
        sLatitude = "";
        sLongitude = "";
        sDomain="";
        sClientCertApplyKey=sClientCertApprovalStatus="";
        device_other_info = "";

        // 端末情報
        sDeviceMacAddress = CommonFunction.getMacAddress(context);
        sUUID = CommonFunction.getUUID(context);
        // A null IMEI is turned into an empty string so ApiRequest can skip it when joining
        // identifiers.
        sIMEI = CommonFunction.getIMEI(context,
                TelephonyManager.PHONE_TYPE_GSM, true);
        if(sIMEI == null)
            sIMEI = "";
        app_version = CommonFunction.getVersionCode(context);
    }

    /**
     * ユーザ情報設定
     */
    public void setUid(String sUid, String sDomain, String sUserAgent)
    {
        try {
            this.sUid = sUid;
            //タイムスタンプ認証対応
            String sCurrentTime = CommonFunction.getGMTDateTime(context, sRootUrl, sUserAgent, 0);
            this.sCheckKey = sUid + sCurrentTime + sMD5Key;
            this.sCheckKey = MD5.digestMd5(this.sCheckKey);
            if(sDomain != null && !"".equals(sDomain)) {
                this.sDomain = sDomain;
            }
            else {
                this.sDomain = sUid.substring(sUid.indexOf("@")+1);
            }
            this.sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@DOMAIN@", this.sDomain);

            // Runs last, so a JSONException here is logged after the domain and URL are already
            // set; an exception in an earlier step leaves the URL unset.
            this.device_other_info = getDeviceOtherInfo();
        }catch(Exception e)
        {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    /**
     * デバイス情報設定
     */
    public String getDeviceOtherInfo() throws JSONException {
        // Filled from Build fields: carrier_name takes Build.BRAND, and sdk_version is stored as a
        // number while the rest are strings.
        JSONObject json = new JSONObject();

        json.put("carrier_name", Build.BRAND);
        json.put("system_version", Build.VERSION.RELEASE);
        json.put("sdk_version",Build.VERSION.SDK_INT);
        json.put("platform", Build.HARDWARE);
        json.put("device_model", Build.MODEL);
        json.put("device_product", Build.PRODUCT);
        json.put("device_user_info", Build.USER);

        return json.toString();
    }

    /**
     * 申請コメント設定
     */
    public void setApplyComment(String sApplyComment)
    {
        this.sApplyComment = sApplyComment;
    }

    /**
     * 緯度設定
     */
    public void setLatitude(String sLatitude)
    {
        this.sLatitude = sLatitude;
    }

    /**
     * 経度設定
     */
    public void setLongitude(String sLongitude)
    {
        this.sLongitude = sLongitude;
    }

    /**
     * UserAgent設定
     */
    public void setUserAgent(String sUserAgent)
    {
        this.sUserAgent = sUserAgent;
    }
    /**
     * ClientCert申請キー取得
     */
    public String getClientCertApplyKey ()
    {
        return this.sClientCertApplyKey ;
    }
    /**
     * ClientCert承認ステータス取得
     */
    public String getClientCertApprovalStatus ()
    {
        return this.sClientCertApprovalStatus ;
    }

    /**
     * API実行
     */
    public String[] ApiRequest(ProxyInformation proxyInformation)
    {
        String[] strReturn = new String[2];
        try {
            Log.d("","ApiRequest:1");

            // Joins MAC address, UUID and IMEI with commas, skipping empty ones, e.g. MAC "a1",
            // UUID "", IMEI "35" gives "a1,35". With all three empty the field is sent empty.
            String sDeviceDistinguishIds = this.sDeviceMacAddress;
            if(!"".equals(this.sUUID) )
            {
                if(!"".equals(sDeviceDistinguishIds)) {
                    sDeviceDistinguishIds += ",";
                }
                sDeviceDistinguishIds += this.sUUID;
            }
            if(!"".equals(this.sIMEI) )
            {
                if(!"".equals(sDeviceDistinguishIds)) {
                    sDeviceDistinguishIds += ",";
                }
                sDeviceDistinguishIds += this.sIMEI;
            }
            Map<String,String> postData = new HashMap<String,String>();
            postData.put("ck", sCheckKey);
            postData.put("uid", sUid);
            postData.put("device_distinguish_ids", sDeviceDistinguishIds);
            postData.put("appid", sApplicationId);
            postData.put("latitude", sLatitude);
            postData.put("longitude", sLongitude);
            postData.put("apply_comment", sApplyComment);
            postData.put("output_format", "JSON"); 	// 返却されるデータのフォーマット形式
            postData.put("os_kind", "android"); 	// OS種別
            postData.put("app_version", app_version); 	// アプリバージョン情報
            // Holds the JSON from getDeviceOtherInfo, or stays empty if setUid did not reach that
            // step.
            postData.put("device_info", device_other_info); 	//　その他デバイス情報

            // "/SateraitoSecurityBrowser"を付加
            if (!this.sUserAgent.endsWith("/SateraitoSecurityBrowser")) {
                // Checked first so repeated requests do not add the suffix twice; a user agent
                // never set throws here and the call returns code 9.
                this.sUserAgent += "/SateraitoSecurityBrowser";
            }
            Log.d("","ApiRequest:sUserAgent:"+sUserAgent);

            boolean useProxy = false;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The third key of preference_ary_proxy holds the proxy flag; only "1" enables it.
            String proxyAuth = sp.getString(context.getResources().getStringArray(R.array.preference_ary_proxy)[2], "");
            if("1".equals(proxyAuth))
                useProxy = true;

            // POSTリクエスト
            strReturn = HttpRequestManager.httpPostRequest(sApiUrl, postData, sUserAgent, proxyInformation, useProxy);
            Log.d("","ApiRequest:strReturn:"+strReturn[0]);
            Log.d("","ApiRequest:strReturn:"+strReturn[1]);
            //　URLconnection 正常
            if(strReturn[0] == "0") {
                ParseApiResponse(strReturn[1]);
                // Only a success code updates the apply key and approval status; with code "1" the
                // getters keep returning what they held before.
                if(returnCode.equals("0"))
                {
                    //認証・申請成功
                    this.sClientCertApplyKey = resultClientCertApplyKey;
                    this.sClientCertApprovalStatus = resultClientCertApprovalStatus;
                    strReturn[0] = "0";
                }
                else {
                    //認証・申請失敗
                    strReturn[0] = "1";
                }
                strReturn[1] = strReturn[1];
            }
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
            strReturn[0] = "9";
            strReturn[1] = e.getMessage();
        }
        return strReturn;
    }

    /**
     * APIからの戻り値を解析する
     * @param strjson
     */
    private void ParseApiResponse(String strjson)
    {
        JSONObject result;
        try {
            // Invalid JSON returns early and leaves the result fields from any earlier parse.
            // Before the first parse returnCode is null, so ApiRequest's equals call then throws
            // and yields code 9.
            result = new JSONObject(strjson);
        } catch (JSONException e) {
            Log.d("","JsonParser:e:"+e.getMessage());
            return;
        }
        Log.d("","result:"+strjson);

        returnCode = CommonFunction.JsonParserToString(result, "code");
        returnMsg = CommonFunction.JsonParserToString(result, "msg");
        resultClientCertApplyKey = CommonFunction.JsonParserToString(result, "clientcert_apply_key");
        resultClientCertApprovalStatus = CommonFunction.JsonParserToString(result, "clientcert_approval_status");

    }

    /**
     * 操作エラーメッセージを返します
     */
    public String getErrorMessage()
    {
        return returnMsg;
    }
}
