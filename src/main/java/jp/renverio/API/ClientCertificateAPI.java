/*
 * Builds a client-certificate sign-in and checks its result. The constructor reads the URL
 * templates, secret key and ids from string resources. setUid then derives a per-session state
 * value and check key and fills the templates. getClientCertificateUrl gives the URL to open, and
 * ApiRequest posts to the status URL and parses the JSON reply into fields that the getters read.
 * setUid must run before the other two, because until then client_url and status_check_url are
 * still unfilled templates and ck is empty.
 */
package jp.renverio.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientCertificateAPI
{
	private Context context=null;
	private String client_url=null;
	private String status_check_url=null;
	private ProxyInformation proxy=null;
	/**
	 * Secret suffix added to every check key before hashing, so the server can recompute the same
	 * digest.
	 */
	private String sMD5Key=null;
	private String sRootUrl=null;
	private String sUserAgent=null;
	String appid=null;
	/**
	 * Starts as the resource id and is lengthened by setUid, so calling setUid twice appends a
	 * second time and UUID to the first.
	 */
	String state=null;
	/**
	 * Check key: the MD5 of state, a server-derived time and sMD5Key. ApiRequest rebuilds it so
	 * that the time part is current at each post.
	 */
	String ck=null;
	String target_type=null;
	String app_version=null;

    /**
     * Reply fields filled by JsonParser. They stay empty strings until a reply is parsed, and a
     * parse that fails part way leaves the later fields with their old values.
     */
    String ReturnCode="";
    String Message="";
    String Status="";
    String AuthCode="";
    String CommonName="";
    String Subject="";
    String SubjectKey="";
    String Thumbprint="";

    public ClientCertificateAPI(Context context,ProxyInformation proxy)
    {
    	this.context=context;
    	this.proxy=proxy;
		sMD5Key=context.getString(R.string.md5_key);
		sRootUrl=context.getString(R.string.root_url);
		client_url=context.getString(R.string.certauth_with_state_url);
		status_check_url=context.getString(R.string.check_certauth_status_url);
		appid=context.getString(R.string.application_id);
		state=context.getString(R.string.state_id);
		ck="";
		target_type="android";
		app_version=CommonFunction.getVersionCode(context);
    }

    public void setUid(String sUid,String sDomain,String sTenant,String sUserAgent)
    {
    	try
	   		{
	    	this.sUserAgent=sUserAgent;
			// The last argument to getGMTDateTime selects the time form: 1 is used here for the
			// state and 0 below for the check key.
			String sDateTime=CommonFunction.getGMTDateTime(context,sRootUrl,sUserAgent,1);
			UUID uuid = UUID.randomUUID();
			// Appending the time and a random UUID makes each setUid call produce a different
			// state, and that state is later sent with both the URL and the status posts.
			state=state+sDateTime+uuid.toString();

	    	sDateTime=CommonFunction.getGMTDateTime(context,sRootUrl,sUserAgent,0);
			ck = state+sDateTime+sMD5Key;
			ck = MD5.digestMd5(ck);

			if("".equals(sDomain)||sDomain==null)
			{
				sDomain=sUid.substring(sUid.indexOf("@")+1);
			}
			// The templates are relative, so the root URL is put in front. replaceAll treats "$"
			// and "\" in the tenant or domain as special replacement characters.
			client_url=sRootUrl+client_url.replaceAll("@TENANT@",sTenant);
			status_check_url=sRootUrl+status_check_url.replaceAll("@DOMAIN@",sDomain);
			Log.d("","ClientCertificateAPI:client_url:"+client_url);
			Log.d("","ClientCertificateAPI:status_check_url:"+status_check_url);
	   		}
		   catch(Exception e)
		   {
			   CommonFunction.GenerateLog(e.getMessage());
		   }
    }

    /**
     * Appends appid, state and ck to the filled client URL as query parameters, without
     * URL-encoding them.
     */
    public String getClientCertificateUrl()
    {
    	String postData="";
    	postData=postData+"?appid="+appid;
    	postData=postData+"&state="+state;
    	postData=postData+"&ck="+ck;
    	Log.d("","postData:"+postData);
    	Log.d("","client_url:"+client_url);
    	return client_url+postData;
    }

    /**
     * Returns a two-element array with a status code in [0] and the body or a message in [1]. The
     * code is "0" when the reply has code "0" and status SUCCESS, "2" for PROCESSING, "1" for
     * other parsed replies and "9" when an exception is thrown.
     */
    public String[] ApiRequest()
    {
		// パラメータ生成
        Map<String, String> params = new HashMap<String, String>();

        String[] strReturn=new String[2];

    	try
    		{
    		// Only the time part changes between posts; state stays the value set by setUid.
    		ck = state+CommonFunction.getGMTDateTime(context,sRootUrl,this.sUserAgent,0)+sMD5Key;

    		ck = MD5.digestMd5(ck);
    		params.put("appid", appid);
    		params.put("state", state);
    		params.put("ck", ck);
    		params.put("target_type", target_type);
    		params.put("app_version", app_version);

    		// Without setUid the user agent is still null, so it is taken from the application
    		// object; this cast needs the application context to be a FavoriteLoadURL.
    		if(sUserAgent==null){
    			FavoriteLoadURL favoriteLoadURL = (FavoriteLoadURL)context.getApplicationContext();
    			sUserAgent = favoriteLoadURL.getUserAgent();
    		}

    		// The suffix is added at most once, so repeated requests do not stack it.
    		if(!sUserAgent.endsWith("/SateraitoSecurityBrowser")){
    			sUserAgent = sUserAgent+"/SateraitoSecurityBrowser";
    		}

    		// The third entry of this resource array is the preference key; a stored value of "1"
    		// turns the proxy on.
    		String[] ary_proxy=context.getResources().getStringArray(R.array.preference_ary_proxy);
    		// 個人設定 session_id check
    		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    		boolean useProxy="1".equals(preference.getString(ary_proxy[2], ""));

    		// HTTP Postリクエスト
    		strReturn = HttpRequestManager.httpPostRequest(status_check_url, params,sUserAgent, proxy, useProxy);
			Log.d("","ClientCertificateAPI:strReturn[1]:"+strReturn[1]);

			if(strReturn[0]!="0")
				return strReturn;

			// Json解析
			JsonParser(strReturn[1]);

			// Success needs both conditions: a code "0" with any other status still falls through
			// to "2" or "1".
			if(ReturnCode.equals("0") && Status.equals("SUCCESS"))
			{
				strReturn[0]="0";
				strReturn[1]=strReturn[1];
			}else{
				Log.d("","Status:"+Status);
				if("PROCESSING".equals(Status))
				{
					strReturn[0]="2";
					strReturn[1]=strReturn[1];
				}
				else
				{
		    		strReturn[0]="1";
		    		strReturn[1]=strReturn[1];
				}
			}

    		}catch(Exception ex)
    		{
    			Log.d("","ex.getMessage():"+ex.getMessage());
    			CommonFunction.GenerateLog(ex.getMessage());
    			strReturn[0]="9";
    			strReturn[1]=ex.getMessage();
    		}
    	return strReturn;
    }

    // Json解析
 	private void JsonParser(String JsonResult)
 	{
 		JSONObject jsonObj;

 		try
 		{
 			// A missing key throws JSONException, which is only printed. Fields read before the
 			// missing key take new values and those after it keep their old ones.
 			jsonObj = new JSONObject(JsonResult);

 			ReturnCode=jsonObj.getString("code");
 			Message=jsonObj.getString("msg");
 			Log.d("","ReturnCode:"+ReturnCode);
 			Log.d("","Message:"+Message);
 			Log.d("","jsonObj:"+jsonObj);

 			Status=jsonObj.getString("status");
 			AuthCode=jsonObj.getString("auth_code");
 			CommonName=jsonObj.getString("cn");
 			Subject=jsonObj.getString("subject");
 			SubjectKey=jsonObj.getString("subject_key");
 			Thumbprint=jsonObj.getString("thumbprint");
 		}
 		catch (JSONException e)
 		{
 			e.printStackTrace();
 		}
 	}

 	public String getStatus()
 	{
 		return Status;
 	}

 	public String getAuthCode()
 	{
 		return AuthCode;
 	}

 	public String getCommonName()
 	{
 		return CommonName;
 	}

 	public String getSubject()
 	{
 		return Subject;
 	}

 	public String getSubjectKey()
 	{
 		return SubjectKey;
 	}

 	public String getThumbprint()
 	{
 		return Thumbprint;
 	}

 	public String getErrorMessage(){
		// The error text comes from CommonFunction using AuthCode and ReturnCode, with 2 passed as
		// the third argument.
		return CommonFunction.getErrorCode(AuthCode,ReturnCode,2,context);
 	}



}
