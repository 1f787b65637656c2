/*
 * Shows ad HTML in its own activity: onCreate reads the htmlToLoad extra set by
 * CSAdWidget.openInterstitial and loads it into the layout's CSAdView unless that view already
 * reports a page, and exit closes the activity.
 */
package com.selmelor.lite.sdk.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selmelor.lite.sdk.R;

public class CSAdActivity extends AppCompatActivity {

    CSAdView mCSAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csad);

        Intent i = getIntent();
        String htmlToLoad = i.getStringExtra("htmlToLoad");

        mCSAdView = findViewById(R.id.csadactivity_csadview);
        // A missing extra leaves the view empty.
        if (!mCSAdView.isLoaded()) {
            if(htmlToLoad != null) {
                mCSAdView.loadHtml(htmlToLoad);
            }
        }
    }

    public void exit(View view){
        finish();
    }
}
