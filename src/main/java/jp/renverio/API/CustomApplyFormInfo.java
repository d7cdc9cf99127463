/*
 * Serializable holder for a custom application form parsed from a profile reply: an active flag, a
 * comment template and the ordered list of form items. Items can only be appended through
 * addColumnItem. getColumnItemArr returns the live list itself, so a caller's changes to it change
 * this object; both scalar fields are null until set.
 */
package jp.renverio.API;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomApplyFormInfo implements Serializable
{
	String _applyCommentTemplate;
	Boolean _isCustomApplyActive;

	//カスタム申請フォーム情報
	ArrayList<CustomApplyFormItem> _formItemsArr=new ArrayList<CustomApplyFormItem>();

	//申請コメントテンプレート
    public String getApplyCommentTemplate()
    {
    	return _applyCommentTemplate;
    }

    //カスタム申請フォーム有効フラグ
    public Boolean getIsCustomApplyActive()
    {
    	return _isCustomApplyActive;
    }

  	//カスタム申請フォーム情報
    public ArrayList<CustomApplyFormItem> getColumnItemArr()
    {
    	return _formItemsArr;
    }

    //申請コメントテンプレート
    public void setApplyCommentTemplate(String applyCommentTemplate)
    {

    	_applyCommentTemplate=applyCommentTemplate;
    }

    //カスタム申請フォーム有効フラグ
    public void setIsCustomApplyActive(Boolean isCustomApplyActive)
    {
    	_isCustomApplyActive=isCustomApplyActive;
    }

  	//カスタム申請フォーム情報
    public void addColumnItem(CustomApplyFormItem col)
    {
    	_formItemsArr.add(col);
    }
}
