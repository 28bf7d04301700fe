package com.pelmerio.drawbricks;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.android.app.Activity.Viewloge;

/**
 * Shows the splash for SPLASH_TIMEOUT ms (2000, which fits in a short), then opens MainActivity
 * and closes itself.
 */
public class SplashScreenActivity extends BaseActivity implements Runnable {
    private static final short SPLASH_TIMEOUT = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen_activity);

        new Handler().postDelayed(this, SPLASH_TIMEOUT);

        Viewloge.c(this, 43440);
    }

    @Override
    public void run() {
        Intent intent = new Intent(this, MainActivity.class);

        try {
            // For a VIEW intent with a file: URI, the path is passed on as "filename". Other
            // schemes are ignored, and any failure here still opens MainActivity.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                Uri uri = getIntent().getData();

                if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    String filename = uri.getPath();
                    intent.putExtra("filename", filename);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        startActivity(intent);
        finish();
    }
}
