/*
 * Serializable holder for one selectable choice: its value text and whether it starts selected.
 * Both fields are null until their setters run.
 */
package jp.renverio.API;

import java.io.Serializable;

public class ColumnItem implements Serializable
{
	private String Value;
	private Boolean Selected;

    public String getValue()
    {
    	return Value;
    }

    public Boolean getSelected()
    {
    	return Selected;
    }

    public void setValue(String Value)
    {
    	this.Value=Value;
    }

    public void setSelected(Boolean Selected)
    {
    	this.Selected=Selected;
    }
}
