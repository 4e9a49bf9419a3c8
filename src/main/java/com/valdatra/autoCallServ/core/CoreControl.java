/*
 * Launcher activity that adds MainFragment, then creates and starts the SIP core and keeps it in
 * static fields. Registration state changes reach the fragment as MAIN_RECV broadcasts. A local
 * "ACTION" broadcast dials the number stored under its CALL key, and a "receive_main_activity"
 * broadcast registers the stored account. At start, registration runs at once only if REGIS was
 * set by an account scan.
 */
package com.valdatra.autoCallServ.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valdatra.autoCallServ.MainFragment;

import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

public class CoreControl extends FragmentActivity {
    /**
     * Set in onCreate and read elsewhere, such as for the account scan's toast; it is null until
     * the first creation.
     */
    public static CoreControl INS;
    public static Core core;
    public static ProxyConfig proxyConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INS = this;
        MainFragment mainFragment = new MainFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment).commit();

        core = Factory.instance().createCore(null, null, this);
        core.addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState state, String message) {
                Intent intent = new Intent(MainFragment.MAIN_RECV);
                intent.putExtra("STATE", state.name());
                // MainFragment turns the state name into its status light: Ok shows green, while
                // Failed or None show red.
                sendBroadcast(intent);
            }
        });
        core.start();

        // "ACTION" comes both globally and locally: listening locally alone places one call a tap.
        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, new IntentFilter("ACTION"));
        registerReceiver(regisReceiver, new IntentFilter("receive_main_activity"));

        if (getSharedPreferences("PREF_DATA", MODE_PRIVATE).getString("REGIS", "").equals("")) {
            // No account has been scanned yet, so message 3 to the fragment's handler opens the
            // account scan screen instead of registering with empty credentials.
            mainFragment.mh.sendEmptyMessage(3);
        } else {
            register();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
        unregisterReceiver(regisReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
            String number = settings.getString(intent.getStringExtra("CALL"), "");
            if (!number.equals("")) {
                core.invite("sip:" + number + "@" + settings.getString("DOMAIN", ""));
            }
        }
    };

    private final BroadcastReceiver regisReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            register();
        }
    };

    private void register() {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        String account = settings.getString("ACCOUNT", "");
        String domain = settings.getString("DOMAIN", "");
        Factory factory = Factory.instance();
        core.addAuthInfo(factory.createAuthInfo(account, null, settings.getString("PWD", ""), null, null, domain));
        proxyConfig = core.createProxyConfig();
        proxyConfig.setIdentityAddress(factory.createAddress("sip:" + account + "@" + domain));
        proxyConfig.setServerAddr("sip:" + domain);
        proxyConfig.enableRegister(true);
        // enableRegister must come before this, since adding a register-enabled config is what
        // starts registration, whose states reach the listener above.
        core.addProxyConfig(proxyConfig);
        core.setDefaultProxyConfig(proxyConfig);
    }
}
