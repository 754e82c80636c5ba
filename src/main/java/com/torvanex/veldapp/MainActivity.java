package com.torvanex.veldapp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // plugin word geregistreer voor die bridge opgestel word
        registerPlugin(GnssBrugPlugin.class);
        // super.onCreate sets up the bridge, so registering the plugin after this line would leave
        // it out.
        super.onCreate(savedInstanceState);
    }
}
