/*
 * Posts a status value for a unique ID as a form POST and reads a JSON reply. setUid fixes the
 * domain and URL, and the setters fill the unique ID, status, location and user agent. ApiRequest
 * builds a fresh check key from the current GMT time, posts the fields through HttpRequestManager
 * and maps the parsed code onto the returned status. The message from the last reply stays
 * available through getErrorMessage.
 */
package jp.renverio.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientCertChangeStatusAPI {

    Context context;
    //設定系
    String sRootUrl,sApiUrlTemplate;
    String sApiUrl;
    String sMD5Key;

    // API用
    String sUniqueID,sUid, sApplicationId,sUserAgent,sStatus,sLatitude,sLongitude;
    String sDomain;
    String app_version;

    // APIリターン用
    String returnCode,returnMsg;

    public ClientCertChangeStatusAPI(Context context)
    {
        this.context = context;

        // 設定系の値を格納
        this.sMD5Key = context.getString(R.string.md5_key);
        this.sRootUrl = context.getString(R.string.root_url);
        this.sApiUrlTemplate = context.getString(R.string.changestatus_clientcert_api_url);

        // API変数初期化
        sStatus = "";
        sApplicationId = context.getString(R.string.application_id);
        sLatitude = "";
        sLongitude = "";
        sDomain = "";
        // Read once here and sent with every request as app_version.
        app_version = CommonFunction.getVersionCode(context);
    }

    /**
     * ユーザ情報設定
     */
    public void setUid(String sUid, String sDomain, String sUserAgent)
    {
        try {
            this.sUid = sUid;
            if(sDomain != null && !"".equals(sDomain)) {
                this.sDomain = sDomain;
            }
            else {
                // Without a domain argument the part after '@' is used; a uid lacking '@' becomes
                // the domain whole, and a null uid is logged and leaves sApiUrl null.
                this.sDomain = sUid.substring(sUid.indexOf("@")+1);
            }
            this.sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@DOMAIN@", this.sDomain);
        }catch(Exception e)
        {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    /**
     * 操作者固有ID設定
     */
    public void setUniqueID(String sSSOUniqueID)
    {
        this.sUniqueID = sSSOUniqueID;
    }

    /**
     * ステータス設定
     */
    public void setStatus(String sStatus)
    {
        this.sStatus = sStatus;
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
     * API実行
     */
    public String[] ApiRequest(ProxyInformation proxyInformation)
    {
        String[] strReturn = new String[2];
        try {

            Log.d("","ApiRequest:1");
            // The key is computed per request, so it reflects the time ApiRequest runs, and it
            // hashes the unique ID rather than the uid. If setUniqueID was never called, the text
            // "null" is hashed.
            String sCurrentTime = CommonFunction.getGMTDateTime(context, sRootUrl, sUserAgent, 0);
            String sCheckKey = MD5.digestMd5(sUniqueID + sCurrentTime + sMD5Key);

            Map<String,String> postData = new HashMap<String,String>();
            postData.put("ck", sCheckKey);
            postData.put("uid", sUid);
            postData.put("unique_id", sUniqueID);
            postData.put("status", sStatus);
            postData.put("appid", sApplicationId);
            postData.put("latitude", sLatitude);
            postData.put("longitude", sLongitude);
            postData.put("output_format", "JSON"); 	// 返却されるデータのフォーマット形式
            postData.put("app_version", app_version); 	// アプリバージョン情報
            // "/SateraitoSecurityBrowser"を付加
            if (!this.sUserAgent.endsWith("/SateraitoSecurityBrowser")) {
                // Checked first so repeated requests do not stack the suffix; setUserAgent must
                // have been called, or this throws and the result is code 9.
                this.sUserAgent += "/SateraitoSecurityBrowser";
            }
            Log.d("","ApiRequest:sUserAgent:"+sUserAgent);

            boolean useProxy = false;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The proxy flag is stored under the third key of preference_ary_proxy; only the value
            // "1" turns it on, and a missing key reads as empty.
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
                // Only a JSON code of "0" is reported as "0"; any other code becomes "1", and the
                // raw reply stays in the second slot.
                if(returnCode.equals("0"))
                    strReturn[0] = "0";
                else
                    strReturn[0] = "1";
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
            // Invalid JSON returns early, so returnCode and returnMsg keep their earlier values.
            // Before any parse returnCode is null, and the equals call in ApiRequest then throws
            // and gives code 9.
            result = new JSONObject(strjson);
        } catch (JSONException e) {
            Log.d("","JsonParser:e:"+e.getMessage());
            return;
        }
        Log.d("","result:"+strjson);

        returnCode = CommonFunction.JsonParserToString(result, "code");
        returnMsg = CommonFunction.JsonParserToString(result, "msg");
    }
    /**
     * 操作エラーメッセージを返します
     */
    public String getErrorMessage()
    {
        // Null until a reply has been parsed.
        return returnMsg;
    }
}
