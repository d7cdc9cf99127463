/*
 * Generates javascript: URL strings that drive a sign-in page step by step, filling the user ID
 * and password, firing input events and clicking elements found by the ids and names in
 * BundleContents. Each script ends by calling a method on the window bridge object that names the
 * next step, so the steps run as a chain rather than as one script. When the old-layout ID field
 * exists, ID and password are set in one step; otherwise the new-layout fields are filled across
 * several steps. ButtonPush defines the pushButton helper the click scripts call, so it must be
 * loaded in the page before them.
 */
package jp.renverio.API;

import jp.renverio.CSI.BundleContents;

public class SignInJS
{
   //JavaScript文字列リテラル用エスケープ
   private static String escapeJs(String value) {
      if (value == null) {
         return null;
      }
      return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
   }

   //ボタンクリック関数定義
   public static String ButtonPush() {
      StringBuilder jsBuilder = new StringBuilder();
      jsBuilder.append("javascript:")
              .append("function pushButton(clickMe){\n");
      //ie用
      jsBuilder.append("if(/*@cc_on ! @*/ false){\n");
      jsBuilder.append("clickMe.fireEvent('onclick');\n");

      //その他ブラウザ用
      jsBuilder.append("}else{\n");
      // The event is created non-bubbling and cancelable, and is dispatched to window before the
      // target element.
      jsBuilder.append("var event = document.createEvent('MouseEvents');\n");
      jsBuilder.append("event.initEvent('click',false,true);\n");
      jsBuilder.append("window.dispatchEvent(event);\n");
      jsBuilder.append("clickMe.dispatchEvent(event);\n");

      jsBuilder.append("}\n");

      jsBuilder.append("}");
      return jsBuilder.toString();
   }

   //ログイン情報入力javascript
   public static String setUserID() {
      StringBuilder jsBuilder = new StringBuilder();
      jsBuilder.append("javascript:");
      jsBuilder.append("console.log('UserId Input');\n");
      //ユーザID
      //----------------------------------------->
      //旧エクスペリエンス
      jsBuilder.append("if(document.getElementById('" + BundleContents.USERIDINPUTTEXT + "') != null){\n");
      jsBuilder.append("console.log('旧エクスペイエンス');\n");
      jsBuilder.append("document.getElementById('" + BundleContents.USERIDINPUTTEXT + "').value = '" + escapeJs(BundleContents.USERID) + "';\n");
      jsBuilder.append("document.getElementById('" + BundleContents.PASSINPUTTEXT + "').value = '" + escapeJs(BundleContents.PASSWORD) + "';\n");
      jsBuilder.append("window.NextSetSecurityBrowser.focusPassWord();\n");

      //新エクスペリエンス
      jsBuilder.append("}else{\n");
      jsBuilder.append("console.log('新エクスペイエンス');\n");
      // The new layout finds the field by name and uses the first match; with no match, indexing
      // [0] yields undefined and the assignment throws in the page.
      jsBuilder.append("document.getElementsByName('" + BundleContents.EXUSERIDINPUTTEXT + "')[0].value = '" + escapeJs(BundleContents.USERID) + "';\n");

      //ユーザIDボタンクリックへ
      jsBuilder.append("window.NextSetSecurityBrowser.userIDButtonClick();\n");
      jsBuilder.append("}");
      return jsBuilder.toString();
   }

   //パスワードフォーカス
   public static String FocusPassWord() {
      StringBuilder jsBuilder = new StringBuilder();
      jsBuilder.append("javascript:");
      // A bubbling input event lets listeners on the field or its ancestors see the value that was
      // set directly on it.
      jsBuilder.append("var ev=document.createEvent('Event');\n");
      jsBuilder.append("ev.initEvent('input', true, true);\n");

      //旧エクスペリエンス
      jsBuilder.append("document.getElementById('" + BundleContents.PASSINPUTTEXT + "').dispatchEvent(ev);\n");
      jsBuilder.append("window.NextSetSecurityBrowser.accountTileLinkCheck();");
      return jsBuilder.toString();
   }

   public static String SignInButton() {
      StringBuilder jsBuilder = new StringBuilder();

      // ログインボタンハンドル
      jsBuilder.append("javascript:var clickMe = document.getElementById('" + BundleContents.SIGNINBUTTON + "');\n");

      jsBuilder.append("if(clickMe){\n")
              .append("pushButton(document.getElementById('" + BundleContents.SIGNINBUTTON + "'));\n")
              .append("}");

      return jsBuilder.toString();
   }

   // ECXサムネイルクリックチェック 旧エクスペリエンス
   public static String AccountTitleLinkCheck() {
      StringBuilder jsBuilder = new StringBuilder();

      // サムネイルのハンドル
      jsBuilder.append("javascript:var clickMe = document.getElementById('" + BundleContents.ACCOUNTTITLEID + "');\n");
      jsBuilder.append("if(clickMe){\n");
      jsBuilder.append("pushButton(document.getElementById('" + BundleContents.ACCOUNTTITLEID + "'));\n");
      jsBuilder.append("}\n");
      // ログインボタンクリック
      jsBuilder.append("window.NextSetSecurityBrowser.signInButtonClick();");

      return jsBuilder.toString();
   }

