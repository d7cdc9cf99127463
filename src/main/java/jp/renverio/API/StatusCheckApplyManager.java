/*
 * Queries the server for the approval status of an access application and of a client-certificate
 * application, and keeps the reply for later reads. The constructor loads keys and URLs from
 * resources. setUid must run next: it stores the apply keys and builds the MD5 check key and the
 * domain-specific URL, which ApiRequest then sends through StatusCheckClient. A successful reply
 * is parsed from JSON into fields that the getters return, with getApprovalStatus turning the
 * status text into a number.
 */
package jp.renverio.API;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

import org.json.JSONObject;

public class StatusCheckApplyManager
{
   String root_url;
   String check_url;
   String api_url;
   String sDomain;
   String sUid;
   String app_version;
   String returnCode;
   String sCheckKey;
   String sMD5Key;
   String sDESKey;
   String sApplicationId;
   String AccessApplyKey;
   String ClientCertApplyKey;
   String approvalStatus;
   String ApprovalComment;
   String clientCertApprovalStatus;
   String clientCertApprovalComment;
   String sUserAgent;

   Context context;

   public StatusCheckApplyManager(Context context) {
      this.context = context;

      this.sMD5Key = this.context.getString(R.string.md5_key);
      this.sDESKey = this.context.getString(R.string.des_key);
      this.root_url = this.context.getString(R.string.root_url);
      this.check_url = this.context.getString(R.string.check_status_url);

      this.sCheckKey = "";
      this.sUid = "";
      this.sDomain = "";
      this.AccessApplyKey = "";

      this.app_version = CommonFunction.getVersionCode(this.context);

      this.sUserAgent = "";
      this.approvalStatus = "";
      this.ApprovalComment = "";
      this.returnCode = "";
      this.sApplicationId = this.context.getString(R.string.application_id);

      this.ClientCertApplyKey = "";
      this.clientCertApprovalStatus = "";
      this.clientCertApprovalComment = "";
   }

   //unique_id,ck作成
   public void setUid(String uid, String domain, String access_apply_key, String clientcert_apply_key, String ua) {
      try {
         this.AccessApplyKey = access_apply_key;
         this.ClientCertApplyKey = clientcert_apply_key;
         this.sUid = uid;
         this.sUserAgent = ua;

         // アプリケーションID
         this.sApplicationId = context.getString(R.string.application_id);

         CheckKeyAsync ckAsync = new CheckKeyAsync(this.context);
         String[] arrStr = new String[2];
         arrStr[0] = this.root_url;
         arrStr[1] = ua;
         ckAsync.execute(arrStr);
         String currentTime = ckAsync.getCurrentTime();

         // The access apply key takes precedence; the client-certificate key is hashed only when
         // the access key is null or empty, so keys "" and "c9" give the MD5 of "c9", then the
         // time, then the resource MD5 key.
         if (this.AccessApplyKey == null || "".equals(this.AccessApplyKey)) {
            sCheckKey = this.ClientCertApplyKey + currentTime + this.sMD5Key;
         } else {
            sCheckKey = this.AccessApplyKey+ currentTime + this.sMD5Key;
         }

         this.sCheckKey = MD5.digestMd5(this.sCheckKey);

         // ドメイン取得
         if ("".equals(domain) || domain == null){
            // Without a domain, the text after the first '@' of uid is used; a uid without '@' is
            // used whole.
            this.sDomain = uid.substring(uid.indexOf("@") + 1);
         } else {
            this.sDomain = domain;
         }

         this.api_url = this.root_url + this.check_url.replaceAll("@DOMAIN@", this.sDomain);

      } catch (Exception e) {
         // Errors are only logged, so the check key or URL may keep their defaults or values from
         // an earlier call.
         CommonFunction.GenerateLog(e.getMessage());
      }
   }

   //API連携
   public String[] ApiRequest() {

      String[] arrReturn = new String[2];
      try {

         Map<String, String> params = new HashMap<String, String>();

         params.put("access_apply_key", this.AccessApplyKey);
         params.put("clientcert_apply_key", this.ClientCertApplyKey);
         params.put("ck", this.sCheckKey);
         params.put("appid", this.sApplicationId);
         params.put("app_version", this.app_version);
         params.put("target_type", "android");

         // When setUid stored a null agent, the agent is taken from the application object, which
         // must be a FavoriteLoadURL or the cast fails and the call returns "9".
         if (null == this.sUserAgent){
            this.sUserAgent = ((FavoriteLoadURL)context.getApplicationContext()).getUserAgent();
         }

         if (!this.sUserAgent.endsWith("/SateraitoSecurityBrowser")){
            this.sUserAgent = this.sUserAgent + "/SateraitoSecurityBrowser";
         }

         StatusCheckClient scc = new StatusCheckClient(this.context);
         // get() is called on the task before the status and body are read from the client.
         scc.execute(this.api_url, this.AccessApplyKey, this.sCheckKey, this.sApplicationId, this.app_version, this.ClientCertApplyKey).get();

         arrReturn[0] = scc.getstatus();
         arrReturn[1] = scc.getreturnData();

         // Only HTTP 200 is parsed; any other status is returned with the raw body. After parsing,
         // "0" means the JSON code was "0" and "1" means any other code, including the empty
         // initial value left when parsing fails; exceptions give "9".
         if("200".equals(arrReturn[0])) {

            //正常レスポンス解析
            ParseApiResponse(arrReturn[1]);

            if("0".equals(this.returnCode)) {   //処理成功
               arrReturn[0] = "0";
               arrReturn[1] = arrReturn[1];
            }else{
               arrReturn[0] = "1";
               arrReturn[1] = arrReturn[1];
            }
         }
      } catch (Exception e) {
         CommonFunction.GenerateLog(e.getMessage());
         arrReturn[0] = "9";
         arrReturn[1] = e.getMessage();
      }
      return arrReturn;
   }

   private void ParseApiResponse(String jsonData) {
      try {
         // getString throws when a key is missing, so the fields after it, filled in this order,
         // keep their earlier values.
         JSONObject rootJson = new JSONObject( jsonData );
         this.returnCode = rootJson.getString("code");
         this.approvalStatus = rootJson.getString("approval_status");
         this.ApprovalComment = rootJson.getString("approval_comment");
         this.clientCertApprovalStatus = rootJson.getString("clientcert_approval_status");
         this.clientCertApprovalComment = rootJson.getString("clientcert_approval_comment");

      } catch (Exception e) {
         CommonFunction.GenerateLog(e.getMessage());
      }
   }

   public int getApprovalStatus(){

      // Maps the status text case-sensitively: ENTRY 6, APPROVAL 7, DENY 8, EXPIRE 4, DELETE 5;
      // any other text, including the empty value before a reply, gives 0.
      int nApprovalStatus = 0;

      if ("ENTRY".equals(this.approvalStatus)) {
         nApprovalStatus = 6;
      } else if ("APPROVAL".equals(this.approvalStatus)){
         nApprovalStatus = 7;
      } else if ("DENY".equals(this.approvalStatus)){
         nApprovalStatus = 8;
      } else if ("EXPIRE".equals(this.approvalStatus)){
         nApprovalStatus = 4;
      } else if ("DELETE".equals(this.approvalStatus)){
         nApprovalStatus = 5;
      }

      return nApprovalStatus;
   }

   public String getApprovalComment(){

      return this.ApprovalComment;
   }

   public String getClientCertApprovalStatus(){

      return this.clientCertApprovalStatus;
   }

   public String getClientCertApprovalComment(){

      return this.clientCertApprovalComment;
   }

}
