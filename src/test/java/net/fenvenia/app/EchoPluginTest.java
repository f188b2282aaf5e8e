/*
 * Drives the Echo plugin through the Capacitor bridge under Robolectric. It posts JSON messages as
 * the web layer would, then reads each reply from the last JavaScript the WebView evaluated. Every
 * post increments callbackId, and expect waits for a reply carrying that id. Activities the plugin
 * starts for a result are taken from the shadow activity and answered with receiveResult, as the
 * permission dialog or settings screen would.
 */
package net.fenvenia.app;

import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EchoPluginTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    private int callbackId;

    /**
     * callbackId is incremented before use, so ids start at 1 and each message gets a new one.
     */
    private void post(String method, String options) {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{callbackId:'" + ++callbackId + "',pluginId:'Echo',methodName:'" + method + "',options:" + options + "}");
    }

    private void expect(String part) {
        String js = await(() -> {
            // Double quotes become single quotes so expected fragments need no escaping in Java
            // strings, and String.valueOf turns a null result into the text null, which matches no
            // id.
            String last = String.valueOf(webView.getLastEvaluatedJavascript()).replace('"', '\'');
            return last.contains("'callbackId':'" + callbackId + "'") ? last : null;
        });
        assertTrue(js, js.contains(part));
    }

    private <T> T await(Supplier<T> value) {
        T found = null;
        // Polls up to 100 times with a 20 ms pause after each try, so a wait lasts about 2 seconds
        // and yields null if nothing appears.
        for (int i = 0; i < 100 && found == null; i++, LockSupport.parkNanos(20_000_000)) {
            // Idling runs queued main-thread work, such as the plugin's replies, before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            found = value.get();
        }
        return found;
    }

    private Intent started() {
        return await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    }

    private void choose(boolean grant) {
        Intent dialog = started();
        // The grant is applied before the result is delivered, so the permission state already
        // matches the result when it arrives.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(CALL_PHONE);
        // The results array uses 0 for granted and -1 for denied, the PackageManager values.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { CALL_PHONE })
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { grant ? 0 : -1 }));
    }

    @Test
    public void checkCallPhonePermissionAnswersTheGrantedState() {
        post("checkCallPhonePermission", "{}");
        expect("{'permission':'denied'}");
        shadowOf(activity.getApplication()).grantPermissions(CALL_PHONE);
        post("checkCallPhonePermission", "{}");
        expect("{'permission':'granted'}");
    }

    @Test
    public void requestCallPhonePermissionAnswersTheUsersChoice() {
        post("requestCallPhonePermission", "{}");
        choose(false);
        expect("{'permission':'denied'}");
        post("requestCallPhonePermission", "{}");
        choose(true);
        expect("{'permission':'granted'}");
        // Once permission is granted, a further request answers without opening a dialog, as the
        // null check below confirms.
        post("requestCallPhonePermission", "{}");
        expect("{'permission':'granted'}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void requestForegroundPermissionAnswersTheSettingsResult() {
        post("requestForegroundPermission", "{}");
        Intent screen = started();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        // RESULT_OK is -1, so the reply carries the settings screen's raw result code.
        expect("{'result_code':-1}");
        ShadowSettings.setCanDrawOverlays(true);
        post("requestForegroundPermission", "{}");
        expect("'success':true");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void callNumberPlacesTheCall() {
        post("callNumber", "{number:'12#3'}");
        Intent dial = started();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The '#' in the number is percent-encoded as %23 in the tel URI.
        assertEquals("tel:12%233", dial.getDataString());
        shadowOf(activity).receiveResult(dial, Activity.RESULT_OK, null);
        expect("'success':true");
        post("callNumber", "{number:'tel:555'}");
        // A number that already starts with tel: is not given a second prefix.
        assertEquals("tel:555", started().getDataString());
        // With activity checking on, starting an activity that nothing resolves throws, so the
        // reply reports failure with the CALL action as its message.
        shadowOf(activity.getApplication()).checkActivities(true);
        post("callNumber", "{number:'555'}");
        expect("'success':false,'error':{'message':'android.intent.action.CALL'}");
    }
}
