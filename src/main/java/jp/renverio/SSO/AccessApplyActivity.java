/*
 * Builds an application-request form at runtime from a CustomApplyFormInfo passed in the starting
 * intent, then hands a finished comment text back to the caller as the activity result. onCreate
 * walks the form items in order and adds a title row for each, with a red asterisk when the item
 * is required. It then adds input views chosen by the item's kind and an optional explanation
 * line, and files the input views under the item's title in _dictViewByTitle. On register,
 * onClickRegistButton reads those views back and joins each title's values with commas. It stops
 * if a required title is blank, and otherwise fills the [$$title$$] placeholders of the comment
 * template.
 */
package jp.renverio.SSO;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.renverio.API.ColumnItem;
import jp.renverio.API.CustomApplyFormInfo;
import jp.renverio.API.CustomApplyFormItem;

/**
 * 利用申請画面(カスタム用)
 */
public class AccessApplyActivity extends Activity implements View.OnClickListener{
    /**
     * Form definition read from the intent in onCreate; onClickRegistButton uses it again for the
     * required checks and the comment template.
     */
    private CustomApplyFormInfo _customApplyFormInfo = null;

    //keyがtitle,Valueが入力項目のリスト
    private HashMap<String,ArrayList<View>> _dictViewByTitle = null;

    /**
     * Turned true on the first onResume and never reset in this class.
     */
    private Boolean _isInitialize = false;

    /**
     * 画面の生成時に呼び出されます。
     *
     * @param savedInstanceBundle
     * 			保存データ
     */
    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        // Any exception while building the form is only logged, so the screen stays open with
        // whatever views were added before the failure.
        try {
            super.onCreate(savedInstanceBundle);

            setContentView(R.layout.access_apply);

            //遷移元から、データを取得
            _customApplyFormInfo = (CustomApplyFormInfo)getIntent().getSerializableExtra("custom_apply_form_info");
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.accessApplyLinearLayout);

            //可変項目のview群を取得
            _dictViewByTitle = new HashMap<String,ArrayList<View>>();

            //フォーカスを当てる為のViewを保持しておく
            View focusView = null;

