/*
 * Holds four strings describing a form input (its name, ID, class and value), read and written
 * through plain accessors. Each field is null until its setter is called, and no value is checked.
 */
package jp.renverio.API;

public class Params {

    private String InputName;
    private String InputID;
    private String InputClass;
    private String InputValue;

    public String getInputName() {
        return InputName;
    }

    public String getInputID() {
        return InputID;
    }

    public String getInputClass() {
        return InputClass;
    }

    public String getInputValue() {
        return InputValue;
    }

    public void setInputName(String _inputname){
        this.InputName = _inputname;
    }

    public void setInputID(String _inputid){
        this.InputID = _inputid;
    }

    public void setInputClass(String _inputclass){
        this.InputClass = _inputclass;
    }

    public void setInputValue(String _value){
        this.InputValue = _value;
    }
}
