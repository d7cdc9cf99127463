/*
 * Holds values as public static fields that any class in the process can read and overwrite, so
 * they act as one shared settings store with no synchronization. Nothing here assigns them: until
 * other code sets them, the String and list fields are null and the two int fields are 0.
 */
package jp.renverio.CSI;

import java.util.ArrayList;

import jp.renverio.API.DeputizeConfig;

public class BundleContents {

	public static String FEDTYPE;
	public static String PASSCHANGE;
	public static String USERAGENT;
	public static String USERPOSITION;
	public static String OFFICE365URL;
	public static String PASSWORD;
	public static String USERID;
	public static String MAILADDRESS;
	public static String ACCESSLOG;
	public static String PASSINPUTTEXT;
	public static String USERIDINPUTTEXT;

	public static String TENANT;
	public static String EXPASSINPUTTEXT;
	public static String EXUSERIDINPUTTEXT;
	public static String ISVALIDDEVICE;
	public static String UNIQUID;
	public static String DRIVEFORBIDDEN;
	public static String FILEPREVIEW;
	public static String PRINT;
	public static String CLIPBOARD;
	public static int SIGNOUTSECOND;
	public static int LOCKOUTSECOND;
	public static String DOMAIN;
	public static String ISACCEPTONLYBROWSING;

	/**
	 * The ArrayList fields are not created here, so code that adds to one must assign a list first
	 * or it gets a NullPointerException.
	 */
	public static ArrayList<String> NEWWINDOWURL;
	public static ArrayList<String> URLPATTERNURL;
	public static String SIGNINBUTTON;
	public static String LINKCONTROL;
	public static String ACCESSKEY;
	public static String ACCESSAPPLY;
	public static String FORBIDDENBOOKMARK;
	public static String ACCOUNTTITLEID;
	public static String EXKEEPSIGNINNOBTNID;
	public static String EXPASSBTN;
	public static String EXSIGNINBTN;
	public static String EXACCOUNTTITLEID;
	public static String SSODEVICE;

	public static ArrayList<DeputizeConfig> DEPUTIZECONFIGARRAY;
	public static String SSOPOSTDATA;
	public static String HIDEADDRESSBAR;
	public static String AUTOREDIRECTURL;

	public static ArrayList<String> SHAREDBMNAME;
	public static ArrayList<String> SHAREDBMURL;

	public static String ONETIMETOKEN;

}
