/*
 * Holds a path string and an int id and can be sent through a Parcel; PathDB stores and returns
 * these objects.
 */
package jp.renverio.DB;

import android.os.Parcel;
import android.os.Parcelable;

public class Path implements  Parcelable {

	private int Id ;
	private String Path;
	
	public Path(){
		Path = "";
	}

	public String getPath() {
		return Path;
	}
	public void setPath(String path) {
		this.Path= path;
	}
	public int getId() {
		return Id;
	}
	public void setId(int id) {
		this.Id = id;
	}
	/**
	 * Writes one string; the private Parcel constructor reads that string back, so the two must
	 * change together.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Path);
	}
	private Path(Parcel source) {
		Path = source.readString();
	}
	public int describeContents() {
		return 0;
	}

	public static final Creator<Path> CREATOR = new Creator<Path>() {

		public Path createFromParcel(Parcel source) {
			return new Path(source);
		}

		public Path[] newArray(int size) {
			return new Path[size];
		}
	};
}
