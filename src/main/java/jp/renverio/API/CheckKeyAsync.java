/*
 * Fetches a GMT time string in the background through CommonFunction.getGMTDateTime, using the
 * root URL and user agent passed to execute. getCurrentTime lets the caller wait for that value
 * and falls back to device time if it does not come.
 */
package jp.renverio.API;

import android.content.Context;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.renverio.SSO.CommonFunction;

public class CheckKeyAsync extends AsyncTask<String, Integer, String> {

    //サーバー時間を格納
    String CurrentTime;
    //コンテキスト
    Context context;

    public CheckKeyAsync(Context context)
    {
        this.context = context;
    }

    // 非同期的に実行したい処理
    @Override
    protected String doInBackground(String... params) {

        CurrentTime = CommonFunction.getGMTDateTime(context, params[0], params[1], 0);
        return CurrentTime;
    }

    /**
     * Sleeps one second at a time until doInBackground has stored a value, giving up after three
     * sleeps. If nothing arrived, device GMT time is used instead; count is then 3, so it is
     * formatted with seconds as yyyyMMddHHmmss.
     */
    public String getCurrentTime()
    {
        int count = 0;
        String dateFormat = "yyyyMMddHHmm";

        while(CurrentTime == null)
        {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
            if(count == 3)
            {
                // 端末時間で処理を行う
                break;
            }
        }
        if(CurrentTime == null)
        {
            if(count == 0)
                dateFormat = "yyyyMMddHHmm";
            else
                dateFormat = "yyyyMMddHHmmss";
            //アクセス日付の設定
            SimpleDateFormat formatter   = new SimpleDateFormat(dateFormat);                 //日付
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            CurrentTime = formatter.format(new Date());
        }
        return CurrentTime;
    }
}
