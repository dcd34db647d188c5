/*
 * The about screen. onCreate shows the software version from DeviceInfoUtil and routes the back
 * button and the hotline row to onClick. onClick either leaves through BaseActivity's
 * exitCurrentActivity or builds a TelDialog with the hotline name and number.
 */
package com.calnelor.magazine.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.utils.DeviceInfoUtil;
import com.calnelor.magazine.widget.TelDialog;

/**
 * The "about us" screen: the app's name and version and how to reach the team; a tap on the
 * hotline offers to call it (TelDialog).
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings);
        ((TextView) findViewById(R.id.app_version)).setText(DeviceInfoUtil.getDeviceInfo(this).getSoftVersion());
        // Both views share this activity as listener and are told apart by id in onClick.
        findViewById(R.id.settings_back_button).setOnClickListener(this);
        findViewById(R.id.service_hotline).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.settings_back_button:
            exitCurrentActivity(this);
            break;
        case R.id.service_hotline:
            // Name and number come from string resources, so changing them needs no code edit.
            new TelDialog().create(this, getString(R.string.service_hotline_name),
                    getString(R.string.service_hotline_value));
            break;
        }
    }
}
