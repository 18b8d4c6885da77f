/*
 * Opens NewsActivity in a new, cleared task. Because of FLAG_ACTIVITY_NEW_TASK, Android returns a
 * cancelled result right away, so onActivityResult finishes this activity almost at once, whatever
 * result arrives.
 */
package com.lanberex.wifiswitch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NewsStarterActivity extends Activity {

    private static final int REQUEST_NEWS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, NewsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityForResult(intent, REQUEST_NEWS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
