/*
 * Launch entry that starts the monitoring service and then finishes at once.
 */
package com.teltario.visualmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent(this, MonitorForegroundService.class);
        startService(i);

        // The layout is set, but the activity ends in the same call.
        setContentView(R.layout.start_init);
        finish();
    }
}
