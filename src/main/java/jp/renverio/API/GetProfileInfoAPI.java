/*
 * Fetches a user's profile settings. The constructor reads the secret key, root URL, URL template
 * and app id from resources. setUid computes the check key and the domain-specific URL,
 * setUserAgent sets the user agent, and ApiRequest posts and then parses the JSON reply. Parsing
 * fills a CustomApplyFormInfo from "access_apply_info" and a CustomApplyMessageInfo from
 * "access_apply_message", which the two getters return. Both setUid and setUserAgent must run
 * before ApiRequest, because the user agent is dereferenced there.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProfileInfoAPI
{
	String sApiUrl;		//URL
	Context context;
	String returnCode;
	String returnMsg;
	/**
	 * These stay null when the reply has no matching block. A later reply without the block leaves
	 * the earlier object in place, because they are only ever overwritten, never cleared.
	 */
	CustomApplyFormInfo _customApplyFormInfo;
	CustomApplyMessageInfo _customApplyMessageInfo;
	String sUserAgent;

	String SErrorMessage;	//エラーメッセージ

	String sDomain;
	String sMD5Key=null;
	String sRootUrl=null;
	String sApplicationId=null;
	String sApiUrlTemplate=null;
	String sCheckKey=null;
	String sUid=null;
	String app_version;
	String target_type;

	public GetProfileInfoAPI(Context context)
	{
		this.context=context;
		sMD5Key=context.getString(R.string.md5_key);
		sRootUrl=context.getString(R.string.root_url);
		sApiUrlTemplate=context.getString(R.string.get_profile_info_url);
		sCheckKey="";
		sUid="";
		sApplicationId=context.getString(R.string.application_id);
		sDomain="";
		app_version=CommonFunction.getVersionCode(context);
		target_type="android";
	}

	  /**
	   * The sUserAgent argument is used only for the time lookup and is not stored, so
	   * setUserAgent is still needed before ApiRequest.
	   */
	  public void setUid(String sUid,String sDomain,String sUserAgent)
	    {
		   try
		   {
			this.sUid=sUid;
		   	// The check key is the MD5 of uid, server-derived time and secret key. It is fixed
		   	// when setUid runs and is not refreshed before the post.
		   	sCheckKey = sUid+CommonFunction.getGMTDateTime(context,sRootUrl,sUserAgent,0)+sMD5Key;
		   	sCheckKey = MD5.digestMd5(sCheckKey);

		   	if("".equals(sDomain)||sDomain==null)
		   	{
		   		this.sDomain=sUid.substring(sUid.indexOf("@")+1);
		   	}
		   	else
		   	{
		   		this.sDomain=sDomain;
		   	}
		   	// replaceAll treats "$" and "\" in the domain as special replacement characters.
		   	sApiUrl=sRootUrl+sApiUrlTemplate.replaceAll("@DOMAIN@",this.sDomain);
		   }
		   catch(Exception ex)
		   {
			   CommonFunction.GenerateLog(ex.getMessage());
		   }
	    }

	 public void setUserAgent(String sUserAgent)
	 {
		 this.sUserAgent=sUserAgent;
	 }

	/**
	 * Returns a pair of code and body: "9" with the exception message when building or sending
	 * throws, "0" when the parsed "code" is "0", and "1" for other parsed replies. The body stays
	 * in [1].
	 */
	public String[] ApiRequest(ProxyInformation proxy)
	{
		String[] strReturn;

		try
		{
		// パラメータ生成
        Map<String, String> params = new HashMap<String, String>();
		params.put("uid", sUid);
		params.put("ck", sCheckKey);
		params.put("appid", sApplicationId);
		params.put("output_format", "JSON");
		params.put("target_type", target_type);
		params.put("app_version", app_version);

		// The suffix is added at most once, so repeated calls do not stack it.
		if(!sUserAgent.endsWith("/SateraitoSecurityBrowser")){
			sUserAgent = sUserAgent+"/SateraitoSecurityBrowser";
		}

		String[] ary_proxy=context.getResources().getStringArray(R.array.preference_ary_proxy);
		// 個人設定 session_id check
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored value of "1" under the third key of the proxy preference array turns the proxy
		// on.
		boolean useProxy="1".equals(preference.getString(ary_proxy[2], ""));

		// HTTP Postリクエスト
		strReturn = HttpRequestManager.httpPostRequest(sApiUrl, params,sUserAgent, proxy, useProxy);
		}
		catch(Exception e)
		{
			CommonFunction.GenerateLog(e.getMessage());
			strReturn = new String[2];
			strReturn[0]="9";
			strReturn[1]=e.getMessage();
			return strReturn;
		}

		if(strReturn[0]!="0")
			{
				return strReturn;
			}
			else
			{
				// Json解析
				JsonParser(strReturn[1]);

				// If parsing failed, returnCode keeps its value from the previous reply, or null
				// on the first call, which yields "1".
				if("0".equals(returnCode))
				{
					strReturn[0]="0";
					strReturn[1]=strReturn[1];
					return strReturn;}
				else
				{
					strReturn[0]="1";
					strReturn[1]=strReturn[1];
					return strReturn;
				}
			}
	}

	// Json解析
	private void JsonParser(String JsonResult)
	{
		JSONObject jsonObj ;
		try
		{
			jsonObj = new JSONObject(JsonResult);
		}
		catch(JSONException e)
		{
			// An unparseable body leaves returnCode and both info objects unchanged.
			Log.d("","JsonParser:e:"+e.getMessage());
			return;
		}

		Log.d("","result:"+JsonResult);
		returnCode = CommonFunction.JsonParserToString(jsonObj,"code");
		returnMsg = CommonFunction.JsonParserToString(jsonObj,"msg");

		JSONObject accessApplyInfo =CommonFunction.JsonParserToJsonObject(jsonObj,"access_apply_info");
		// The form info is rebuilt only when the block is present; its items are added in array
		// order.
		if(accessApplyInfo!=null)
		{
			_customApplyFormInfo=new CustomApplyFormInfo();
			_customApplyFormInfo.setIsCustomApplyActive(CommonFunction.JsonParserToBool(accessApplyInfo,"is_active"));
			_customApplyFormInfo.setApplyCommentTemplate(CommonFunction.JsonParserToString(accessApplyInfo,"apply_comment_template"));

			JSONArray formItems=CommonFunction.JsonParserToJsonArray(accessApplyInfo,"form_items");
			if(formItems!=null)
				{
				int iLen=formItems.length();
				for (int i=0;i<iLen;i++)
					{
					JSONObject jobj=CommonFunction.JsonArrayToJsonObject(formItems,i);
					// Entries for which JsonArrayToJsonObject returns null are skipped, so the
					// form can have fewer items than the array.
					if(jobj!=null)
					{
						CustomApplyFormItem col=new CustomApplyFormItem();
						col.setKind(CommonFunction.JsonParserToString(jobj,"kind"));
						col.setRequired(CommonFunction.JsonParserToBool(jobj,"required"));
						col.setDefaultValue(CommonFunction.JsonParserToString(jobj,"default_value"));
						col.setExp(CommonFunction.JsonParserToString(jobj,"exp"));
						col.setRows(CommonFunction.JsonParserToInt(jobj,"rows"));
						col.setTitle(CommonFunction.JsonParserToString(jobj,"title"));
						JSONArray items=CommonFunction.JsonParserToJsonArray(jobj,"items");
						if(items!=null)
						{
							for(int j=0;j<items.length();j++)
							{
								// Choices are appended in the reply's order, each with its value
								// and selected flag.
								JSONObject jitem=CommonFunction.JsonArrayToJsonObject(items,j);
								ColumnItem ci=new ColumnItem();
								ci.setValue(CommonFunction.JsonParserToString(jitem,"value"));
								ci.setSelected(CommonFunction.JsonParserToBool(jitem,"selected"));
								col.setColumnItemArr(ci);
							}
						}
						_customApplyFormInfo.addColumnItem(col);
					}
					}
				}
		}
		JSONObject accessApplyMessage = CommonFunction.JsonParserToJsonObject(jsonObj,"access_apply_message");
		// The message object is created only when "access_apply_message" is present, with every
		// field set from the block.
		if(accessApplyMessage!=null)
		{
			_customApplyMessageInfo=new CustomApplyMessageInfo();
			_customApplyMessageInfo.setIsCustomApplyActive(CommonFunction.JsonParserToBool(accessApplyMessage,"is_active"));
			_customApplyMessageInfo.setMessage(CommonFunction.JsonParserToString(accessApplyMessage,"message"));
			_customApplyMessageInfo.setFontSize(CommonFunction.JsonParserToString(accessApplyMessage,"font_size"));
			_customApplyMessageInfo.setFontColor(CommonFunction.JsonParserToString(accessApplyMessage,"font_color"));
		}
	}

	public CustomApplyFormInfo getCustomApplyFormInfo()
	{
		return _customApplyFormInfo;
	}

	public CustomApplyMessageInfo getCustomApplyMessageInfo()
	{
		return _customApplyMessageInfo;
	}
}
