// A stand-in for the MuPDF viewer (com.artifex.mupdfdemo.MuPDFActivity), which no registry serves:
// it opens and shows the path of the PDF it was given.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import jp.renverio.SSO.R;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mupdf_activity);
        Uri data = getIntent().getData();
        ((TextView) findViewById(R.id.mupdf_file)).setText(data == null ? "" : data.getPath());
    }
}
