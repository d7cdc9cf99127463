/*
 * Converts stored user passwords between plain text and an AES-encrypted, Base64-encoded form,
 * keeping each user's encryption flag in step and saving the user through UserDB. The key comes
 * from a string resource read through the Context given to the constructor.
 * PassWordEncryptionCheck walks a user list and runs PassEncrypt on each plain-text password;
 * PassDecrypt reverses the steps.
 */
package jp.renverio.DB;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.renverio.SSO.AES;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

public class PassEncryption{

	Context context;

	public PassEncryption(Context context){
		this.context=context;
	}

	/** ユーザの登録処理でDBからデータを取得して、そのユーザを暗号化する */
	public void PassWordEncryptionCheck(List<UserInformation> alluserinfo,UserDB userdb)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		int encryption=0;
		String decpass=null;
		for (int i = 0; i < alluserinfo.size(); i++) {
			UserInformation user = alluserinfo.get(i);
			encryption=user.getsEncryption();
			// Only users flagged 0 are processed, so one already flagged 1 is not encrypted again
			// by this loop.
			if(encryption==0){
				decpass=user.getPassword();
				if(!"".equals(decpass)&&decpass!=null){
					decpass=PassEncrypt(decpass, user,userdb); // 暗号化された状態でいる
					// If the result equals the stored password the user is left as is; otherwise
					// the ciphertext and flag 1 are saved, in addition to the update PassEncrypt
					// already made.
					if(!decpass.equals(user.getPassword())){
						user.setPassword(decpass);
						user.setsEncryption(1);
						userdb.update(user); // 選択したアカウントを暗号化してデータベースに送る[暗号化されてる]
					}
				}
			}
		}
	}

	public String PassEncrypt(String pass,UserInformation user,UserDB userdb) {
		if ((!"".equals(pass))&&pass!=null) {
			String passaeskey = context.getString(R.string.pass_aes_key);
			byte[] encArray;
			// 失敗した場合は途中までの値がそのまま返る
			String encrypted = pass;
			try {
				byte[] keyArray = passaeskey.getBytes("UTF-8");
				// The plain text is first passed through fits16, then its UTF-8 bytes are
				// AES-encrypted with the resource key and the result is Base64-encoded.
				encrypted = CommonFunction.fits16(pass);
				encArray = AES.encrypt(keyArray, encrypted.getBytes("UTF-8"));
				encrypted = Base64.encodeToString(encArray,
						Base64.DEFAULT);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			encrypted.trim();
			// The flag becomes 1 when the returned text differs from the input and 0 when it
			// equals it; the user is saved in both cases.
			if (pass.equals(encrypted)) {

				user.setsEncryption(0);
			} else {
				user.setsEncryption(1);
			}
			userdb.update(user);
			return encrypted;
		}else{
			// For a null or empty password the flag is reset to 0, the user is saved and the input
			// is returned unchanged.
			user.setsEncryption(0);
			userdb.update(user);
		}
		return pass;
	}

	public String PassDecrypt(String pass) {
		if ((!"".equals(pass))&&pass!=null) {
			String passaeskey = context.getString(R.string.pass_aes_key);
			try {
				// Base64-decodes the stored text, then AES-decrypts it with the same resource key
				// PassEncrypt uses. pass is reassigned only after decryption succeeds, so on any
				// caught exception, including IllegalArgumentException from bad Base64, the input
				// is returned as given.
				byte[] decryptarray = AES.decrypt(passaeskey.getBytes("UTF-8"),Base64.decode(pass.getBytes("UTF-8"), Base64.DEFAULT));
				pass = new String(decryptarray, "UTF-8");
				pass.trim();
				// fits16 padded the password with trailing spaces; only those are removed
				pass = pass.replaceAll(" +$", "");
			}catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return pass;
	}
	/**
	 * Removes every space character, not only trailing ones, and leaves tabs and newlines; for
	 * example "a b " becomes "ab".
	 */
	public String spaceDelete(String cc){
		StringBuffer sb = new StringBuffer();
		char[] charnews = cc.toCharArray();
		for(int i=0;i<charnews.length;i++){
			if(charnews[i]!=' '){
				sb.append(charnews[i]);
			}
		}
		return sb.toString();
	}
}
