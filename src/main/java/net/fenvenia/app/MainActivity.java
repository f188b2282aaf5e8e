/*
 * Hosts the Capacitor bridge activity with the Echo plugin added.
 */
package net.fenvenia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge and its plugins.
        registerPlugin(EchoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