            // Items are laid out in list order, and this is also the order in which required
            // values are checked on submit.
            ArrayList<CustomApplyFormItem> formItems = _customApplyFormInfo.getColumnItemArr();
            for(int i=0; i < formItems.size() ;i++){
                CustomApplyFormItem item = formItems.get(i);

                //項目の上余白
                int padding_top = 25;

                //項目の表名
                LinearLayout titleLayout = new LinearLayout(linearLayout.getContext());
                titleLayout.setPadding(0,padding_top, 0, 0);

                //[title部分]
                TextView title = new TextView(titleLayout.getContext(),
                        null, android.R.attr.textAppearanceMedium);
                title.setText(item.getTitle());
                title.setTextColor(Color.WHITE);
                titleLayout.addView(title);

                //[必須表示]
                if(item.getRequired())
                {
                    TextView required = new TextView(titleLayout.getContext(),
                            null, android.R.attr.textAppearanceMedium);
                    required.setText("*");
                    required.setTextColor(Color.RED);
                    required.setPadding(5, 0, 0, 0);
                    titleLayout.addView(required);
                }
                linearLayout.addView(titleLayout);

                //[入力項目]
                // テキストボックス
                // リスト
                // チェックボックス
                // ラジオボタン

                //itemの種類を判定
                String kind = item.getKind();
                // Maps the kind string to a number. Any kind other than text, select, check or
                // radio becomes -1, which matches no case below, so that item gets a title and
                // explanation but no input view and no entry in _dictViewByTitle.
                int kind_textbox = 0;
                int kind_select = 1;
                int kind_check = 2;
                int kind_radio = 3;
                int data_kind = -1;
                switch(kind)
                {
                    case "text":
                        data_kind = kind_textbox;
                        break;
                    case "select":
                        data_kind = kind_select;
                        break;
                    case "check":
                        data_kind = kind_check;
                        break;
                    case "radio":
                        data_kind = kind_radio;
                        break;
                    default:
                        data_kind = -1;
                        break;
                }

                switch(data_kind)
                {
                    case 0://テキストボックス
                    {
                        EditText et = new EditText(linearLayout.getContext());
                        et.setFocusable(true);
                        // A default value is only written when it is not the empty string.
                        if(!"".equals(item.getDefaultValue()))
                        {
                            et.setText(item.getDefaultValue());
                        }
                        // More than one row makes a multi-line box of exactly that many lines,
                        // with text starting at the top; 0 or 1 row gives a single-line box.
                        if(item.getRows() > 1)
                        {
                            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            et.setLines(item.getRows());
                            et.setGravity(Gravity.TOP);
                        }
                        else
                        {
                            et.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                        // Only the first text box is remembered; spinners, checkboxes and radio
                        // groups never receive the initial focus.
                        if(focusView == null)
                        {
                            focusView = et;
                        }
                        linearLayout.addView(et);

                        //dictにひも付き
                        ArrayList<View> viewList = null;
                        // Items that share a title share one list, so their values are later
                        // merged into one comma-joined value for that title.
                        if(_dictViewByTitle.containsKey(item.getTitle())){
                            viewList = _dictViewByTitle.get(item.getTitle());
                        }
                        else {
                            viewList =  new ArrayList<View>();
                            _dictViewByTitle.put(item.getTitle(), viewList);
                        }
                        viewList.add(et);
                    }
                    break;
                    case 1: //リスト
                    {
                        final Spinner spinner = new Spinner(linearLayout.getContext());
                        spinner.setFocusable(true);

                        ArrayList<String> spinnerArray = new ArrayList<String>();

                        // The selection defaults to the first entry, and if several column items
                        // are marked selected the last one wins: A, B(selected), C(selected)
                        // selects position 2.
                        int selectedItemPosition = 0;
                        for (int j = 0; j < item.getColumnItemArr().size(); j++) {
                            ColumnItem columnItem = item.getColumnItemArr().get(j);
                            spinnerArray.add(columnItem.getValue());
                            if(columnItem.getSelected()) {
                                selectedItemPosition = j;
                            }
                        }

                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                                this,
                                android.R.layout.simple_spinner_item,
                                spinnerArray );

                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        spinner.setAdapter(spinnerArrayAdapter);
                        spinner.setSelection(selectedItemPosition);

                        linearLayout.addView(spinner);

                        //dictにひも付き
                        ArrayList<View> viewList = null;
                        if(_dictViewByTitle.containsKey(item.getTitle())){
                            viewList = _dictViewByTitle.get(item.getTitle());
                        }
                        else {
                            viewList =  new ArrayList<View>();
                            _dictViewByTitle.put(item.getTitle(), viewList);
                        }
                        viewList.add(spinner);
                    }
                    break;
                    case 2: //チェックボックス
                    {
                        ArrayList<CheckBox> checkboxItems = new ArrayList<CheckBox>();
                        // Each option becomes its own CheckBox and every box goes into the title's
                        // list, so a check item contributes one view per option.
                        for (int j = 0; j < item.getColumnItemArr().size(); j++) {
                            ColumnItem columnItem = item.getColumnItemArr().get(j);

                            final CheckBox checkbox = new CheckBox(linearLayout.getContext());
                          //チェックボックスってフォーカス取れない??
                            checkbox.setFocusable(true);
                            checkbox.setText(columnItem.getValue());
                            if(columnItem.getSelected()) {
                                checkbox.setChecked(true);
                            }
                            linearLayout.addView(checkbox);

                            //dictにひも付き
                            ArrayList<View> viewList = null;
                            if(_dictViewByTitle.containsKey(item.getTitle())){
                                viewList = _dictViewByTitle.get(item.getTitle());
                            }
                            else {
                                viewList =  new ArrayList<View>();
                                _dictViewByTitle.put(item.getTitle(), viewList);
                            }
                            //チェックボックスはリスト指定
                            viewList.add(checkbox);
                        }

                    }
                    break;
                    case 3: //ラジオボタン
                    {
                        RadioGroup radioGroup = new RadioGroup(linearLayout.getContext());
                        for (int j = 0; j < item.getColumnItemArr().size(); j++) {
                            ColumnItem columnItem = item.getColumnItemArr().get(j);

                            final RadioButton radioButton = new RadioButton(radioGroup.getContext());
                          //ラジオボタンってフォーカス取れない??
                            radioButton.setFocusable(true);
                            // The button is added to the group before it can be checked, because
                            // RadioGroup gives an id to a child that has none when it is added,
                            // and check() finds the button by that id.
                            radioGroup.addView(radioButton);
                            radioButton.setTextColor(Color.WHITE);
                            radioButton.setText(columnItem.getValue());
                            // When several options are marked selected, each later check replaces
                            // the earlier one, so the last stays checked.
                            if(columnItem.getSelected())
                            {
                                radioGroup.check(radioButton.getId());
                            }
                        }

                        linearLayout.addView(radioGroup);

                        //dictにひも付き
                        ArrayList<View> viewList = null;
                        if(_dictViewByTitle.containsKey(item.getTitle())){
                            viewList = _dictViewByTitle.get(item.getTitle());
                        }
                        else {
                            viewList =  new ArrayList<View>();
                            _dictViewByTitle.put(item.getTitle(), viewList);
                        }
                        viewList.add(radioGroup);

                    }
                    break;
                }


                //[expression]
                //補足等

                if(!"".equals(item.getExp())) {
                    TextView expression = new TextView(linearLayout.getContext(),
                            null, android.R.attr.textAppearanceMedium);
                    expression.setText(item.getExp());
                    expression.setTextColor(Color.WHITE);
                    linearLayout.addView(expression);
                }
            }

