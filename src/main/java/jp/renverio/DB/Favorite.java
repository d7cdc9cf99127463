/*
 * Plain holder for one favorite row: a numeric id, a URL and a title, each read and written
 * through its getter and setter with no checks.
 */
package jp.renverio.DB;

/**
 * お気に入り（MyDBHelperのFAVOテーブルの1行）
 */
public class Favorite {
	private int Id;
	private String Url;
	private String Title;

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}
}
