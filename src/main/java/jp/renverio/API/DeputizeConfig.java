/*
 * Plain holder describing how to find and submit a site's login form: the form's action URL, name,
 * id and class, the login button's name, id and class, and a list of Params for the form's fields.
 * Every string starts empty rather than null, so callers can compare values without a null check.
 * The list starts empty and only grows.
 */
package jp.renverio.API;

import java.util.ArrayList;

public class DeputizeConfig
{
	//ログインページのフォームアクションURL
	private String ActionURL="";

	//ログインフォーム名
	private String LoginFormName="";

	//ログインフォームID
	private String LoginFormID="";

	//ログインフォームクラス名
	private String LoginFormClass="";

	//ログインボタン名
	private String LoginBtnName="";

	//ログインボタンID
	private String LoginBtnID="";

	//ログインボタンクラス名
	private String LoginBtnClass="";

	//フォーム項目情報
    private ArrayList<Params> ParamsArr=new ArrayList<Params>();

    //ログインページのフォームアクションURL
    public String getActionURL()
    {
    	return ActionURL;
    }
 //ログインフォーム名
    public String getLoginFormName()
    {
    	return LoginFormName;
    }
    //ログインフォームID
    public String getLoginFormID()
    {
    	return LoginFormID;
    }
    //ログインフォームクラス名
    public String getLoginFormClass()
    {
    	return LoginFormClass;
    }
    //ログインボタン名
    public String getLoginBtnName()
    {
    	return LoginBtnName;
    }
    //ログインボタンID
    public String getLoginBtnID()
    {
    	return LoginBtnID;
    }
    //ログインボタンクラス名
    public String getLoginBtnClass()
    {
    	return LoginBtnClass;
    }
    //フォーム項目情報
    public ArrayList<Params> getParamArr()
    {
    	// Returns the live list, not a copy, so changes a caller makes to it are seen by this
    	// object.
    	return ParamsArr;
    }
    //ログインページのフォームアクションURL
    public void setActionURL(String strActionURL)
    {
    	this.ActionURL=strActionURL;
    }
    //ログインフォーム名
    public void setLoginFormName(String strLoginFormName)
    {
    	this.LoginFormName=strLoginFormName;
    }
    //ログインフォームID
    public void setLoginFormID(String strLoginFormID)
    {
    	this.LoginFormID=strLoginFormID;
    }
    //ログインフォームクラス名
    public void setLoginFormClass(String strLoginFormClass)
    {
    	this.LoginFormClass=strLoginFormClass;
    }
    //ログインボタン名
    public void setLoginBtnName(String strLoginBtnName)
    {
    	this.LoginBtnName=strLoginBtnName;
    }
    //ログインボタンID
    public void setLoginBtnID(String strLoginBtnID)
    {
    	this.LoginBtnID=strLoginBtnID;
    }
    //ログインボタンクラス名
    public void setLoginBtnClass(String strLoginBtnClass)
    {
    	this.LoginBtnClass=strLoginBtnClass;
    }
    //フォーム項目情報
    public void setParamsArr(Params param)
    {
    	// Appends one Params per call; nothing is replaced, so adding the same object twice stores
    	// it twice, and items keep the order in which they were added.
    	this.ParamsArr.add(param);
    }

}
