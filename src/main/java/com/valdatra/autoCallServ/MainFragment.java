/*
 * Drives the main call menu: staff, main-door and minor-door buttons broadcast a call request,
 * while long presses open scan screens, the repair button opens an info screen, and a long press
 * on it downloads and installs an app update. Handlers read the account and minor-door number from
 * the "PREF_DATA" shared preferences at the moment of use, and the call and repair actions do
 * nothing while no account is stored. Scan and info screens are reached by posting numbered
 * messages to the handler mh, which adds an overlay and the matching fragment. Between onResume
 * and onPause a receiver, seeded by a direct read of the registration state on resume, keeps the
 * status dot and account label current.
 */
package com.valdatra.autoCallServ;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valdatra.autoCallServ.core.CoreControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.linphone.core.CoreListenerStub;
import org.linphone.core.RegistrationState;

public class MainFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener  {
    public static final String MAIN_RECV = "MAIN_FRAG";
    /**
     * The views are static, so every instance shares the last ones bound in onCreateView, and
     * updateLed and the listeners write to those.
     */
    private static ImageView mLed;
    private static TextView stateID;
    private BroadcastReceiver mainReceiver;
    private LinearLayout menu_root;
    ProgressDialog bar;
    /**
     * Static flag set to true just before any scan screen is opened; while it is true the
     * minor-door click sends no call.
     */
    public static Boolean isScan = false;
    private static String web_url = "https://updates.example:8000/app/";
    /**
     * Set to true when the update download starts and back to false in OpenNewVersion, which runs
     * only after the file has been fully written.
     */
    public static Boolean in_dwd = false;
    private static Button staffBtn;
    private static Button mainDoorBtn;
    private static Button minorDoorBtn;
    private static Button repairBtn;
    private static CoreListenerStub mCoreListener;
    /**
     * Shared between HoldListener, which sets it on a long press, and touchListener, which
     * consumes it on the next finger lift.
     */
    boolean isBtnLongPressed = false;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN_FRAG-- ", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.menu, container, false);
        // Records this fragment under "INTENT_FRAG" so other code can tell which screen is
        // current; onResume writes it again.
        storePrefs("INTENT_FRAG", "MAIN_FRAG");
        menu_root = view.findViewById(R.id.menu_root);
        // The brand check uses equalsIgnoreCase, so any casing of the brand name gets the
        // alternate background.
        if (Build.BRAND.equalsIgnoreCase("xiaomi")){
            menu_root.setBackgroundResource(R.color.bgColor);
        }
        staffBtn = view.findViewById(R.id.staffBtn);
        mainDoorBtn = view.findViewById(R.id.mainDoorBtn);
        minorDoorBtn = view.findViewById(R.id.minorDoorBtn);
        repairBtn = view.findViewById(R.id.repairBtn);
        mLed = view.findViewById(R.id.stateDot);
        stateID = view.findViewById(R.id.regisID);
        // Both values are read once here and captured by the listeners below, so later preference
        // changes reach these listeners only when onResume rebuilds them.
        final String minorNum = restoreSetPrefs("MINOR_DOOR");
        final String account = restoreSetPrefs("ACCOUNT");
        repairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(account == null || !(account.length() > 0) || account.equals("")){
                } else {
                    openRepair();
                }
            }
        });
        staffBtn.setOnLongClickListener(new HoldListener());
        staffBtn.setOnTouchListener(new touchListener());
        staffBtn.setOnClickListener(new clickListener());
        mainDoorBtn.setOnLongClickListener(new HoldListener());
        mainDoorBtn.setOnTouchListener(new touchListener());
        mainDoorBtn.setOnClickListener(new clickListener());
        minorDoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(account == null || !(account.length() > 0) || account.equals("")){
                } else if (!isScan){
                    sendServMsg("CALL", "MINOR_DOOR");
                }
            }
        });
        // This replaces the HoldListener set a few lines up, so until onResume reinstalls
        // HoldListener, a long press on the staff button goes to this fragment's onLongClick,
        // which does nothing for it and returns false.
        staffBtn.setOnLongClickListener(this);
        // A stored minor-door number picks the normal background; none picks the empty variant.
        if (minorNum == null) {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_emp150);
        } else {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_bg150);
        }
        stateID.setText(account);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final String minorNum = restoreSetPrefs("MINOR_DOOR");
        final String account = restoreSetPrefs("ACCOUNT");
        storePrefs("INTENT_FRAG", "MAIN_FRAG");
        stateID.setText(account);
        // All listeners are rebuilt here so that they capture the account and minor-door number as
        // they stand at resume, not as they stood at creation.
        repairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(account == null || !(account.length() > 0) || account.equals("")){
                } else {
                    openRepair();
                }
            }
        });
        staffBtn.setOnLongClickListener(new HoldListener());
        staffBtn.setOnTouchListener(new touchListener());
        staffBtn.setOnClickListener(new clickListener());
        mainDoorBtn.setOnLongClickListener(new HoldListener());
        mainDoorBtn.setOnTouchListener(new touchListener());
        mainDoorBtn.setOnClickListener(new clickListener());
        minorDoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(account == null || !(account.length() > 0) || account.equals("")){
                } else if (!isScan) {
                    sendServMsg("CALL", "MINOR_DOOR");
                }
            }
        });
        // Only these two buttons route long presses to onLongClick; staff and main-door use
        // HoldListener and touchListener instead.
        minorDoorBtn.setOnLongClickListener(this);
        repairBtn.setOnLongClickListener(this);
        if (minorNum == null) {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_emp150);
        } else {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_bg150);
        }
        stateID.setText(account);
        // The current registration state is read directly because broadcasts sent while paused
        // were not received; the enum's string form, such as "Ok", is what updateLed matches on.
        if (CoreControl.proxyConfig != null){
            RegistrationState check_state = CoreControl.proxyConfig.getState();
            updateLed(String.valueOf(check_state));
        }
        IntentFilter intentFilter = new IntentFilter(MAIN_RECV);
        // A new receiver is created on every resume and must be the same instance that onPause
        // unregisters, so the field is overwritten here and only here.
        mainReceiver = new MainReceiver() ;
        CoreControl.INS.registerReceiver(mainReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        CoreControl.INS.unregisterReceiver(mainReceiver);
    }

    /**
     * Returns null for both a missing key and a stored empty string, so callers test only for
     * null. Example: "ACCOUNT" stored as "" gives null, and the call buttons stay inert.
     */
    private String restoreSetPrefs(String prefName){
        String result = "";
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        if (!(settings.getString(prefName, "").equals(""))) {
            result = settings.getString(prefName, "");
        } else {return null;}

        return result;
    }

    private void storePrefs(String item, String value) {
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        // commit() writes synchronously, so a restoreSetPrefs call made right after sees the new
        // value.
        settings.edit().putString(item, value).commit();
    }

    // "None", "Cleared" and unknown states leave the indicator unchanged
    private void updateLed(String reg_stu){
        org.linphone.core.tools.Log.i("REGIS_STATE--", "state** " + reg_stu);
        restoreSetPrefs("REGIS_STATE");
        String check_id = restoreSetPrefs("ACCOUNT");
        // Matches the state names as strings, so callers must pass the exact casing, such as "Ok"
        // and not "OK".
        switch (reg_stu){
            case "Progress":
                stateID.setText(check_id);
                mLed.setImageResource(R.drawable.yellow_dot);
                break;
            case "Failed":
                stateID.setText(check_id);
                mLed.setImageResource(R.drawable.red_dot);
                break;
            case "Ok":
                stateID.setText(check_id);
                mLed.setImageResource(R.drawable.green_dot);
                break;
        }
    }

    public class MainReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("STATE");
            Log.i("MAIN_RECV--", "main** " + state);
            if(!(state == null || !(state.length() > 0) || state == "")) {
                updateLed(state);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            default:
                break;
        }
    }

    private void sendServMsg(String Src, String Target){
        // One intent with action "ACTION" carries the request as an extra keyed by Src, such as
        // "CALL" mapped to "STAFF". It is sent both as a global broadcast and through
        // LocalBroadcastManager, so receivers registered either way get it.
        Intent intent = new Intent("ACTION");
        intent.putExtra(Src, Target);
        getActivity().sendBroadcast(intent);
        LocalBroadcastManager.getInstance(CoreControl.INS).sendBroadcast(intent);
        Log.i("MAIN--", "sendServMsg");
    }

    private void confirmDialog(){
        // Built on the CoreControl.INS context; the positive button starts the download task, and
        // the negative one just closes the dialog.
        AlertDialog.Builder upd_confirm = new AlertDialog.Builder(CoreControl.INS);
        upd_confirm.setMessage("\u78ba\u5b9a\u66f4\u65b0APP\u70ba\u6700\u65b0\u7248\u672c?")
                .setPositiveButton("\u78ba\u5b9a", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new DownloadNewVersion().execute();
                    }
                })
                .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                    }
                }).show();
    }

    @Override
    public boolean onLongClick(View v) {
        final String account = restoreSetPrefs("ACCOUNT");
        // Returning true only for repairBtn consumes that long press. The minor-door case returns
        // false, so the view still handles the press as usual.
        switch (v.getId()){
            case R.id.minorDoorBtn:
                String minorNum = restoreSetPrefs("MINOR_DOOR");
                if(account == null || !(account.length() > 0) || account.equals("")){
                } else {
                    // A scan opens only when no minor-door number is stored yet; once one is
                    // saved, a long press does nothing.
                    if (minorNum == null){
                        isScan = true;
                        openScan();
                    } else if(!(minorNum.length() > 0) || minorNum == "") {
                        isScan = true;
                        openScan();
                    }
                }
                break;
            case R.id.repairBtn:
                confirmDialog();
                return true;
        }
        return false;
    }


    /**
     * These helpers only post messages; openScan, mainScan, staffScan and openRepair use codes 13,
     * 17, 19 and 11, and the handler mh picks the screen by that code.
     */
    private void openScan() {
        Message msg = new Message();
        msg.what = 13;
        mh.sendMessage(msg);
    }

    private void mainScan() {
        Message msg = new Message();
        msg.what = 17;
        mh.sendMessage(msg);
    }

    private void staffScan() {
        Message msg = new Message();
        msg.what = 19;
        mh.sendMessage(msg);
    }

    private void openRepair() {
        Message msg = new Message();
        msg.what = 11;
        mh.sendMessage(msg);
    }

    /**
     * Each branch of handleMessage is an independent if, so only the branch whose code matches
     * msg.what runs.
     */
    @SuppressLint("HandlerLeak")
    public Handler mh = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what==3)
            {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                // Adding content...
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ReaderFragment readerFragment = new ReaderFragment();
                FragmentTransaction transaction = CoreControl.INS.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.startFrame, readerFragment, "START");
                transaction.addToBackStack(null);
                try {
                    // commitAllowingStateLoss lets the transaction go through even after the
                    // activity has saved its state, and any exception from it is swallowed, so the
                    // overlay view stays added even if the fragment is not.
                    transaction.commitAllowingStateLoss();
                }catch(Exception e){ }
            }

            if(msg.what==11)
            {
                Intent dialogIntent = new Intent(CoreControl.INS, InfoActivity.class);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // FLAG_ACTIVITY_BROUGHT_TO_FRONT is added to the info activity intent before it is
                // launched from this fragment.
                MainFragment.this.startActivity(dialogIntent);
            }

            if(msg.what==13)
            {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                // Adding content...
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ScanNumFragment scanNumFragment = new ScanNumFragment();
                FragmentTransaction transaction = CoreControl.INS.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.startFrame, scanNumFragment, "START");
                transaction.addToBackStack(null);
                try {
                    transaction.commitAllowingStateLoss();
                }catch(Exception e){ }
            }

            if(msg.what==17)
            {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                // Adding content...
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ScanMainFragment scanMainFragment = new ScanMainFragment();
                FragmentTransaction transaction = CoreControl.INS.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.startFrame, scanMainFragment, "START");
                transaction.addToBackStack(null);
                try {
                    transaction.commitAllowingStateLoss();
                }catch(Exception e){ }
            }

            if(msg.what==19)
            {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                // Adding content...
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ScanStaffFragment scanStaffFragment = new ScanStaffFragment();
                FragmentTransaction transaction = CoreControl.INS.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.startFrame, scanStaffFragment, "START");
                transaction.addToBackStack(null);
                try {
                    transaction.commitAllowingStateLoss();
                }catch(Exception e){ }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Runs the update in three phases: onPreExecute shows a blocking dialog, doInBackground
     * downloads on a worker thread, and onPostExecute closes the dialog and shows a toast telling
     * success from failure.
     */
    class DownloadNewVersion extends AsyncTask<String, Integer,Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            in_dwd = true;
            bar = new ProgressDialog(CoreControl.INS);
            bar.setCancelable(false);
            bar.setMessage("Downloading...");
            bar.setIndeterminate(true);
            bar.setCanceledOnTouchOutside(false);
            bar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The dialog starts indeterminate and switches to a 0–100 bar on the first progress
            // value.
            bar.setIndeterminate(false);
            bar.setMax(100);
            bar.setProgress(values[0]);
            String msg = "";
            // Any value above 99 means the last bytes have arrived. Example: 100 gives
            // "Finishing... ", while 99 still gives "Downloading... ".
            if(values[0]>99){
                msg = "Finishing... ";
            }else {
                msg = "Downloading... ";
            }
            bar.setMessage(msg);

        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            bar.dismiss();
            if(result){
                Toast.makeText(CoreControl.INS,"Update Done",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(CoreControl.INS,"Error: Try Again",Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            Boolean flag = false;

            try {
                String APK_URL  = web_url+"upd.apk";
                URL url = new URL(APK_URL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                // fileDir and PATH name the same folder, the external cache directory plus
                // "/Download"; fileDir is written to, while PATH is the string handed to
                // OpenNewVersion.
                File fileDir = filePath(CoreControl.INS,"/Download");
                String  PATH = CoreControl.INS.getExternalCacheDir()+"/Download";
                fileDir.mkdirs();
                File outputFile = new File(fileDir, "/upd.apk");
                // An older upd.apk is deleted first, so the installer never sees a mix of old and
                // new bytes.
                if(outputFile.exists()){
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = c.getInputStream();
                // The length comes from the response's Content-Length header and is used only to
                // scale progress.
                int total_size = c.getContentLength();//size of apk
                byte[] buffer = new byte[1024];
                int len1 = 0;
                int per = 0;
                int downloaded=0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                    downloaded +=len1;
                    // The 100L makes the multiplication run in long, so large downloads do not
                    // overflow int. Example: 30,000,000 bytes of a 60,000,000-byte file gives
                    // 3,000,000,000 / 60,000,000 = 50.
                    per = (int) (downloaded * 100L / total_size);
                    publishProgress(per);
                }
                fos.close();
                is.close();
                // The installer launches from the worker thread before flag is set. An exception
                // at any earlier step skips it and leaves the result false.
                OpenNewVersion(PATH);
                flag = true;
            } catch (Exception e) {
                Log.e("UPD**", "Update Error: " + e.getMessage());
                flag = false;
            }
            return flag;

        }
    }

    void OpenNewVersion(String location) {
        in_dwd = false;
        Intent intent;
        Uri uri;
        // From Android N on, the file is shared through a FileProvider content URI with a read
        // grant and ACTION_INSTALL_PACKAGE. Older versions use a plain file URI with ACTION_VIEW
        // and the APK MIME type.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            uri =  FileProvider.getUriForFile(CoreControl.INS,"com.servdemo.chDemoCallServ.fileprovider",new File(location+ "/upd.apk"));
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
            uri = Uri.fromFile(new File(location + "/upd.apk"));
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
    }

    public static File filePath(Context context, String dir){
        // Builds the path by joining strings, so dir must begin with a separator, as "/Download"
        // does.
        return new File(context.getExternalCacheDir() + dir);
    }

    private class HoldListener implements View.OnLongClickListener{

        @Override
        public boolean onLongClick(View pView) {
            isBtnLongPressed = true;
            Log.e("log", "long press button");
            // Returning true consumes the long press, so the click listener does not also fire on
            // release; touchListener then acts on the lift.
            return true;
        }
    }

    private class touchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {
            final  int id  =  pView.getId();

            // The scan opens only on the finger lift that ends a long press. Clearing the flag
            // first ensures the next short tap is not treated as a release of a hold.
            if( pEvent.getAction() == MotionEvent.ACTION_UP && isBtnLongPressed){
                isBtnLongPressed = false;
                Log.e("log","release");
                if(id == R.id.staffBtn){
                    isScan = true;
                    staffScan();
                }
                if(id == R.id.mainDoorBtn){
                    isScan = true;
                    mainScan();
                }

            }
            // Returning false leaves the view's own touch handling in place, which is what detects
            // the long press and the click.
            return false;
        }
    }

    private class clickListener implements View.OnClickListener{
        public void onClick(View v){
            final  int id  =  v.getId();
            // The account is re-read on every click, so a newly stored account takes effect
            // without rebuilding this listener.
            final String account = restoreSetPrefs("ACCOUNT");
            if(id == R.id.staffBtn){
                if(account == null || !(account.length() > 0) || account.equals("")){
                } else {
                    sendServMsg("CALL", "STAFF");
                }
            }
            if(id == R.id.mainDoorBtn){
                if(account == null || !(account.length() > 0) || account.equals("")){
                } else {
                    sendServMsg("CALL", "MAIN_DOOR");
                }
            }
            Log.e("log","click button");
        }
    }

}
