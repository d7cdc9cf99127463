/*
 * Shows the content behind a URL passed in the launching intent, choosing the route by the
 * intent's mimetype. onCreate runs mimeType, which empties the SecurityBrowser folder under the
 * external directory and runs a webViewTask. The result is then shown as a bitmap in the
 * CustomImageView, offered as a zip entry list or password prompt through zipAleart, or opened as
 * an extracted PDF or text file in MuPDFActivity or TextViewActivity. When no bitmap came back and
 * the type is not zip, PDF, text or empty, onResume hands the URL to DownloadManager, and a
 * completion receiver opens the saved file in an outside viewer and finishes. An empty mimetype
 * acts as a signal: with no bitmap loaded, onResume finishes the activity when it finds it empty.
 */
package jp.renverio.WEB;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import jp.renverio.DB.Path;
import jp.renverio.DB.PathDB;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

public class imageView  extends FragmentActivity {
    CustomImageView image;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Static, so it keeps its value across instances of this activity in the same process; once
     * true, a later refusal for which Android asks to show a rationale ends in a toast and finish
     * instead of another request.
     */
    private static boolean _isRequestPermissionOnce = false;
    //ダウンロード概要
    DownloadManager manager;
    //ダウロード
    DownloadManager.Request request;
    /**
     * Matched only by substring ("zip", "pdf", "txt", "text"). It is reset to empty once a PDF or
     * text viewer is launched or no extracted files exist, which makes onResume finish.
     */
    String mimetype;
    String url;
    private EditText passwordText;
    BroadcastReceiver receiver;
    /**
     * Bitmap from the task or from a chosen zip entry; while it is null, onResume may take the
     * DownloadManager route.
     */
    Bitmap bitm;
    String contentDisposition;
    private String fileName;
    private String zipName;
    SharedPreferences pref;
    PathDB helpers;
    Path path;
    webViewTask downloadTask;
    private BrowserController mBrowserController;
    String userAgent;
    String PathName;
    /**
     * Destination codes; only CACHE is ever compared. The fixed value of downloadDestination
     * decides whether the request gets the cookie header and is enqueued.
     */
    private static final int CACHE = 0;
    private static final int DESTINATION_URI = 1;
    private static final int DESTINATION_EXTERNAL_DIR = 2;
    private static final int DESTINATION_EXTERNAL_PUBLICDIR = 3;
    private int downloadDestination = DESTINATION_EXTERNAL_PUBLICDIR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
        Bundle extras = getIntent().getExtras();
        url = extras.getString("url");
        userAgent = extras.getString("userAgent");
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        contentDisposition = extras.getString("contentDisposition");
        mimetype =  extras.getString("mimetype");
        image = findViewById(R.id.id_my_image_view);

