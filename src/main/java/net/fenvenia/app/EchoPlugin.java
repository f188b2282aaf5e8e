/*
 * Implements a Capacitor plugin named "Echo" that lets the web layer check and request the
 * phone-call permission, open the draw-over-other-apps settings screen, and place a phone call.
 * Permission work goes through the alias declared in the annotation. The named callbacks resume
 * the saved PluginCall once the system dialog or activity returns. Each path resolves with a
 * "permission" string, an activity result code, or no data.
 */
package net.fenvenia.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "Echo",
    permissions = {
        @Permission(
            alias = EchoPlugin.CALL_PHONE_PERMISSION,
            strings = { Manifest.permission.CALL_PHONE }
        )
    }
)
public class EchoPlugin extends Plugin {
    // Alias used by getPermissionState and requestPermissionForAlias; it must match the alias in
    // the annotation above, which maps it to CALL_PHONE.
    static final String CALL_PHONE_PERMISSION = "call_phone";

    @PluginMethod()
    public void checkCallPhonePermission(PluginCall call) {
        // checkSelfPermission returns either GRANTED or DENIED, so exactly one of the two branches
        // resolves the call.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
          JSObject ret = new JSObject();
          ret.put("permission", "granted");
          call.resolve(ret);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            JSObject ret = new JSObject();
            ret.put("permission", "denied");
            call.resolve(ret);
        }
    }

    @PluginMethod()
    public void requestCallPhonePermission(PluginCall call) {
        if (getPermissionState(CALL_PHONE_PERMISSION) != PermissionState.GRANTED) {
            // The callback is found by its string name, so renaming callPhonePermsCallback means
            // changing this argument too.
            requestPermissionForAlias(CALL_PHONE_PERMISSION, call, "callPhonePermsCallback");
        } else {
            JSObject ret = new JSObject();
            ret.put("permission", "granted");
            call.resolve(ret);
        }
    }

    @PermissionCallback
    private void callPhonePermsCallback(PluginCall call) {
        if (getPermissionState(CALL_PHONE_PERMISSION) == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("permission", "granted");
            call.resolve(ret);
        } else {
            JSObject ret = new JSObject();
            ret.put("permission", "denied");
            call.resolve(ret);
        }
    }

    @PluginMethod()
    public void requestForegroundPermission(PluginCall call) {
        // Overlay access is a runtime setting only from API 23; below that, or when it is already
        // allowed, the call resolves with no data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                Intent foregroundIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The outcome arrives later in foregroundResult under this name, not here.
                startActivityForResult(call, foregroundIntent, "foregroundResult");
                return;
            }
        }
        call.resolve();
    }

    @ActivityCallback
    public void foregroundResult(PluginCall call, ActivityResult result) {
        JSObject ret = new JSObject();
        // Passes the raw activity result code on without rechecking canDrawOverlays.
        ret.put("result_code", result.getResultCode());
        call.resolve(ret);
    }

    @PluginMethod()
    public void callNumber(PluginCall call) {
        // The # is escaped so Uri.parse does not read it as a fragment, e.g. "*21#" becomes
        // "*21%23" and then "tel:*21%23". A missing number yields just "tel:".
        String numberToCall = call.getString("number", "").replaceAll("#", "%23");
        if (!numberToCall.startsWith("tel:")) {
          numberToCall = String.format("tel:%s", numberToCall);
        }

        // Place the call directly with ACTION_CALL
        try {
          Intent intent = new Intent(Intent.ACTION_CALL);
          intent.setData(Uri.parse(numberToCall));

          // Any exception thrown while building or starting the call intent is turned into a
          // rejection carrying its message.
          startActivityForResult(call, intent, "callNumberResult");
        } catch (Exception e) {
          call.reject(e.getLocalizedMessage(), null, e);
        }
    }

    @ActivityCallback
    private void callNumberResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve.
        if (call == null) {
            return;
        }

        call.resolve();
    }
}
