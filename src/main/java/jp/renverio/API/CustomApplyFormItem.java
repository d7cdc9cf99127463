/*
 * Serializable description of one form field: its kind, title, default value, required flag, row
 * count, regular expression and list of choices. Fields start as empty text, false, 1 row and an
 * empty list, so an item whose setters never ran still has no nulls.
 */
package jp.renverio.API;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomApplyFormItem implements Serializable {
	private String Kind = "";				// 項目タイプ
	private String Title = "";				// タイトル
	private String DefaultValue = "";		// デフォルト値
	private Boolean Required = false;		// 必須フラグ
	private Integer Rows = 1;				// 入力行数
	private String Exp = "";				// 正規表現
	/**
	 * Choices are only ever appended. setColumnItemArr adds one ColumnItem per call instead of
	 * replacing the list, and getColumnItemArr hands out the live list, so changes a caller makes
	 * to it are seen here and a repeated add stores a duplicate.
	 */
	private ArrayList<ColumnItem> ItemsArr = new ArrayList<ColumnItem>();			// 選択項目

	// 項目タイプ
	public String getKind() {
		return Kind;
	}

	// タイトル
	public String getTitle() {
		return Title;
	}

	// デフォルト値
	public String getDefaultValue() {
		return DefaultValue;
	}

	// 必須フラグ
	public Boolean getRequired() {
		return Required;
	}

	// 入力行数
	public Integer getRows() {
		return Rows;
	}

	// 正規表現
	public String getExp() {
		return Exp;
	}

	// 選択項目
	public ArrayList<ColumnItem> getColumnItemArr() {
		return ItemsArr;
	}

	// 項目タイプ
	public void setKind(String Kind) {
		this.Kind = Kind;
	}

	// タイトル
	public void setTitle(String Title) {
		this.Title = Title;
	}

	// デフォルト値
	public void setDefaultValue(String DefaultValue) {
		this.DefaultValue = DefaultValue;
	}

	// 必須フラグ
	public void setRequired(Boolean Required) {
		this.Required = Required;
	}

	// 入力行数
	public void setRows(Integer Rows) {
		this.Rows = Rows;
	}

	// 正規表現
	public void setExp(String Exp) {
		this.Exp = Exp;
	}

	// 選択項目を追加
	public void setColumnItemArr(ColumnItem columnItem) {
		this.ItemsArr.add(columnItem);
	}
}
