/*
 * Collects the fields of one request: the constructor reads configuration strings and stamps the
 * date and time, and setUid builds a check key from a fetched time string and forms the
 * domain-specific API URL. The other setters fill single fields. ApiRequest then passes every
 * field, with the proxy information, to NewAsync as one positional argument list. ParseApiResponse
 * reads an XML reply into the response fields, tracking whether it is inside a Result or ErrorInfo
 * section. Call setUid and setUserAgent before ApiRequest, because the URL, check key and user
 * agent are only set there.
 */
package jp.renverio.API;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.SSO.R;

import org.xmlpull.v1.XmlPullParser;

public class AccessLogAPI {

    Context context;
    //設定系
    String sRootUrl,sApiUrlTemplate;
    String sApiUrl;
    String sDESKey,sMD5Key;
    String sEncryptoMode;

    // API用
    String sCheckKey,sUid,sDESUid,sOperatorUniqueID
            ,sAccessData,sAccessTime,sAccessUrl,sQueryString, sApplicationId, sReferrer,sMethod,sHttpStatus,sTimeToken,sUserAgent,sOutPutFormat;
    /**
     * Domain written into the URL template: the one passed to setUid, or else the part of the uid
     * after '@'.
     */
    String sDomain;

    String sSUid;
    String sUserAge;

    // APIレスポンス解析用
    String returnCode,resultAuthResult,resultErrorCode,errorinfoMessage,errorinfoMessageCode,errorinfoMessageValidate;

    public AccessLogAPI(Context context) {

        this.context = context;

        //設定系の値を格納
        this.sMD5Key = context.getString(R.string.md5_key);
        this.sDESKey = context.getString(R.string.des_key);
        this.sEncryptoMode = context.getString(R.string.encrypto_mode);
        this.sRootUrl = context.getString(R.string.root_url);
        this.sApiUrlTemplate = context.getString(R.string.sso_acslog);

        //アクセス日付の設定
        SimpleDateFormat formatterDay   = new SimpleDateFormat("yyyy/MM/dd");                 //日付
        // Date and time are taken once, in GMT, when the object is built, so a reused instance
        // keeps sending the moment it was constructed.
        formatterDay.setTimeZone(TimeZone.getTimeZone("GMT"));
        String tmpAccessData = formatterDay.format(new Date());

        SimpleDateFormat formatterTime   = new SimpleDateFormat("HH:mm:ss");                 //時間
        formatterTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        String tmpAccessTime = formatterTime.format(new Date());

        //API変数初期化
        sOperatorUniqueID = sCheckKey = sUid = sSUid = sDESUid = "";
        sAccessData = tmpAccessData; //アクセス日付
        sAccessTime = tmpAccessTime; //アクセス時間
        sAccessUrl = sQueryString = sReferrer = sMethod = sHttpStatus = sTimeToken = "";
        sOutPutFormat = "XML";  //返却するデータフォーマット形式
        sApplicationId = context.getString(R.string.application_id);

        sUserAge = "";
        sUid = "";
        sApiUrl = "";
        sDomain = "";

        // レスポンス解析用変数
        returnCode = resultAuthResult = errorinfoMessage = errorinfoMessageCode = errorinfoMessageValidate = "";

    }
    /**
     * ユーザ情報設定
     */
    public void setUid(String sUid, String sDomain, String sUserAgent)
    {
        try {
            this.sUid = sUid;
            // サーバー時刻でチェックキーを生成
            CheckKeyAsync check=new CheckKeyAsync(context);
            // getCurrentTime below blocks this thread for up to about three seconds waiting for
            // the background task, then falls back to device time.
            check.execute(sRootUrl,sUserAgent);
            String currentTime = check.getCurrentTime();
            // The key is the MD5.digestMd5 result of uid, then time string, then configured key,
            // joined in that order; changing the order changes every key.
            this.sCheckKey = sUid + currentTime + sMD5Key;
            this.sCheckKey = MD5.digestMd5(this.sCheckKey);

            if(sDomain != null && !"".equals(sDomain)) {
                this.sDomain = sDomain;
            }
            else {
                this.sDomain = sUid.substring(sUid.indexOf("@")+1);
            }
            // replaceAll treats @DOMAIN@ as a regular expression and the domain as a replacement
            // string, so a '$' or backslash in the domain would be interpreted rather than copied.
            this.sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@DOMAIN@", this.sDomain);
        }catch(Exception e)
        {
        }
    }

    /**
     * 操作者固有ID設定
     */
    public void setOperatorUniqueID(String sOperatorUniqueID)
    {
        this.sOperatorUniqueID = sOperatorUniqueID;
    }

