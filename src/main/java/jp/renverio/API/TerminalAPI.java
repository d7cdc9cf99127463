/*
 * Builds an authentication request from device identifiers, build details, location, a comment, a
 * user id and a DES-encrypted password, posts it through HttpRequestManager to a domain-specific
 * API URL, and parses the XML reply into fields. Callers construct it, then call setUid, which
 * derives the check key, domain, API URL and device info, plus setPassword, setUserAgent and the
 * other setters, before ApiRequest. ApiRequest returns a two-element status/data array and, on
 * success, updates the device id and access key. The getters read the parsed results afterward.
 */
package jp.renverio.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TerminalAPI {
	
	String terminalUrl;			// Webアクセス先
	String sMD5Key;
	/**
	 * Passed as both key arguments to DES.cipherEncrypt in setUid and setPassword.
	 */
	String sDESKey;
	String sEncryptoMode;
	String sApiUrl;
	String sRootUrl;
	
	String sCheckKey;
	String sUid;
	String sDESUid;
	String sPassword;
	String sApplyComment;
	String sDeviceDistinguishId;
	String sApplicationId;
	String sDeviceMacAddress;
	String sUUID;
	String sIMEI;
	String sUserAgent;
	
	String sLatitude;
	String sLongitude;
	
	String sDomain;
	String sAccessKey;
	String device_other_info;
	
	/**
	 * Set from the ReturnCode tag; stays null until a response containing that tag has been
	 * parsed.
	 */
	String returnCode;
	
	//Resultタグ内
	String resultAuthResult;
	String resultErrorCode;
	String resultDeviceDistinguishID;
	String resultAccessKey;
	String resultApprovalStatus;
	String ApplyKey;
	String applicationbrowserurl;
	/**
	 * Parsed with Integer.parseInt; a non-numeric count throws NumberFormatException, which the
	 * parser's catches do not handle, so it reaches ApiRequest and yields status "9".
	 */
	int applicationbrowserurlcount;
	String anotherbrowserurl;
	int anotherbrowserurlcount;
	String federation_Type;
	
	//ErrorInfoタグ内
	String errorinfoMessage;
	String errorinfoMessageCode;
	String errorinfoMessageValidate;
	
	String sSUid;
	Context context;							// 利用Activityのcontextの格納
	String sUrl;
	
	String sSSOUrl;
	
	public TerminalAPI(Context context) 
	{
		this.context = context;
		terminalUrl = context.getString(R.string.api_url);			// Webアクセス先
		sMD5Key = context.getString(R.string.md5_key);
		sDESKey = context.getString(R.string.des_key);
		sEncryptoMode = context.getString(R.string.encrypto_mode);
		sRootUrl = context.getString(R.string.root_url);
		sCheckKey = "";
		sUid = "";
		sSUid = "";
		sPassword = "";
		sApplyComment = "";
		sDeviceDistinguishId = "";
		sApplicationId = context.getString(R.string.application_id);
		sDeviceMacAddress = CommonFunction.getMacAddress(context);
		sUUID = CommonFunction.getUUID(context);
		// A null IMEI becomes "" so the request map carries an empty value instead of null.
		sIMEI = CommonFunction.getIMEI(context,4,true);
		if(sIMEI == null)
			sIMEI = "";
		sLatitude = "";
		sLongitude = "";
		sDomain = "";
		sAccessKey = "";
		sUrl = "";
		device_other_info = "";
	}
	
	/**
	 * Computes the check key as the MD5 of uid, the server GMT time and the MD5 key. Any exception
	 * is only logged, so fields after the failing step keep their previous values; sApiUrl, for
	 * example, stays null.
	 */
	public void setUid(String sSetUid,String domain,String sGMTUrl)
	{
		try
		{
			sUid = sSetUid;
			//DES暗号化
			sDESUid = DES.cipherEncrypt(sUid,sDESKey,sDESKey);
			//認証キー作成
			sCheckKey = MD5.digestMd5(sUid + CommonFunction.getGMTDateTime(context, sRootUrl,sGMTUrl,0) + sMD5Key);
			// A null or empty domain falls back to the text after '@': "user@corp" gives "corp",
			// while a uid without '@' gives indexOf -1 + 1 = 0, the whole uid.
			if(!"".equals(domain) && domain != null)
				sDomain = domain;
			else
				sDomain = sUid.substring(sUid.indexOf("@")+1);
			// replaceAll treats '$' or '\' in sDomain as replacement syntax.
			sApiUrl = sRootUrl + terminalUrl.replaceAll("@DOMAIN@", sDomain);
			device_other_info = getDeviceOtherInfo();
		}catch (Exception e)
		{
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
	
	/**
	 * Collects build properties into a JSON string; sdk_version is stored as a number, the rest as
	 * strings.
	 */
	public String getDeviceOtherInfo() throws JSONException
	{
		JSONObject jObj = new JSONObject();
		jObj.put("carrier_name", Build.BRAND);
		jObj.put("system_version", Build.VERSION.RELEASE);
		jObj.put("sdk_version", Build.VERSION.SDK_INT);
		jObj.put("platform", Build.HARDWARE);
		jObj.put("device_model", Build.MODEL);
		jObj.put("device_product", Build.PRODUCT);
		jObj.put("device_user_info", Build.USER);
		
		return jObj.toString();
	}
	
	public void setPassword(String sSetPass)
	{
		try
		{
			// Only the encrypted form is kept; on failure sPassword keeps its previous value.
			sPassword = DES.cipherEncrypt(sSetPass,sDESKey,sDESKey);
		}catch (Exception e)
		{
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
	
	public void setApplyComment(String sSetComment)
	{
		sApplyComment = sSetComment;
	}
	
	public void setDeviceDistinguishId(String sSetDeviceDistinguishId)
	{
		sDeviceDistinguishId = sSetDeviceDistinguishId;
	}
	
	public void setLatitude(String sSetLatitude)
	{
		sLatitude = sSetLatitude;
	}
	
	public void setLongitude(String sSetLongitude)
	{
		sLongitude = sSetLongitude;
	}
	
	public void setUserAgent(String sUserAgentName)
	{
		sUserAgent = sUserAgentName;
	}
	
	public void setUrl(String sSetUrl)
	{
		sUrl = sSetUrl;
	}
	
	public String getDeviceDistinguishId()
	{
		return sDeviceDistinguishId;
	}
	
	public String getAccessKey()
	{
		return sAccessKey;
	}
	public String getresultApprovalStatus(){
		return resultApprovalStatus;
	}
	public String getApplyKey(){
		return ApplyKey;
	}
	public String getResultErrorCode(){
		return resultErrorCode;
	}
	/**
	 * Returns [status, data]: "0" with the XML when authentication succeeded, "1" with the XML
	 * when ReturnCode is not "0" or AuthResult is not SUCCESS, the manager's array unchanged for
	 * any other status, and "9" with the exception message on failure.
	 */
	public String[] ApiRequest(ProxyInformation proxy)
	{	
		String[] sReturn = new String[2];
		String[] sApiResponce = new String[2];//Api要求時の戻り値(arg0:ステータス、arg1:データ)。
		try
		{
			Log.d("","ApiRequest:1");
			//ポストデータ作成
			Map<String, String> postData = new HashMap<String,String>();
			postData.put("ck", sCheckKey);
			postData.put("uid", sUid);
			postData.put("pwd", sPassword);
			postData.put("device_distinguish_id", sDeviceDistinguishId);
			postData.put("appid", sApplicationId);
			postData.put("device_mac_address", sDeviceMacAddress);
			postData.put("device_uuid", sUUID);
			postData.put("device_imei", sIMEI);
			postData.put("encrypto_mode", sEncryptoMode);
			postData.put("latitude", sLatitude);
			postData.put("longitude", sLongitude);
			postData.put("apply_comment", sApplyComment);
			postData.put("output_format","XML");
			postData.put("device_info",device_other_info);
			//WebView(sUserAgent)フラグ

			if(!sUserAgent.endsWith("/ExampleSecurityBrowser"))
			{
				sUserAgent += "/ExampleSecurityBrowser";
			}
			Log.d("","ApiRequest:sUserAgent:" + sUserAgent);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String[] preList = context.getResources().getStringArray(R.array.preference_ary_proxy);
			// Same proxy preference flag as StatusCheckClient, passed as HttpRequestManager's last
			// argument.
			boolean isProxy = "1".equals(prefs.getString(preList[2],""));
			
			//リクエストを送信
			sApiResponce = HttpRequestManager.httpPostRequest(sApiUrl,postData,sUserAgent,proxy,isProxy);
			Log.d("","ApiRequest:strReturn:" + sApiResponce[0]);
			//正常終了の場合
			if(sApiResponce[0]=="0")
			{
				//XML解析
				ParseApiResponse(sApiResponce[1]);
				//認証されていてエラーが発生していない場合
				if(returnCode.equals("0") && resultAuthResult.equals("SUCCESS"))
				{
					// Reached only when ReturnCode is "0" and AuthResult is SUCCESS; if either tag
					// never appeared in this or an earlier response, its field is null and equals
					// throws, giving "9".
					sDeviceDistinguishId = resultDeviceDistinguishID;
					sAccessKey = resultAccessKey;
					sReturn[0] = "0";
					sReturn[1] = sApiResponce[1];
				}
				else
				{
					sReturn[0] = "1";
					sReturn[1] = sApiResponce[1];
				}
			}
			else
			{
				// Any status other than "0" is passed through with the manager's data untouched.
				sReturn = sApiResponce;
			}
		}
		catch(Exception e){
			CommonFunction.GenerateLog(e.getMessage());
			sReturn[0] = "9";
			sReturn[1] = e.getMessage();
		}

		return sReturn;
	}
	
	//XML解析
	private void ParseApiResponse(String sXml)
	{
		// Tracks which section is open: children are read only inside Result or ErrorInfo,
		// ReturnCode is read anywhere, and closing either section clears both markers. Tags absent
		// from the reply leave their fields with earlier values.
		String resultSubTag = "";
		String errorInfoSubTag = "";

		try
		{
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(new StringReader(sXml));
			int eventType = xmlPullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				switch (eventType)
				{
					// 現在のイベントが開始タグの場合
					case XmlPullParser.START_TAG :
						String tagName = xmlPullParser.getName();
						// ReturnCodeタグ
						if (tagName.equals("ReturnCode")) 
						{
							// nextText consumes the text and leaves the parser on the matching
							// END_TAG, which the next() below steps past, so leaf closings never
							// reach the END_TAG case.
							returnCode = xmlPullParser.nextText();
						}
						else if (tagName.equals("Result")) 
						{
							resultSubTag = tagName;
							errorInfoSubTag = "";
						} 
						else if (tagName.equals("ErrorInfo")) 
						{
							errorInfoSubTag = tagName;
							resultSubTag = "";
						} 
						else 
						{
							if (resultSubTag.equals("Result")) 
							{
    							if (tagName.equals("AuthResult")) 
    							{
    								resultAuthResult = xmlPullParser.nextText();
    							} 
    							else if (tagName.equals("AuthErrorCode")) 
    							{
    								resultErrorCode = xmlPullParser.nextText();
    							} 
    							else if (tagName.equals("DeviceDistinguishID")) 
    							{
    								resultDeviceDistinguishID = xmlPullParser.nextText();
    							} 
    							else if (tagName.equals("AccessKey")) 
    							{
    								resultAccessKey = xmlPullParser.nextText();
    							}
    							else if(tagName.equals("ApprovalStatus")){
    								resultApprovalStatus = xmlPullParser.nextText();
    							}
    							else if(tagName.equals("ApplicationBrowserURL")){
    								applicationbrowserurl = xmlPullParser.nextText();
    							}
    							else if(tagName.equals("ApplicationBrowserURLcount")){
    								applicationbrowserurlcount =Integer.parseInt(xmlPullParser.nextText());
    							}
    							else if(tagName.equals("AnotherBrowserURL")){
    								anotherbrowserurl = xmlPullParser.nextText();
    							}
    							else if(tagName.equals("AnotherBrowserURLcount")){
    								anotherbrowserurlcount =Integer.parseInt(xmlPullParser.nextText());
    							}
    							else if(tagName.equals("FederationType")){
    								federation_Type = xmlPullParser.nextText();
    							}
    							else if(tagName.equals("AccessApplyKey")){
    								// アクセス申請キー
    								ApplyKey = xmlPullParser.nextText();
    							}
    							
							}
							else if (errorInfoSubTag.equals("ErrorInfo")) 
							{
								if (tagName.equals("Message")) 
								{
									errorinfoMessage = xmlPullParser.nextText();
									errorinfoMessageCode = xmlPullParser.getAttributeValue(null, "code");
									errorinfoMessageValidate = xmlPullParser.getAttributeValue(null,"validate");
								}
							}
						}
						break;
				
					case XmlPullParser.END_TAG :
						tagName = xmlPullParser.getName();
						// Only section closings matter here, resetting both markers so later tags
						// are ignored until another section opens.
						if (tagName.equals("Result")|| tagName.equals("ErrorInfo")) 
						{
							resultSubTag = "";
							errorInfoSubTag = "";
						}
						break;
				}
				//次のイベントを呼び出す
				eventType = xmlPullParser.next();
			}
		}
		catch(IOException e)
		{
			// Parse errors are only printed; fields set before the error keep their values and
			// ApiRequest continues with them.
			e.printStackTrace();
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getErrorMessage()
	{
		// Maps resultErrorCode and returnCode to a message through CommonFunction.getErrorCode;
		// both may be null if no response has been parsed.
		return CommonFunction.getErrorCode(resultErrorCode,returnCode,1,context);
	}
}
