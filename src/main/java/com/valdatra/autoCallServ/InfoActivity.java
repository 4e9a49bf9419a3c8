/*
 * Shows a bare text view with the build's version name on one line and the stored ACCOUNT below
 * it, which is empty if no account was saved.
 */
package com.valdatra.autoCallServ;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView info = new TextView(this);
        info.setText(BuildConfig.VERSION_NAME + "\n" + getSharedPreferences("PREF_DATA", MODE_PRIVATE).getString("ACCOUNT", ""));
        setContentView(info);
    }
}
