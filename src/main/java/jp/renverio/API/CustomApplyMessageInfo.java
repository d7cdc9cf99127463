/*
 * Serializable holder for a custom application message: the text, the font size and font color as
 * plain strings, and a display flag. Every field is null until its setter runs, so a reader must
 * handle null for any value that was never set. Font size and color are kept exactly as given and
 * are not checked here.
 */
package jp.renverio.API;

import java.io.Serializable;

public class CustomApplyMessageInfo implements Serializable
{
	//カスタム申請メッセージ文字サイズ
	String _strFontSize;

	//カスタム申請メッセージ文字色
    String _strFontColor;

	//カスタム申請メッセージ
	String _strMessage;

	//カスタム申請メッセージ表示フラグ
	Boolean _isCustomApplyActive;

  	//カスタム申請メッセージ
    public String getMessage()
    {
    	return _strMessage;
    }

  	//カスタム申請メッセージ文字サイズ
    public String getFontSize()
    {
    	return _strFontSize;
    }

  	//カスタム申請メッセージ文字色
    public String getFontColor()
    {
    	return _strFontColor;
    }
  	//カスタム申請メッセージ表示フラグ
    public Boolean getIsCustomApplyActive()
    {
    	return _isCustomApplyActive;
    }

  	//カスタム申請メッセージ
    public void setMessage(String message)
    {
    	_strMessage=message;
    }

    //カスタム申請メッセージ文字サイズ
    public void setFontSize(String fontSize)
    {
    	_strFontSize=fontSize;
    }

    //カスタム申請メッセージ文字色
    public void setFontColor(String fontColor)
    {
    	_strFontColor=fontColor;
    }

    //カスタム申請メッセージ表示フラグ
    public void setIsCustomApplyActive(Boolean isCustomApplyActive)
    {
    	_isCustomApplyActive=isCustomApplyActive;
    }
}
