/*
 * Shows the device id handed over in the launching intent's "DeviceId" extra in one text view, and
 * does nothing else.
 */
package com.valnerex.lifecam.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.valnerex.lifecam.R;

/**
 * Opened by Authentication for a device the server doesn't know; shows the device id it was
 * handed, for the employee to have it registered.
 */
public class Register extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        TextView tvDeviceId = findViewById(R.id.id_device_id);
        // An intent without the "DeviceId" extra yields null here, and the view then shows no
        // text.
        tvDeviceId.setText(getIntent().getStringExtra("DeviceId"));
    }
}