   //ユーザIDボタンクリック 新エクスペリエンス
   public static String UserIDButtonClick() {
      StringBuilder jsBuilder = new StringBuilder();
      jsBuilder.append("javascript:");
      jsBuilder.append("console.log('UserId Button Focus');\n");
      jsBuilder.append("var ev=document.createEvent('Event');\n");
      jsBuilder.append("ev.initEvent('input', true, true);\n");

      //ユーザID入力イベント
      jsBuilder.append("document.getElementsByName('" + BundleContents.EXUSERIDINPUTTEXT + "')[0].dispatchEvent(ev);\n");
      jsBuilder.append("console.log('UserId Button Click');\n");
      // After the input event on the ID field, the EXPASSBTN element is clicked to move on, then
      // the tile check is requested.
      jsBuilder.append("pushButton(document.getElementById('" + BundleContents.EXPASSBTN + "'));\n");

      jsBuilder.append("window.NextSetSecurityBrowser.exAccountTileLinkCheck()");

      return jsBuilder.toString();
   }

   //ECXサムネイルクリックチェック 新エクスペリエンス
   public static String exAccountTileLinkCheck() {
      StringBuilder jsBuilder = new StringBuilder();

      jsBuilder.append("javascript:");

      //サムネイルのハンドル
      jsBuilder.append("console.log('Account Tile Link Check');\n");
      jsBuilder.append("var clickMe = document.getElementById('" + BundleContents.EXACCOUNTTITLEID + "');\n");
      jsBuilder.append("if(clickMe){\n");
      jsBuilder.append("pushButton(document.getElementById('" + BundleContents.EXACCOUNTTITLEID + "'));\n");
      jsBuilder.append("}\n");

      //パスワード入力へ
      jsBuilder.append("window.NextSetSecurityBrowser.setPassWord();");
      return jsBuilder.toString();
   }

   //パスワード入力・サインインボタンクリック 新エクスペリエンス
   public static String ExPassWord() {
      StringBuilder jsBuilder = new StringBuilder();
      jsBuilder.append("javascript:");
      jsBuilder.append("console.log('PassWord Input');\n");

      //パスワード入力
      jsBuilder.append("document.getElementsByName('" + BundleContents.EXPASSINPUTTEXT + "')[0].value = '" + escapeJs(BundleContents.PASSWORD) + "';\n");
      jsBuilder.append("console.log('PassWord Focus');\n");
      jsBuilder.append("var ev=document.createEvent('Event');\n");
      jsBuilder.append("ev.initEvent('input', true, true);\n");
      jsBuilder.append("document.getElementsByName('" + BundleContents.EXPASSINPUTTEXT + "')[0].dispatchEvent(ev);\n");
      jsBuilder.append("console.log('PassWord Click');\n");
      jsBuilder.append("pushButton(document.getElementById('" + BundleContents.EXSIGNINBTN + "'));\n");

      jsBuilder.append("window.NextSetSecurityBrowser.MaintainSigninState();\n");

      return jsBuilder.toString();
   }

   //data-viewid取得
   public static String getDataView(int call_type) {
      StringBuilder jsBuilder = new StringBuilder();
      jsBuilder.append("javascript:");
      jsBuilder.append("console.log('getDataView');\n");
      jsBuilder.append("var dataCount = document.querySelectorAll('[data-viewid]');\n");
      jsBuilder.append("console.log('dataCount:' + dataCount);\n");

      // querySelectorAll collects every element carrying data-viewid and only the first one's
      // value is used; with no match, dataCount[0] is undefined and the script stops before any
      // bridge call.
      jsBuilder.append("console.log('data-viewid:' + dataCount[0].getAttribute('data-viewid'));\n");

      //一番目の値をリターン
      if (call_type == 0) {
         jsBuilder.append("window.NextSetSecurityBrowser.setDataView(dataCount[0].getAttribute('data-viewid'));\n");
      } else {
         //サインイン維持用にリターン
         jsBuilder.append("window.NextSetSecurityBrowser.setMaintainSignin(dataCount[0].getAttribute('data-viewid'));\n");
      }
      jsBuilder.append("\n");

      return jsBuilder.toString();
   }

   //サインイン維持選択クリック　拡張用
   public static String MaintainSigninState() {
      StringBuilder jsBuilder = new StringBuilder();
      jsBuilder.append("javascript:");
      jsBuilder.append("console.log('MaintainSigninState');\n");

      // Clicks the EXKEEPSIGNINNOBTNID element when present; unlike the other steps it calls no
      // further bridge method, which ends the chain.
      jsBuilder.append("var clickMe = document.getElementById('" + BundleContents.EXKEEPSIGNINNOBTNID + "');\n");
      jsBuilder.append("if(clickMe){\n");
      jsBuilder.append("pushButton(document.getElementById('" + BundleContents.EXKEEPSIGNINNOBTNID + "'));\n");
      jsBuilder.append("}\n");
      return jsBuilder.toString();
   }
}