            // Running the fetch here means the folder cleanup and the webViewTask happen once per
            // activity instance. onResume then only reads the bitm and mimetype that mimeType
            // leaves behind.
            try {
                mimeType();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }
    @Override
    protected void onResume(){
        super.onResume();

        try {
            // The task's entity is released on every resume; an IOException is only logged.
            if(downloadTask!=null) {
                downloadTask.entityRelease();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(bitm==null){
            // String.matches needs a whole-string match, so ".*zip.*" means "contains zip". For
            // example, "image/png" passes every test and is downloaded, while "application/pdf" or
            // an empty type skips this block.
            if(!(mimetype.matches(".*zip.*")) && !(mimetype.matches(".*pdf.*")) && !("".equals(mimetype)) && !(mimetype.matches(".*txt.*")) && !(mimetype.matches(".*text.*"))) {
                if (!"".equals(contentDisposition)) {
                    // The limit -1 keeps trailing empty pieces. For example, attachment;
                    // filename="a.png" splits into ["attachment; filename=", "a.png", ""], so
                    // index 1 is the quoted name; with no quote there is one piece and the name
                    // "Acme" is used.
                    String[] ContentDispositionSplit = contentDisposition.split("\"", -1);
                    if (ContentDispositionSplit.length > 1) {
                        fileName = fileNameOf(ContentDispositionSplit[1]);
                    } else {
                        fileName = "Acme";
                    }
                } else {
                    fileName = "Acme";
                }
                // The WebView's cookies for this URL are read so the DownloadManager request can
                // send the same session in its Cookie header.
                String cookie = CookieManager.getInstance().getCookie(url);
                downloadTask.cancel(true);


                //ダウンロード
                //URLからUriを生成します
                Uri uri = Uri.parse(url);
                //DownloadManagerのインスタンスを取得します
                manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                //URLとRequestを作成します
                request = new DownloadManager.Request(uri);
                request.setTitle(fileName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // With no external directory, neither the request nor the receiver is set up; only
                // the empty-mimetype check and the sign-out check below still run.
                if(null!=CommonFunction.getExternalDirectory(imageView.this)) {
                    //Android6.0以上の場合は、パーミッション確認必須(SDカード読み書き)
                    if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // When Android wants a rationale, the first time asks again. If
                                // this process has already asked, it gives up with a toast and
                                // closes.
                                if (!_isRequestPermissionOnce) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                                } else {
                                    Toast.makeText(this, CommonFunction.getLanguae(this, R.string.ERROR_NO_PERMISSIONS, "ERROR_NO_PERMISSIONS"), Toast.LENGTH_SHORT).show();
                                    //とくにやることがないのでActivityを終了
                                    finish();
                                }
                            } else {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                            }
                            // Returning here means nothing is enqueued now. The block runs again
                            // on the next resume, and onRequestPermissionsResult only acts on a
                            // denial.
                            _isRequestPermissionOnce = true;
                            return;
                        }
                    }
                    //アプリ固有の外部ディレクトリにダウンロードファイルを作成します
                    request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "/SecurityBrowser" + "/" + fileName);
                    // downloadDestination is fixed at DESTINATION_EXTERNAL_PUBLICDIR, so the
                    // cookie is always added and the request always queued.
                    if (downloadDestination != CACHE) {
                        request.addRequestHeader("Cookie", cookie);

                        //キューに追加します
                        manager.enqueue(request);
                    }
                    // The receiver is registered only after enqueue; the one of an earlier resume
                    // is unregistered first, and the last one in onDestroy.
                    if (null != receiver) {
                        unregisterReceiver(receiver);
                    }
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            if ((DownloadManager.ACTION_DOWNLOAD_COMPLETE).equals(action)) {
                                // ImagePath returns "" unless the download finished with
                                // STATUS_SUCCESSFUL, and that case shows the extension error
                                // toast.
                                String localUri = ImagePath(intent);
                                if (("").equals(localUri)) {
                                    ToastMake();
                                } else {
                                    Uri uri = Uri.parse(localUri);
                                    File file = new File(uri.getPath());
                                    if (file.exists()) {
                                        PathName = file.getAbsolutePath();
                                        Intent viewIntent = new Intent();
                                        viewIntent.setAction(Intent.ACTION_VIEW);
                                        Uri contentUri= null;
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                            contentUri=Uri.fromFile(file);
                                        } else {
                                            contentUri=FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider",file);
                                        }
                                        viewIntent.setDataAndType(contentUri, mimetype);
                                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        imageView.this.setResult(RESULT_OK, viewIntent);
                                        Handler hr = new Handler();
                                        // The downloaded file is deleted 7000 ms later, which
                                        // gives the viewer time to open it; deletion runs whether
                                        // or not startActivity succeeded.
                                        hr.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                CommonFunction.PathDelete(new File(PathName));
                                            }
                                        }, 7000);

                                        try {
                                            startActivity(viewIntent);
                                        } catch (Exception e) {
                                            Log.d("", "e:" + e.getMessage());
                                            ToastMake();
                                        }

                                        // Finishes after the launch attempt in every case, so a
                                        // failed launch leaves only the toast.
                                        finish();
                                    }
                                }
                            }
                        }
                    };
                    //レシーバーを登録します
                    registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
            }
            // Covers an empty incoming type as well as the cases where mimeType, showPdf or
            // showtxt cleared it.
            if("".equals(mimetype)) {
                finish();
            }
        }
        // Uses the stored value under the first key of preference_ary_favorite_logout. It runs on
        // every resume, including when a bitmap was shown.
        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], ""),imageView.this,pref,imageView.this);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // onRestart is followed by onStart and onResume, so coming back from the background runs
        // this check twice.
        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], ""),imageView.this,pref,imageView.this);
    }

    /**
     * Looks up the download named in the completion broadcast (id 0 if the extra is missing) and
     * returns its local URI, or "" when there is no such row or it did not succeed.
     */
    public String ImagePath(Intent intent){
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        //ダウンロード成功時のみローカルUriを返します
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = manager.query(query);
        String localUri = "";
        // moveToFirst is false when no row matches the id, which also yields "".
        if (c.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL==c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        }
        c.close();
        return localUri;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A grant needs no action here: the pending download is retried by onResume. An empty
            // result array counts as a denial.
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, CommonFunction.getLanguae(this, R.string.ERROR_NO_PERMISSIONS, "ERROR_NO_PERMISSIONS"), Toast.LENGTH_SHORT).show();
                //とくにやることがないのでActivityを終了
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // should release
        if (null != receiver) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Fetches the URL through webViewTask in mode "1" for zip types and "0" otherwise, and uses
     * the result right after get(). A bitmap is displayed; otherwise the SecurityBrowser folder is
     * scanned for a PDF or text file matching the type.
     */
    private void mimeType() throws InterruptedException {
        downloadTask = new webViewTask(image,imageView.this);
        String dirName = CommonFunction.getExternalDirectory(imageView.this) + "/SecurityBrowser" ;
        // The folder is emptied first so the scan below sees only files from this fetch.
        CommonFunction.PathDelete(new File(dirName));
        boolean isZip =  mimetype.matches(".*zip.*");
        if (isZip) {
            ArrayList<String> arrayList = new ArrayList<>();
            try {
                bitm = downloadTask.execute("1",url,mimetype,userAgent).get();
                // Entry names are read only after get() has returned the task's result.
                arrayList = downloadTask.getZipName();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            String[] array = arrayList.toArray(new String[0]);
            // An empty name list makes zipAleart ask for a password; otherwise it lists the
            // entries.
            zipAleart(array,"");
        } else{
            try {
                bitm = downloadTask.execute("0",url,mimetype,userAgent).get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        if(bitm!=null) {
            image.setImage(bitm);
            // The task's post-execute step is called directly with the bitmap after displaying it.
            downloadTask.onPostExecute(bitm);
        }else{
            dirName = CommonFunction.getExternalDirectory(imageView.this) + "/SecurityBrowser" ;
            File f = new File(dirName);
            // listFiles returns null when the folder does not exist or cannot be listed, which
            // leads to the else branch below.
            File[] files = new File(f.getPath()).listFiles();
            Log.d("","files:"+files);
            if(files!=null){
                String pdfName="";
                String txtName="";
                Log.d("","files:length:"+files.length);
                // Stops at the first file whose extension fits the type: .pdf for a pdf type, .txt
                // or .text for a text type.
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    Log.d("","files:FileName:"+ file);
                    Log.d("","files:FileName.isFile():"+file.isFile());
                    if (file.isFile()) {
                        if (file.getName().endsWith(".pdf") && mimetype.matches(".*pdf.*")) {
                            pdfName = file.getName();
                            txtName ="";
                            break;
                        } else if((mimetype.matches(".*text.*") || mimetype.matches(".*txt.*")) && (file.getName().endsWith(".text") || file.getName().endsWith(".txt"))){
                            txtName = file.getName();
                            pdfName ="";
                            break;
                        }
                    }
                }
                Log.d("","files:"+"mimetype"+":"+mimetype);
                if (mimetype.matches(".*pdf.*")){
                    showPdf(f.getPath()+"/"+pdfName);
                }
                // The text viewer starts only when a matching file name was found; otherwise the
                // activity stays on the image view.
                if(mimetype.matches(".*txt.*") || mimetype.matches(".*text.*")){
                    Log.d("","files:"+"txtName"+":"+txtName);
                    if(!"".equals(txtName))
                        showtxt(f.getPath()+"/"+txtName);
                }
            } else{
                // With no folder to read, clearing the type makes onResume finish the activity.
                if(mimetype.matches(".*pdf.*") || mimetype.matches(".*txt.*") || mimetype.matches(".*text.*")){
                    mimetype ="";
                }
            }
        }
    }

    /**
     * Keeps only the last path segment, so "../x/a.png" becomes "a.png"; an empty name, ".", or
     * ".." falls back to "Acme".
     */
    private static String fileNameOf(String name) {
        String base = new File(name).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return "Acme";
        }
        return base;
    }

    /**
     * Shown when a file cannot be opened: failed download, viewer launch error, or an undecodable
     * zip entry.
     */
    private void ToastMake(){
        Toast.makeText(imageView.this, CommonFunction.getLanguae(imageView.this,R.string.ERROR_NOT_EXTENSION,"ERROR_NOT_EXTENSION"), Toast.LENGTH_LONG).show();
    }

    private void ToastMakeActivity(){
        Toast.makeText(imageView.this,CommonFunction.getLanguae(imageView.this,R.string.ERROR_ACTIVITY_OPTION,"ERROR_ACTIVITY_OPTION"), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a password dialog when ZipName is empty, else a single-choice list of entries. pass is
     * empty on the first prompt and holds the last password tried afterwards.
     */
    public void zipAleart(final String[] ZipName, final String pass){
        // Cleared so a choice from an earlier dialog is not reused.
        zipName ="";

        if(ZipName.length==0) {
            String messageText = CommonFunction.getLanguae(imageView.this,R.string.ZIP_FILE_MESSAGE_TEXT,"ZIP_FILE_MESSAGE_TEXT");
            String text;
            // A non-empty pass means a password was already tried and gave no entries, so the
            // error wording is used.
            if("".equals(pass)){
                text = CommonFunction.getLanguae(imageView.this,R.string.ZIP_FILE_MESSAGE,"ZIP_FILE_MESSAGE")
                        + messageText;
            } else{
                text = CommonFunction.getLanguae(imageView.this,R.string.ERROR_ZIP_FILE,"ERROR_ZIP_FILE")
                        + messageText;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(imageView.this);
            builder.setTitle(CommonFunction.getLanguae(imageView.this, R.string.ZIP_FILE_TITLE, "ZIP_FILE_TITLE"));
            builder.setMessage(text);
            View view = LayoutInflater.from(imageView.this).inflate(R.layout.input_dialog, null);
            passwordText = view.findViewById(R.id.editText);
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(view);
            builder.setPositiveButton(CommonFunction.getLanguae(imageView.this, R.string.DIALOG_BUTTON_ARCHIVE, "DAIALOG_BUTTON_ARCHIVE"), new  DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    // Empty input just reopens the same prompt.
                    if("".equals(passwordText.getText().toString())){
                        zipAleart(ZipName,"");
                    } else{
                        PassWordZip zip = new PassWordZip(imageView.this);
                        try {
                            // Retries the fetch with the typed password. The recursive call shows
                            // the entry list, or the error prompt again if no names came back.
                            bitm = zip.execute("1",url,mimetype,passwordText.getText().toString()).get();
                            String[] array = zip.getZipName().toArray(new String[0]);
                            zipAleart(array,passwordText.getText().toString());
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            builder.setNegativeButton(CommonFunction.getLanguae(imageView.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"),  new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    finish();
                }
            });
            // Not cancelable, so the dialog closes only through its buttons; Cancel finishes the
            // activity.
            builder.setCancelable(false);
            builder.show();
        } else{
            final Context context = imageView.this;
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("ZipFile");
            // Item 0 appears checked, but zipName is set only on a tap, so OK falls back to
            // ZipName[0] when it is still empty.
            builder.setSingleChoiceItems(ZipName, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    zipName = ZipName[which];
                }
            });
            builder.setPositiveButton(CommonFunction.getLanguae(context, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if("".equals(zipName))
                        zipName=ZipName[0];
                    String dirPath = CommonFunction.getExternalDirectory(context) + "/SecurityBrowser" ;
                    File directory = new File(dirPath);
                    File file = new File(directory.getPath() + "/", zipName);
                    System.out.println("filename:1:" + file);
                    // In the pattern the dot matches any character, so "a.pdf" matches, as does
                    // any name with "pdf" after its first character.
                    if(zipName.matches(".*.pdf.*")){
                        showPdf(file.getPath());
                    } else if (zipName.matches(".*.txt.*") || zipName.matches(".*.text.*")) {
                        showtxt(file.getPath());
                    }else {
                        try {
                            // Decodes the named entry into a bitmap; an IOException leaves bitm as
                            // it was before this call.
                            bitm = downloadTask.meltBitmap(zipName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally{
                            if(bitm!=null) {
                                image.setImage(bitm);
                                downloadTask.onPostExecute(bitm);
                            }else{
                                ToastMake();
                                finish();
                            }
                            // Runs after an image is shown or on failure. The PDF and text
                            // branches leave the folder in place for their viewers.
                            CommonFunction.PathDelete(new File(CommonFunction.getExternalDirectory(context) + "/SecurityBrowser"));
                        }
                    }
                }
            });
            builder.setNegativeButton(CommonFunction.getLanguae(context, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void showPdf(String str) {
        // Clearing the type makes the next onResume finish this activity while the PDF viewer is
        // open, as long as no bitmap was loaded.
        mimetype = "";
        // The argument is a plain file path, so the parsed Uri has no scheme, only the path.
        Uri pdfUri = Uri.parse(str);
        Intent pdfIntent = new Intent(imageView.this,MuPDFActivity.class);
        pdfIntent.setAction(Intent.ACTION_VIEW);
        pdfIntent.setData(pdfUri);
        try{
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showtxt(String str){
        mimetype = "";
        // The file path goes to TextViewActivity as the "txtPath" extra; mimetype was cleared
        // above, as in showPdf.
        Intent intent = new Intent(imageView.this, TextViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("txtPath", str);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