    /**
     * アクセスURL設定
     */
    public void setAccessUrl(String sAccessUrl)
    {
        this.sAccessUrl = sAccessUrl;
    }

    /**
     * クエリ文字列設定
     */
    public void setQueryString(String sQueryString)
    {
        this.sQueryString = sQueryString;
    }

    /**
     * リファラ設定
     */
    public void setReferrer(String sReferrer)
    {
        // ApiRequest clears sReferrer before posting.
        this.sReferrer = sReferrer;
    }

    /**
     * HTTPステータス設定
     */
    public void setHttpStatus(String sHttpStatus)
    {
        this.sHttpStatus = sHttpStatus;
    }

    /**
     * TimeToken設定
     */
    public void setTimeToken(String sTimeToken)
    {
        this.sTimeToken = sTimeToken;
    }

    /**
     * UserAgent設定
     */
    public void setUserAgent(String sUserAgent)
    {
        this.sUserAgent = sUserAgent;
    }

    /**
     * UserAge設定
     */
    public void setUserAge(String sUserAge)
    {
        this.sUserAge = sUserAge;
    }

    /**
     * sMethod設定
     */
    public void setMethod(String sMethod)
    {
        this.sMethod = sMethod;
    }

    /**
     * API実行
     */
    public String[] ApiRequest(ProxyInformation proxyInformation)
    {
        String[] strReturn = new String[2];
        try {
            // Referrer is always posted empty, whatever setReferrer stored.
            this.sReferrer = "";
            // "/SateraitoSecurityBrowser"を付加
            if (!this.sUserAgent.endsWith("/SateraitoSecurityBrowser")) {
                // The endsWith test keeps repeated calls from adding the suffix twice; a user
                // agent never set throws here and the call reports code 9.
                this.sUserAgent += "/SateraitoSecurityBrowser";
            }
            // POSTリクエスト
            NewAsync async=new NewAsync(proxyInformation);
            // NewAsync receives these values as one array, so each value's position, not a name,
            // decides which field it fills.
            async.execute(sApiUrl,sUserAgent,sUid, sCheckKey,
                    sApplicationId,sOperatorUniqueID,sAccessData,
                    sAccessTime,sAccessUrl, sReferrer, sApplicationId, sHttpStatus, sEncryptoMode, sTimeToken, sUserAgent, sQueryString,
                    sMethod
            );

            //　URLconnection 正常
            if(strReturn[0] == "0") {
                ParseApiResponse(strReturn[1]);
                if(returnCode.equals("0") && resultAuthResult.equals("SUCCESS") )
                    strReturn[0] = "0";
                else
                    strReturn[0] = "1";
                strReturn[1] = strReturn[1];
            }
        } catch (Exception e) {
            // Any exception yields code "9" with the exception's message in the second slot.
            strReturn[0] = "9";
            strReturn[1] = e.getMessage();
        }
        return strReturn;
    }

    /**
     * APIからの戻り値を解析する
     * @param strxml
     */
    private void ParseApiResponse(String strxml)
    {
        // Parse errors are swallowed; fields assigned before the error stay, and the rest keep
        // their earlier values.
        try
        {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(strxml));
            int eventType = xpp.getEventType();

            String tagName = "";
            // 現在処理中のセクション（Result / ErrorInfo）
            String tempTagName = "";
            // Walks the events once. tempTagName remembers the open Result or ErrorInfo section,
            // so AuthResult, AuthErrorCode and Message are only taken from inside the matching
            // one, while ReturnCode is read at any depth.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType){
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();
                        if(tagName.equals("ReturnCode")) {
                            returnCode = xpp.nextText();
                        }
                        else if (tagName.equals("Result") || tagName.equals("ErrorInfo")) {
                            tempTagName = tagName;
                        } else {
                            // tagNameが「Result」,「ErrorInfo」以外
                            if (tempTagName.equals("Result")) {
                                if (tagName.equals("AuthResult")) {
                                    resultAuthResult = xpp.nextText();
                                } else if (tagName.equals("AuthErrorCode")) {
                                    resultErrorCode = xpp.nextText();
                                }
                            } else if (tempTagName.equals("ErrorInfo")) {
                                if (tagName.equals("Message")) {
                                    errorinfoMessage = xpp.nextText();
                                    errorinfoMessageCode = xpp.getAttributeValue(null, "code");
                                    errorinfoMessageValidate = xpp.getAttributeValue(null, "validate");
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String name = xpp.getName();
                        // Closing a section clears tempTagName, so tags with the same names
                        // outside it are ignored.
                        if (name.equals("Result") || name.equals("ErrorInfo")) {
                            tempTagName = "";
                        }
                        break;
                }
                eventType = xpp.next();
            }
        }catch(Exception e) {
        }
    }
}
