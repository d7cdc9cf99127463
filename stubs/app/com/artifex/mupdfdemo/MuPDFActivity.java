// A stand-in for the MuPDF viewer (com.artifex.mupdfdemo.MuPDFActivity), which no registry serves:
// it opens and shows the path of the PDF it was given.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView file = new TextView(this);
        Uri data = getIntent().getData();
        file.setText(data == null ? "" : data.getPath());
        setContentView(file);
    }
}
