/*
 * Robolectric tests that drive the app from its launcher activity through taps, long presses and
 * faked scan results. They then check stored preferences, placed calls, the registration light,
 * toasts and started intents. Tests seed PREF_DATA when they need a registered account and call
 * start(). Each action is followed by idle() so that posted fragment transactions and handler
 * messages run before any assertion. The update test serves the download from a local HTTPS
 * server.
 */
package com.valdatra.autoCallServ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valdatra.autoCallServ.core.CoreControl;
import com.valdatra.autoCallServ.tool.OrientationCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The exact toast text the app shows for any rejected QR code.
     */
    private static final String BAD_CODE = "QR碼格式錯誤。";
    private SharedPreferences prefs;
    private ActivityController<? extends Activity> controller;
    private CoreControl activity;

    @Before
    public void setUp() {
        // The field is static and outlives a test, so it is cleared here; this lets
        // accountIsScannedAndRegistered see that no registration has happened yet.
        CoreControl.proxyConfig = null;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREF_DATA", 0);
    }

    @After
    public void tearDown() {
        // Every test calls start(), which sets controller; a test that did not would fail here
        // with a null pointer.
        controller.pause().stop().destroy();
    }

    /**
     * Seeds a complete account, including REGIS, so start() registers at once instead of opening
     * the account scan screen.
     */
    private void register() {
        prefs.edit().putString("ACCOUNT", "alice").putString("PWD", "secret").putString("DOMAIN", "sip.test")
                .putString("REGIS", "1").commit();
    }

    /** Starts the activity that the manifest's launcher intent names, as the launcher does. */
    private void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is resolved from the manifest rather than named, so the cast below also
        // checks that CoreControl is the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = (CoreControl) controller.get();
        // Fragment commits are asynchronous, so MainFragment and any scan screen exist only after
        // the main looper has run.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int light() {
        // Compares by the resource id the drawable was created from, for example
        // R.drawable.green_dot.
        return shadowOf(((ImageView) view(R.id.stateDot)).getDrawable()).getCreatedFromResId();
    }

    private String called() {
        Call call = CoreControl.core.getCurrentCall();
        // The core keeps only the latest call, so this gives the last dialed URI, or null if no
        // call was placed.
        return call == null ? null : call.getRemoteAddress().asStringUriOnly();
    }

    private void tap(int id) {
        view(id).performClick();
        idle();
    }

    private void holdAndRelease(int id) {
        view(id).performLongClick();
        // The finger-up event ends the hold as a real press would, after the long click has fired.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** The scan screen shown, if any: a closed one stays on the back stack, no longer added. */
    private Fragment scanScreen() {
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("START");
        return screen != null && screen.isAdded() ? screen : null;
    }

    /** 確定, then the scan activity returns the content. */
    private Intent scan(String content) {
        tap(R.id.btnConfirm);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // SCAN_RESULT is the extra IntentIntegrator parses, and reusing the started intent keeps
        // the request code the fragment asked for.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
        idle();
        return started;
    }

    @Test
    public void startShowsMenuWithAccount() throws Exception {
        register();
        start();
        assertEquals("alice", ((TextView) view(R.id.regisID)).getText().toString());
        assertTrue(view(R.id.staffBtn).isShown());
        assertNull(scanScreen());
    }

    @Test
    public void lightFollowsRegistration() throws Exception {
        register();
        start();
        // Registration at start reaches Ok through the core listener and its broadcast.
        assertEquals(RegistrationState.Ok, CoreControl.proxyConfig.getState());
        assertEquals(R.drawable.green_dot, light());
        // Broadcasting MAIN_RECV directly tests the light without the core; None turns it red as
        // well as Failed.
        activity.sendBroadcast(new Intent(MainFragment.MAIN_RECV).putExtra("STATE", "Failed"));
        idle();
        assertEquals(R.drawable.red_dot, light());
        activity.sendBroadcast(new Intent(MainFragment.MAIN_RECV).putExtra("STATE", "None"));
        idle();
        assertEquals(R.drawable.red_dot, light());
    }

    @Test
    public void eachButtonCallsItsStoredNumber() throws Exception {
        register();
        prefs.edit().putString("STAFF", "101").putString("MAIN_DOOR", "102").putString("MINOR_DOOR", "103").commit();
        start();
        // With MINOR_DOOR stored, the button shows the filled background; minorDoorCodeIsScanned
        // sees the empty one.
        assertEquals(R.drawable.minor_door_bg150, shadowOf(view(R.id.minorDoorBtn).getBackground()).getCreatedFromResId());
        tap(R.id.staffBtn);
        // Each tap replaces the current call, so every assertion sees only the last button's
        // number.
        assertEquals("sip:101@sip.test", called());
        tap(R.id.mainDoorBtn);
        assertEquals("sip:102@sip.test", called());
        tap(R.id.minorDoorBtn);
        assertEquals("sip:103@sip.test", called());
    }

    @Test
    public void noCallWithoutNumberAccountOrWhileScanning() throws Exception {
        register();
        prefs.edit().putString("MAIN_DOOR", "102").putString("MINOR_DOOR", "103").commit();
        start();
        tap(R.id.staffBtn);
        // STAFF is unset, so no call is placed.
        assertNull(called());
        holdAndRelease(R.id.staffBtn);
        tap(R.id.minorDoorBtn);
        // The scan screen opened by the hold is still showing, so the stored MINOR_DOOR number
        // places no call.
        assertNull(called());
        prefs.edit().remove("ACCOUNT").commit();
        tap(R.id.mainDoorBtn);
        // With ACCOUNT also removed, the stored MAIN_DOOR number gives no call either.
        assertNull(called());
    }

    @Test
    public void staffCodeIsScanned() throws Exception {
        register();
        start();
        holdAndRelease(R.id.staffBtn);
        assertEquals(ScanStaffFragment.class, scanScreen().getClass());
        Intent started = scan("B4C4");
        assertEquals(OrientationCaptureActivity.class.getName(), started.getComponent().getClassName());
        // The test expects B4C4 to be stored as AB; the screen then closes and clears
        // MainFragment.isScan.
        assertEquals("AB", prefs.getString("STAFF", null));
        assertNull(scanScreen());
        assertFalse(MainFragment.isScan);

        // Granting the camera lets the capture activity show its barcode view for the started
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity capture = Robolectric.buildActivity(OrientationCaptureActivity.class, started).setup().get();
        assertTrue(capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner).isShown());
    }

    @Test
    public void mainDoorCodeIsScanned() throws Exception {
        register();
        start();
        holdAndRelease(R.id.mainDoorBtn);
        assertEquals(ScanMainFragment.class, scanScreen().getClass());
        scan("B4");
        assertEquals("A", prefs.getString("MAIN_DOOR", null));
        // Only the fragment's own key is written, so STAFF stays unset.
        assertNull(prefs.getString("STAFF", null));
    }

    @Test
    public void minorDoorCodeIsScanned() throws Exception {
        register();
        start();
        assertEquals(R.drawable.minor_door_emp150, shadowOf(view(R.id.minorDoorBtn).getBackground()).getCreatedFromResId());
        // A long click alone, without the release, is enough to open the scan screen.
        view(R.id.minorDoorBtn).performLongClick();
        idle();
        assertEquals(ScanNumFragment.class, scanScreen().getClass());
        scan("C4");
        assertEquals("B", prefs.getString("MINOR_DOOR", null));
    }

    @Test
    public void accountIsScannedAndRegistered() throws Exception {
        start();
        // Without REGIS, start() opens the account scan screen and registers nothing.
        assertEquals(ReaderFragment.class, scanScreen().getClass());
        assertNull(CoreControl.proxyConfig);
        scan("alice,,sip.test");
        // An empty password field is rejected with a toast, and no credentials are stored.
        assertEquals(BAD_CODE, ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("ACCOUNT", null));

        ((MainFragment) activity.getSupportFragmentManager().getFragments().get(0)).mh.sendEmptyMessage(3);
        idle();
        scan("alice,secret,sip.test");
        assertEquals("alice", prefs.getString("ACCOUNT", null));
        assertEquals("secret", prefs.getString("PWD", null));
        assertEquals("sip.test", prefs.getString("DOMAIN", null));
        assertTrue(prefs.getString("REGIS", "").length() > 0);
        // Storing the credentials leads to registration, which reaches Ok and turns the light
        // green.
        assertEquals(RegistrationState.Ok, CoreControl.proxyConfig.getState());
        assertEquals(R.drawable.green_dot, light());
    }

    @Test
    public void badCodesStoreNothing() throws Exception {
        register();
        start();
        holdAndRelease(R.id.staffBtn);
        scan("B4C");
        // The test expects B4C to be accepted and stored as A.
        assertEquals("A", prefs.getString("STAFF", null));

        for (String bad : new String[] {"B4ZZ", "B4B4B4B4B4"}) {
            prefs.edit().remove("STAFF").commit();
            // Toasts are reset so the latest one can only come from this scan; the code is passed
            // as the assertion message, naming the one that failed.
            ShadowToast.reset();
            holdAndRelease(R.id.staffBtn);
            scan(bad);
            assertEquals(bad, BAD_CODE, ShadowToast.getTextOfLatestToast());
            assertNull(bad, prefs.getString("STAFF", null));
        }

        holdAndRelease(R.id.staffBtn);
        // Cancelling closes the screen without launching the scanner or storing anything.
        tap(R.id.btnCancel);
        assertNull(scanScreen());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(prefs.getString("STAFF", null));
    }

    @Test
    public void infoShowsVersionAndAccount() throws Exception {
        register();
        start();
        tap(R.id.repairBtn);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        // InfoActivity's only view is the TextView set as its content, so it is the first child of
        // android.R.id.content.
        String shown = ((TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        // 1.0.1-3 is the version name the build is expected to carry.
        assertTrue(shown, shown.contains("1.0.1-3") && shown.contains("alice"));
    }

    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        // A one-element array lets the handler lambda see the body change between the two
        // attempts.
        byte[][] served = {null};
        // update.p12 holds the test server's key, for updates.example, and is also the app's only trusted certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/update.p12"), "password".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, "password".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // New HttpsURLConnections use this default factory, so the app's download trusts the test
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/app/upd.apk", exchange -> {
            // Sends 404 with no body until bytes are set, then 200 with their exact length.
            exchange.sendResponseHeaders(served[0] == null ? 404 : 200, served[0] == null ? -1 : served[0].length);
            if (served[0] != null) exchange.getResponseBody().write(served[0]);
            exchange.close();
        });
        server.start();
        try {
            // AsyncTask work runs on the calling thread, so a download finishes before the
            // assertions that follow.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            start();
            update();
            // The first attempt gets a 404, shows the error toast and starts no installer.
            assertEquals("Error: Try Again", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());

            served[0] = "not really an apk".getBytes();
            update();
            File file = new File(activity.getExternalCacheDir(), "Download/upd.apk");
            // The download is saved byte for byte under the Download folder of the external cache.
            assertArrayEquals(served[0], Files.readAllBytes(file.toPath()));
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            // The installer is handed the file provider's content URI for download/upd.apk, not a
            // file path.
            assertEquals("content://com.servdemo.chDemoCallServ.fileprovider/download/upd.apk", install.getData().toString());
            assertEquals("Update Done", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so port 8000 is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /** Holds repairBtn, then 確定 in the dialog. */
    private void update() {
        view(R.id.repairBtn).performLongClick();
        // The long press shows a confirmation dialog, and its positive button starts the update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
