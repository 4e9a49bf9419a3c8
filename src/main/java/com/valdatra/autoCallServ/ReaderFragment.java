/*
 * Handles the scanner's result for account setup: a valid three-field code is stored as the SIP
 * credentials and marked registered, any other code shows a toast, and either way the screen then
 * closes.
 */
package com.valdatra.autoCallServ;

import android.content.Intent;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.valdatra.autoCallServ.core.CoreControl;

/**
 * Registers the account: reads a scanned "account,password,domain" instead of a code.
 */
public class ReaderFragment extends ScanStaffFragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, intent);
        // Other request codes, and a cancelled or empty scan, go to the parent's handling
        // unchanged.
        if( requestCode != SCAN_REQUEST_CODE || scanningResult == null || scanningResult.getContents() == null || scanningResult.getContents().equals("") ){
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // The -1 limit keeps trailing empty fields: "alice,secret," splits into three parts with
        // the last one empty, so it is rejected below.
        String[] regis = scanningResult.getContents().split(",", -1);
        if( regis.length == 3 && !regis[0].equals("") && !regis[1].equals("") && !regis[2].equals("") ){
            storePrefs("ACCOUNT", regis[0]);
            storePrefs("PWD", regis[1]);
            storePrefs("DOMAIN", regis[2]);
            storePrefs("REGIS", "1");
            sendMainMsg("ACCOUNT", regis[0]);
        } else {
            Toast.makeText( CoreControl.INS, "QR碼格式錯誤。", Toast.LENGTH_SHORT).show();
        }
        MainFragment.isScan = false;
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
