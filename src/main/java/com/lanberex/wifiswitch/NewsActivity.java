/*
 * Shows a one-time HTML news screen and records that it was seen. getNews returns text only when
 * the stored "LastVersion" is below 35 and the device runs Android O or later. In that case it
 * loads the string resource news35 and fills its placeholder with "3.9"; otherwise it returns
 * null, and onCreate finishes at once. The OK button stores 39, which stops further news, and
 * reopens MainActivity in a fresh task.
 */
package com.lanberex.wifiswitch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class NewsActivity extends Activity {

    static String getNews(Context context) {
        int lastNewsVersion = 35;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so a device that has never stored a version sees the news on O
        // or later.
        long currentVersion = prefs.getLong("LastVersion", 0);
        int newsVersion = (currentVersion < lastNewsVersion && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? lastNewsVersion
                : 0;
        if (newsVersion == 0) {
            return null;
        }
        int resId = context.getResources().getIdentifier(
                "news" + newsVersion, "string", context.getPackageName());
        // The lookup gives 0 when no news35 string resource exists, which is treated the same as
        // having no news.
        if (resId == 0) {
            return null;
        }
        return String.format(context.getString(resId), "3.9");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String newsText = getNews(getApplicationContext());
        if (newsText == null) {
            finish();
            return;
        }

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.news);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
        ((TextView)findViewById(R.id.news_text)).setText(Html.fromHtml(newsText));
        findViewById(R.id.news_okbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit() writes synchronously, so the value is stored before MainActivity starts
                // and the activity finishes.
                prefs.edit().putLong("LastVersion", 39L).commit();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // Clearing the task replaces this news screen and any older screens with a single
                // MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
