/*
 * Shows a scan screen whose confirm button launches a ZXing barcode scan and whose cancel button
 * removes the fragment. The scan comes back through onActivityResult, which turns the raw text
 * into a short code and stores it in the "PREF_DATA" shared preferences under prefKey. Preference
 * reads and writes all go through CoreControl.INS. Both the cancel button and a non-empty scan
 * clear MainFragment.isScan and remove the fragment through the static FRAG reference set in
 * onCreate.
 */
package com.valdatra.autoCallServ;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.valdatra.autoCallServ.core.CoreControl;
import com.valdatra.autoCallServ.tool.OrientationCaptureActivity;

public class ScanStaffFragment extends Fragment {

    /**
     * Raw text of the most recent non-empty scan, kept statically so it outlives this instance.
     */
    public static String qrContent = "";
    /**
     * Request code the scan is started with and matched against in onActivityResult.
     */
    public static int SCAN_REQUEST_CODE = 0;
    /**
     * Set in onCreate to the most recently created instance; the cancel button and the scan result
     * remove the fragment through it.
     */
    private static Fragment FRAG;
    // The pref the decoded code is stored under; ScanMainFragment and ScanNumFragment set their own.
    String prefKey = "STAFF";

    /**
     * These four are filled in onCreateView from stored preferences, and the credentials only when
     * a REGIS value exists.
     */
    private String account;
    private String pwd;
    private String domain;
    private String regis;

    private Button btnConfirm, btnCancel;
    private LinearLayout scan_root;

    private IntentIntegrator scanIntegrator;


    Handler handler = new Handler();
    int runCount = 0;
    /**
     * Reposts itself every 150 ms and counts its runs in runCount.
     */
    Runnable runnable = new Runnable()
    {
        public void run()
        {
            if( runCount == 1 ){
                handler.removeCallbacks(this);
            }
            handler.postDelayed(this, 150);
            runCount++;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FRAG = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.scan_staff, container, false);

        scan_root = view.findViewById(R.id.scan_root);
        // Xiaomi devices get the bgColor background on the root layout; other brands keep the
        // layout's own background.
        if( Build.BRAND.equalsIgnoreCase("xiaomi") ) {
            scan_root.setBackgroundResource(R.color.bgColor);
        }

        btnConfirm = view.findViewById(R.id.btnConfirm);
        btnCancel = view.findViewById(R.id.btnCancel);

        // restoreSetPrefs returns null for a missing or empty value, so ACCOUNT, PWD and DOMAIN
        // are read only after a non-empty REGIS.
        regis = restoreSetPrefs("REGIS");
        if( regis != null && regis.length() > 0 ){
            if( regis != "") {
                account = restoreSetPrefs("ACCOUNT");
                pwd = restoreSetPrefs("PWD");
                domain = restoreSetPrefs("DOMAIN");
            }
        }


        btnConfirm.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG is written as CODE01 each time a scan is started.
                storePrefs("FLAG", "CODE01");
                // The integrator is built on CoreControl.INS, but the intent is started from this
                // fragment, so the result is delivered to this fragment's onActivityResult; the
                // 300000 ms timeout gives the capture screen five minutes.
                scanIntegrator = new IntentIntegrator(CoreControl.INS);
                scanIntegrator.setPrompt("請掃描");
                scanIntegrator.setCaptureActivity(OrientationCaptureActivity.class);
                scanIntegrator.setOrientationLocked(false);
                scanIntegrator.setTimeout(300000);
                startActivityForResult(scanIntegrator.createScanIntent(), SCAN_REQUEST_CODE);
            }
        });


        btnCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainFragment.isScan = false;
                getFragmentManager().beginTransaction().remove(FRAG).commit();
            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        // Opening the capture activity also pauses this fragment, so the flag is cleared during a
        // scan as well as on leaving.
        MainFragment.isScan = false;
        super.onPause();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if( requestCode == SCAN_REQUEST_CODE ){

            // This passes the library's own request code instead of requestCode, because
            // parseActivityResult returns null for any other code and the scan was started with
            // SCAN_REQUEST_CODE.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, intent);

            if( scanningResult != null ){

                // A cancelled scan gives null contents and an empty scan is skipped; in both cases
                // nothing is stored and the fragment stays on screen.
                if( scanningResult.getContents() != null ){
                    String scanContent = scanningResult.getContents();
                    if( ! scanContent.equals("") ){

                        qrContent = scanContent;

                        StringBuilder decoded = new StringBuilder();
                        String number;

                        // Each pair of hex digits is reversed, parsed and shifted down by 10 to give one character
                        char strChr;
                        boolean validHex = true;
                        // The bound stops before the last index, so an odd trailing digit is
                        // dropped; for example "24" reverses to "42" = 66, minus 10 = 56, the
                        // character '8'. A one-digit scan never enters the loop, so number stays
                        // empty: nothing is stored, no message shows, and the fragment is still
                        // removed.
                        for( int pos = 0; pos < qrContent.length() - 1; pos += 2 ){
                            StringBuilder hexPair = new StringBuilder( qrContent.substring(pos, pos + 2) );
                            try {
                                strChr = (char) Integer.parseInt(hexPair.reverse().toString(), 16);
                            } catch (NumberFormatException e) {
                                validHex = false;
                                break;
                            }
                            strChr = (char) (strChr - 10);
                            decoded.append(strChr);
                        }
                        number = decoded.toString();
                        // A single non-hex pair aborts the loop, and the partly decoded text is
                        // discarded.
                        if( ! validHex ){
                            Toast.makeText( CoreControl.INS, "QR碼格式錯誤。", Toast.LENGTH_SHORT).show();
                        } else if( number != null && number.length() > 0 ){
                            // Only 1 to 4 decoded characters, meaning 2 to 9 scanned digits, are
                            // stored under prefKey.
                            if( number.length() <= 4 ){
                                storePrefs(prefKey, number);
                            } else {
                                Toast.makeText( CoreControl.INS, "QR碼格式錯誤。", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Runs for every non-empty scan, whether the code was stored or rejected.
                        MainFragment.isScan = false;
                        getFragmentManager().beginTransaction().remove(FRAG).commit();
                    }

                }

            } else {
                // Reached only when parsing gives null; the result goes on to the superclass and
                // error 01 is shown.
                super.onActivityResult(requestCode, resultCode, intent);
                Toast.makeText(CoreControl.INS, "發生錯誤 01", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Broadcasts an intent with action "receive_main_activity" carrying one string extra; it calls
     * getActivity(), so the fragment must be attached.
     */
    void sendMainMsg(String MsgName, String MsgContent){
        Intent mainIntent = new Intent( "receive_main_activity" );
        mainIntent.putExtra(MsgName, MsgContent);
        Log.i("REGIS CAST--", "MainMsg");
        getActivity().sendBroadcast(mainIntent);
    }


    /**
     * A missing key and a stored empty string both come back as null, so callers test for null
     * rather than for empty.
     */
    private String restoreSetPrefs( String prefName ){
        String tmpPrefs = null;
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        if( ! settings.getString(prefName, "").equals("") ){
            tmpPrefs = settings.getString(prefName, "");
        }
        return tmpPrefs;
    }


    void storePrefs(String keyName, String prefVal){
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is saved before storePrefs returns.
        settings.edit().putString(keyName, prefVal).commit();
    }


    /**
     * Removes the key from the same "PREF_DATA" file that storePrefs writes.
     */
    private void delPrefs(String keyName){
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        settings.edit().remove(keyName).commit();
    }


    public static void setAstTxt(int AstProgress, String AstCont){
    }


}
