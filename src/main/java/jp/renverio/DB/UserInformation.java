/*
 * Holds one saved account as a set of mutable fields that UserDB copies to and from table rows,
 * and lets the object travel between Android components as a Parcel. Strings start empty and ints
 * start at zero, except ApprovalComment, which starts null. writeToParcel and the private Parcel
 * constructor must list the same fields in the same order, nine strings then seven ints, because a
 * Parcel carries no field names.
 */
package jp.renverio.DB;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class UserInformation implements Parcelable {
	/**
	 * Used only by getEncryptionPassword, which hands it to PassEncryption.
	 */
	private Context context;
	private int Id;
	private int Passcheack = 0;
	private int clientCheack = 0;
	private int Cheack = 0;
	private int Number = 0;
	private int AutoLogin = 0;
	private int ApprovalStatus = 0;
	private String ApprovalComment;
	private String Address = "";
	private String Employeeid = "";
	private String Domain = "";	
	private String Password = "";
	private String AccessKey = "";
	private String sDeviceId = "";
	/**
	 * Chooses which of Cheack and CheackDefault UserDB writes to the cheack column: true saves
	 * Cheack, false saves CheackDefault.
	 */
	private boolean CheackChange;
	/**
	 * Holds the cheack value as last loaded by UserDB.selectAll, so an object whose flag is still
	 * false saves that value back.
	 */
	private int CheackDefault;
	private int sEncryption = 0;
	private String ApplyKey = "";
	private String clientCertUniqueID;
	private String clientCertApplyKey;
	private String clientCertApprovalStatus;
	private String clientCertApprovalComment;
	
	/**
	 * The four client certificate strings start empty rather than null. The change flag starts
	 * false, so a stored default is written unless setCheackChange(true) is called.
	 */
	public UserInformation(Context con) {
		context = con;
		CheackChange = false;
		CheackDefault = 0;
		clientCertApplyKey 
		= clientCertUniqueID
		= clientCertApprovalStatus 
		= clientCertApprovalComment
		= "";
	}
	public String getAddress() {
		return Address;
	}
		
	public String getEmployeeid() {
		return Employeeid;
	}

	public String getAccessKey() {
		return AccessKey;
	}
	
	public String getDomain() {
		return Domain;
	}
		
	public String getPassword() {
		return Password;
	}

	public String getsDeviceId() {
		return sDeviceId;
	}	
	
	public int getPasscheack() {
		return Passcheack;
	}

	public int getClientCheack() {
		return clientCheack;
	}
	public int getCheack() {
		return Cheack;
	}	
	
	public boolean getCheckChange() {
		return CheackChange;
	}	
	
	public int getCheackDefault() {
		return CheackDefault;
	}		

	public int getNumber() {
		return Number;
	}
	
	public int getAutoLogin() {
		return AutoLogin;
	}	
	
	public int getId() {
		return Id;
	}	

	public int getApprovalStatus() {
		return ApprovalStatus;
	}		

	public int getsEncryption() {
		return sEncryption;
	}

	public String getApplyKey() {
		return ApplyKey;
	}

	public String getApprovalComment() {
		return ApprovalComment;
	}
	
	public String getClientCertApplyKey() {
		return clientCertApplyKey;
	}

	public String getClientCertUniqueID() {
		return clientCertUniqueID;
	}
	
	public String getClientCertApprovalStatus() {
		return clientCertApprovalStatus;
	}
	
	public String getClientCertApprovalComment() {
		return clientCertApprovalComment;
	}
	
	
	/**
	 * Only when sEncryption is 1 is Password passed through PassDecrypt, with trailing whitespace
	 * (the padding) removed from the result. Any other value returns Password as stored.
	 */
	public String getEncryptionPassword() {
		String RetPassword = Password;
		if (sEncryption == 1) {
			PassEncryption encryption = new PassEncryption(context);
		    RetPassword = encryption.PassDecrypt(Password);
		    // The pattern strips only trailing whitespace: "abc  " becomes "abc", while spaces at
		    // the start or inside are kept.
		    RetPassword = RetPassword.replaceAll("\\s+$", "");
		}
		return RetPassword;
	}

	public void setAddress(String Address) {
		this.Address = Address;
	}

	public void setEmployeeid(String Employeeid) {
		this.Employeeid = Employeeid;
	}	
	
	public void setAccessKey(String AccessKey) {
		this.AccessKey = AccessKey;
	}
	
	public void setDomain(String Domain) {
		this.Domain = Domain;
	}
	
	public void setPassword(String Password) {
		this.Password = Password;
	}

	public void setsDeviceId(String DeviceId) {
		this.sDeviceId = DeviceId;
	}	
	
	public void setPasscheack(int PassCheack) {
		this.Passcheack = PassCheack;
	}

	public void setClientCheack(int ClientCheack) {
		this.clientCheack = ClientCheack;
	}

	public void setCheack(int Cheack) {
		this.Cheack = Cheack;
	}	

	public void setCheackChange(boolean Cheack) {
		this.CheackChange = Cheack;
	}
	
	public void setCheackDefault(int Cheack) {
		this.CheackDefault = Cheack;
	}
	
	public void setNumber(int number) {
		this.Number = number;
	}
	
	public void setAutoLogin(int AutoLogin) {
		this.AutoLogin = AutoLogin;
	}	

	/**
	 * Id is the row key that UserDB.update and delete use in their where clause, and it is not
	 * written to the Parcel.
	 */
	public void setId(int Id) {
		this.Id = Id;
	}		

	public void setApprovalStatus(int ApprovalStatus) {
		this.ApprovalStatus = ApprovalStatus;
	}

	public void setsEncryption(int encryption) {
		this.sEncryption = encryption;
	}

	public void setApplyKey(String applyKey) {
		this.ApplyKey = applyKey;
	}

	public void setApprovalComment(String ApprovalComment) {
		this.ApprovalComment = ApprovalComment;
	}
	
	public void setClientCertApplyKey(String clientCertApplyKey) {
		this.clientCertApplyKey = clientCertApplyKey;
	}

	public void setClientCertUniqueID(String clientCertUniqueID) {
		this.clientCertUniqueID = clientCertUniqueID;
	}
	
	public void setClientCertApprovalStatus(String clientCertApprovalStatus) {
		this.clientCertApprovalStatus = clientCertApprovalStatus;
	}
	
	public void setClientCertApprovalComment(String clientCertApprovalComment) {
		this.clientCertApprovalComment = clientCertApprovalComment;
	}
	
	

	/**
	 * Returns 0 because the parcel holds only strings and ints, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// sDeviceId, ApplyKey, ApprovalComment, Id and the two cheack-change fields are not
		// written, so they come back from a Parcel with their defaults.
		dest.writeString(Address);
		dest.writeString(Employeeid);
		dest.writeString(Domain);
		dest.writeString(Password);
		dest.writeString(AccessKey);		
		dest.writeString(clientCertApplyKey);
		dest.writeString(clientCertUniqueID);
		dest.writeString(clientCertApprovalStatus);
		dest.writeString(clientCertApprovalComment);		
		dest.writeInt(Passcheack);
		dest.writeInt(Cheack);
		dest.writeInt(Number);
		dest.writeInt(AutoLogin);
		dest.writeInt(ApprovalStatus);
		dest.writeInt(sEncryption);	
		dest.writeInt(clientCheack);
	}	

	/** Reads what writeToParcel wrote, in its order; the fields it leaves out keep their defaults and the context is null. */
	private UserInformation(Parcel source) {
		// The cast picks the Context constructor, since a bare null would match both constructors.
		// Running it first gives the unparceled fields their defaults.
		this((Context) null);
		Address = source.readString();
		Employeeid = source.readString();
		Domain = source.readString();
		Password = source.readString();
		AccessKey = source.readString();
		clientCertApplyKey = source.readString();
		clientCertUniqueID = source.readString();
		clientCertApprovalStatus = source.readString();
		clientCertApprovalComment = source.readString();
		Passcheack = source.readInt();
		Cheack = source.readInt();
		Number = source.readInt();
		AutoLogin = source.readInt();
		ApprovalStatus = source.readInt();
		sEncryption = source.readInt();
		clientCheack = source.readInt();
	}

	/**
	 * Android finds this static CREATOR field by name when unparceling. createFromParcel delegates
	 * to the private constructor, and newArray returns an array of nulls.
	 */
	public static final Creator<UserInformation> CREATOR = new Creator<UserInformation>() {

		public UserInformation createFromParcel(Parcel source) {
			return new UserInformation(source);
		}

		public UserInformation[] newArray(int size) {
			return new UserInformation[size];
		}
	};

}
