/*
 * Collects fixed strings: URL scheme prefixes, a sign-in host URL, several identifier strings and
 * a browser token; all are compile-time constants, so they are inlined where used.
 */
package jp.renverio.CSI;

/**
 * Stores Constants values.
 */
public class Constants {

	public static final String GOOGLE_ADS = "googleads";
	public static final String OFFICE365_URL = "https://login.microsoftonline.com";
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	public static final String FILE = "file:///";
	public static final String ADD_ACCOUNT_TILE_LINK = "aad_account_tile_link";
	public static final String PASSWORD_INPUTTEXT = "cred_password_inputtext";
	public static final String USERID_INPUTTEXT = "cred_userid_inputtext";
	public static final String SIGN_IN_BUTTON = "cred_sign_in_button";
	/**
	 * Starts with the same text as FILE, so a prefix check for FILE also matches these asset URLs.
	 */
	public static final String ANDROIDASSET="file:///android_asset/";
	public static final String MARKET="market://";
	public static final String TEL="tel:";
	public static final String SBROWSER="/SateraitoSecurityBrowser";
	/**
	 * The value ends with a space, which stays part of the string when it is joined to other text.
	 */
	public static final String Chrome="Chrome/50.0.2661.89 ";
}
