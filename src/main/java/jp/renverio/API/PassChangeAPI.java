/*
 * Builds and sends a password-change request to the server API and interprets its XML reply. The
 * constructor loads keys, the root URL and a URL template from string resources. setUid then
 * derives the check key and the domain-specific API URL, setPassWord stores the DES-encrypted new
 * password, and setUserAgent stores the agent string; ApiRequest packs all of these into one
 * request. ParseApiResponse fills returnCode and Message from the reply, and getErrorMessage turns
 * those two fields into display text, so it only has meaning after ApiRequest.
 */
package jp.renverio.API;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

import org.xmlpull.v1.XmlPullParser;

public class PassChangeAPI
{
   String sUserAgent;
   String sApiUrl;

   String sMD5Key;
   String sDESKey;
   String sEncryptoMode;
   String sRootUrl;
   String sApiUrlTemplate;
   String ck;
   String appid;
   String operator_unique_id;
   String New_Password;
   String returnCode;
   String Message;

   Context context;

   public PassChangeAPI(Context context) {
      this.context = context;

      this.sMD5Key = this.context.getString(R.string.md5_key);
      this.sDESKey = this.context.getString(R.string.des_key);
      this.sEncryptoMode = this.context.getString(R.string.encrypto_mode);
      this.sRootUrl = this.context.getString(R.string.root_url);
      this.sApiUrlTemplate = this.context.getString(R.string.passchange_acslog);

      this.ck = "";
      this.appid = this.context.getString(R.string.application_id);
      this.operator_unique_id = "";
      this.New_Password = "";
      this.Message = "";
   }

   //unique_id,ck作成
   public void setUid(String uid, String domain, String unique_id, String ua) {
      try {
         this.operator_unique_id = unique_id;
         CheckKeyAsync ckAsync = new CheckKeyAsync(this.context);
         String[] arrStr = new String[2];
         arrStr[0] = this.sRootUrl;
         arrStr[1] = ua;
         ckAsync.execute(arrStr);
         // The check key is the MD5 of unique id, server time and resource MD5 key concatenated in
         // that order; for unique id "u1" and time "T" the hashed text is "u1T" followed by the
         // key.
         String currentTime = ckAsync.getCurrentTime();
         this.ck = this.operator_unique_id + currentTime + this.sMD5Key;
         this.ck = MD5.digestMd5(this.ck);

         String dm = domain;
         if ("".equals(domain) || domain == null) {
            dm = uid.substring(uid.indexOf("@") + 1);
         }
         this.sApiUrl = this.sRootUrl + this.sApiUrlTemplate.replaceAll("@DOMAIN@", dm);
      } catch (Exception e) {
         CommonFunction.GenerateLog(e.getMessage());
      }
   }

   //DES暗号化
   public void setPassWord(String password) {
      try {
         this.New_Password = DES.cipherEncrypt(password, sDESKey, sDESKey);
      } catch (Exception e) {
         CommonFunction.GenerateLog(e.getMessage());
      }
   }

   public void setUserAgent(String ua) {
      this.sUserAgent = ua;
   }

   //API連携
   public String[] ApiRequest(ProxyInformation proxyInformation) {
      String[] arrReturn = new String[2];
      try {
         // The suffix is added only when missing, so repeated calls do not stack it; a null agent,
         // when setUserAgent was never called, throws here and comes back as code 9.
         if (!this.sUserAgent.endsWith("/SateraitoSecurityBrowser")) {
            this.sUserAgent = this.sUserAgent + "/SateraitoSecurityBrowser";
         }

         NewAsync asyncTask = new NewAsync(proxyInformation);
         String[] arrStr = new String[7];

         arrStr[0] = this.sApiUrl;
         arrStr[1] = this.sUserAgent;
         arrStr[2] = this.sEncryptoMode;
         arrStr[3] = this.New_Password;
         arrStr[4] = this.appid;
         arrStr[5] = this.ck;
         arrStr[6] = this.operator_unique_id;
         asyncTask.execute(arrStr);
         arrReturn = asyncTask.getstrReturn();
         // Any status other than "0" from the task is returned unchanged, without parsing.
         if (!"0".equals(arrReturn[0])) {
            return arrReturn;
         }

         ParseApiResponse(arrReturn[1]);
         // "0" when the XML ReturnCode is "0", "1" for any other ReturnCode; if no ReturnCode was
         // ever parsed, returnCode is null and the exception path returns "9" with its message.
         if (returnCode.equals("0")) {
            arrReturn[0] = "0";
            arrReturn[1] = arrReturn[1];
         } else {
            arrReturn[0] = "1";
            arrReturn[1] = arrReturn[1];
         }
      } catch (Exception e) {
         CommonFunction.GenerateLog(e.getMessage());
         arrReturn[0] = "9";
         arrReturn[1] = e.getMessage();
      }
      return arrReturn;
   }

   private void ParseApiResponse(String xml) {
      try {
         String currentParent = "";
         XmlPullParser parser = Xml.newPullParser();
         parser.setInput(new StringReader(xml));
         int eventType = parser.getEventType() ;
         // currentParent records whether the parser is inside Result or ErrorInfo, so
         // PasswordChangeErrorCode is read only under Result, while ReturnCode is read at any
         // depth.
         while (eventType!=XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
               //XML要素開始部分の場合
               case XmlPullParser.START_TAG:
                  String nodeName = parser.getName();
                  if(nodeName.equals("ReturnCode")) {
                     // nextText leaves the parser on the element's end tag, and the next() below
                     // continues after it.
                     returnCode = parser.nextText();
                  } else if (nodeName.equals("Result") || nodeName.equals("ErrorInfo")) {
                     currentParent = nodeName;
                  } else if(currentParent.equals("Result")) {
                     if(nodeName.equals("PasswordChangeErrorCode"))
                        Message = parser.nextText();
                  } else if(currentParent.equals("ErrorInfo")) {
                     nodeName.equals("Message");
                  }
                  break;
               //XML要素終了部分の場合
               case XmlPullParser.END_TAG:
                  if(parser.getName().equals("Result")){
                     currentParent = "";
                  } else if (parser.getName().equals("ErrorInfo")){
                     currentParent = "";
                  }
                  break;
            }
            eventType = parser.next();
         }
      } catch (Exception e) {
         // Malformed XML is only logged, leaving returnCode and Message as they were.
         CommonFunction.GenerateLog(e.getMessage());
      }
   }

   public String getErrorMessage(){

      // Message holds the PasswordChangeErrorCode text and is mapped first; when it is empty or
      // maps to an empty message, the reply's ReturnCode is looked up instead.
      String strMessage = "";

      // Message Check
      if (!"".equals(Message)){
         // エラーメッセージを取得
         strMessage = CommonFunction.getPassErrorMessage(Message, context);
      }

      // レスポンスコードからエラーメッセージ取得
      if ("".equals(strMessage)) {
         strMessage = CommonFunction.getErrorCode("", returnCode, 3, context);
      }

      return strMessage;
   }
}