            //最初のテキストボックスにフォーカスを当てる
            if(focusView != null) {
                focusView.requestFocus();
            }
            // ボタン設定
            final Button buttonRegist = (Button)this.findViewById(R.id.btnRegist);
            // Both buttons share this activity as their listener; onClick tells them apart by view
            // id.
            buttonRegist.setOnClickListener(this);
            final Button buttonCancel = (Button)this.findViewById(R.id.btnCancel);
            buttonCancel.setOnClickListener(this);

        }
        catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            if(_isInitialize == false) {
                _isInitialize = true;
            }
        }
        catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId())
            {
                // ボタン選択
                case R.id.btnRegist:
                onClickRegistButton();
                break;
                case R.id.btnCancel:
                    // Cancel finishes without calling setResult, so the caller receives
                    // RESULT_CANCELED and no comment.
                    finish();
                break;
            }
        }
        catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    //登録ボタン
    private void onClickRegistButton()
    {
        //連想配列を作る
        HashMap<String ,String > dicItems = new HashMap<String ,String>();

        // HashMap order is unspecified, but the views within one title keep their creation order,
        // and that order sets the order of the joined values.
        for (Map.Entry<String, ArrayList<View>> map : _dictViewByTitle.entrySet()){
            //title
            String title = map.getKey();
            //value
            ArrayList<View> viewList = map.getValue();

            List<String> lst_str_values = new ArrayList<String>();
            //valueを全部取っていく
            for(View view : viewList){
                //一旦エラーを全部消す
                clearError(view);

                if(view instanceof EditText){
                    EditText editText = (EditText)view;

                    lst_str_values.add(editText.getText().toString());
                }
                else if(view instanceof Spinner){
                    Spinner spinner = (Spinner) view;
                    // getSelectedItem returns null when the spinner has no entries, and then
                    // nothing is added for it.
                    Object o =  spinner.getSelectedItem();
                    if(o != null) {
                        String value = o.toString();
                        lst_str_values.add(value);
                    }
                }
                else if(view instanceof RadioGroup){
                    RadioGroup radioGroup = (RadioGroup)view;
                    // getCheckedRadioButtonId is -1 when no option is chosen; findViewById then
                    // returns null and the group adds no value.
                    RadioButton button = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                    if(button != null) {
                        lst_str_values.add(button.getText().toString());
                    }
                }
                else if(view instanceof CheckBox){
                    CheckBox checkBox = (CheckBox)view;
                    if(checkBox.isChecked()){
                        lst_str_values.add(checkBox.getText().toString());
                    }
                }
            }
            // For example, checked boxes A and C give "A,C", a single text box gives its raw text,
            // and a title with nothing chosen gives the empty string.
            String joinedValue = "";
            //,区切りで連結
            for(int j=0;j<lst_str_values.size();j++){
                if(j > 0) {
                    joinedValue = joinedValue + ",";
                }
                joinedValue = joinedValue + lst_str_values.get(j);
            }

            //入力値テーブルへセット
            dicItems.put(title, joinedValue);
        }


        //入力チェック
        ArrayList<CustomApplyFormItem> formItems = _customApplyFormInfo.getColumnItemArr();
        boolean error_flag = false;
        // Every item is checked before returning, so all blank required fields are marked at once
        // rather than only the first.
        for(int i=0; i < formItems.size() ;i++) {
            //全項目を見て行く
            CustomApplyFormItem formItem = formItems.get(i);
            // A required title fails when it has no entry or its joined value is blank after
            // trim(), such as an unchecked checkbox group or a text box holding only spaces.
            if (formItem.getRequired()) {
                //必須項目の場合
                if(!dicItems.containsKey(formItem.getTitle()) || dicItems.get(formItem.getTitle()).trim().isEmpty()){
                    //文字列がから
                    //必須のメッセージを出す
                    ArrayList<View> lstViews =_dictViewByTitle.get(formItem.getTitle());
                    for(View view :lstViews){
                        markError(view ,this.getString(R.string.VC_ERROR_REQUIRED), formItem.getTitle());
                    }
                    error_flag = true;
                }
            }
        }
        if(error_flag) {
            // After any error the activity stays open and no result is set.
            return;
        }

        //文例を提出された値で置き換える。文例からTitleに対応する値を当てはめる
        String applyComment = _customApplyFormInfo.getApplyCommentTemplate();

        // Group 0 is the whole placeholder, such as "[$$Purpose$$]", and group 2 is the text
        // between the markers; the non-greedy match keeps two placeholders on one line separate.
        Pattern p = Pattern.compile("(\\[\\$\\$(.*?)\\$\\$\\])");
        // The matcher scans the original template while applyComment is rebuilt, so inserted
        // values are never matched as placeholders.
        Matcher m = p.matcher(applyComment);

        while(m.find()) {
            String targetString = m.group(0);

            //titleを取得
            String valueTitle = trimWhitespace(m.group(2));

            // The title is trimmed of ASCII, no-break and full-width spaces, so "[$$ Purpose $$]"
            // also matches "Purpose". replace swaps every copy of the placeholder at once, so
            // "Reason: [$$Purpose$$]" with Purpose = "Study" becomes "Reason: Study". A
            // placeholder whose title has no entry stays in the text unchanged.
            if(dicItems.containsKey(valueTitle)) {
                applyComment = applyComment.replace(targetString, dicItems.get(valueTitle));
            }
        }

        // The starting intent is reused as the result, so the caller gets back its own extras plus
        // access_apply_comment.
        Intent intent_ok = getIntent();
        intent_ok.putExtra("access_apply_comment", applyComment);
        setResult(RESULT_OK, intent_ok);
        finish();
    }
    /**
     * 文字逐次で全角スペースも削除する
     */
    private String trimWhitespace(String src) {
        // Null and empty input are returned unchanged.
        if (src == null || src.length() == 0) {
            return src;
        }
        int len = src.length();
        int st = 0;

        char[] val = src.toCharArray();
        // Advances past leading characters at or below ' ' (controls and space), U+00A0 and
        // U+3000. The st < len guard stops an all-space string at st == len, so it trims to "".
        while ((st < len) && ((val[st] <= ' ') || (val[st] == 0x00A0) || (val[st] == 0x3000))) {
            st++;
        }
        while ((st < len) && ((val[len - 1] <= ' ') || (val[len - 1] == 0x00A0) || (val[len - 1] == 0x3000))) {
            len--;
        }
        // When nothing was trimmed, the original string instance is returned.
        if ((st <= 0) && (len >= src.length())) {
            return src;
        }
        return src.substring(st, len);
    }

    //エラー表示
    private void markError(View view, String errorMessage,String title)
    {
        // Each branch shows its own toast, so a required checkbox group with three options shows
        // three toasts with the same message.
        if(view instanceof EditText){
            EditText editText = (EditText)view;
            editText.setError(this.getString(R.string.VC_ERROR_REQUIRED));
            Toast.makeText(this, title + ":" + this.getString(R.string.VC_ERROR_REQUIRED), Toast.LENGTH_SHORT).show();
        }
        else if(view instanceof Spinner){
            Spinner spinner = (Spinner)view;
            // The spinner's selected view is cast to TextView, which matches the
            // simple_spinner_item layout set in onCreate; the error is shown on that displayed
            // view.
            TextView textview  = (TextView) spinner.getSelectedView();
            textview.setError(this.getString(R.string.VC_ERROR_REQUIRED));
            Toast.makeText(this, title + ":" + this.getString(R.string.VC_ERROR_REQUIRED), Toast.LENGTH_SHORT).show();
        }
        else if(view instanceof RadioGroup){
            RadioGroup radioGroup = (RadioGroup)view;
            int radio_count= radioGroup.getChildCount();
            // The group itself gets no error, so each radio button in it is marked instead.
            for(int i=0;i < radio_count;i++){
                RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
                //全ラジオボタンにエラーを表示
                rb.setError(this.getString(R.string.VC_ERROR_REQUIRED));
            }
            Toast.makeText(this, title + ":" + this.getString(R.string.VC_ERROR_REQUIRED), Toast.LENGTH_SHORT).show();
        }
        else if(view instanceof CheckBox){
            //チェックボックス
            CheckBox checkBox = (CheckBox)view;
            checkBox.setError(this.getString(R.string.VC_ERROR_REQUIRED));
            Toast.makeText(this, title + ":" + this.getString(R.string.VC_ERROR_REQUIRED), Toast.LENGTH_SHORT).show();
        }
    }

    //エラー表示をクリア
    private void clearError(View view)
    {
        // Mirrors markError branch for branch, passing null to remove each error.
        if(view instanceof EditText){
            EditText editText = (EditText)view;
            editText.setError(null);
        }
        else if(view instanceof Spinner){
            Spinner spinner = (Spinner)view;
            // Relies on the same TextView cast of the spinner's selected view as markError.
            TextView textview  = (TextView) spinner.getSelectedView();
            textview.setError(null);
        }
        else if(view instanceof RadioGroup){
            RadioGroup radioGroup = (RadioGroup)view;
            int radio_count= radioGroup.getChildCount();
            for(int i=0;i < radio_count;i++){
                RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
                rb.setError(null);
            }
        }
        else if(view instanceof CheckBox){
            //チェックボックス
            CheckBox checkBox = (CheckBox)view;
            checkBox.setError(null);
        }
    }
}
