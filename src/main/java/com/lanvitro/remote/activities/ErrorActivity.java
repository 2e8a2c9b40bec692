package com.lanvitro.remote.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanvitro.remote.R;
import com.lanvitro.remote.utils.App;

/**
 * Shown when LoginActivity fails to load the account's data. The "errorCode" extra tells which
 * load failed; trying again starts LoginActivity, which loads everything again.
 */
public class ErrorActivity extends BaseActivity {
    private static final String TAG = "ErrorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The code is shown to the user exactly as received, so any code beyond 5 still shows its
        // own number under the features message.
        String errorCode = getIntent().getStringExtra("errorCode");
        String error;
        // The codes follow the slots LoginActivity loads: 1 user, 2 device info, 3 schedule,
        // 4 status, 5 app features.
        switch (errorCode) {
            case "1":
                error = "Your account details could not be loaded.";
                break;
            case "2":
                error = "Your device details could not be loaded.";
                break;
            case "3":
                error = "Your schedule could not be loaded.";
                break;
            case "4":
                error = "Your device status could not be loaded.";
                break;
            // Code 5 lands here, and so does any code not listed above.
            default:
                error = "The app features could not be loaded.";
                break;
        }
        ((TextView) findViewById(R.id.error)).setText(error);
        ((TextView) findViewById(R.id.errorCode)).setText("Error code: " + errorCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("error", TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_error, menu);
        return true;
    }

    /**
     * Finishing after starting LoginActivity keeps this screen off the back stack, so pressing
     * back from the login flow cannot return here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has a single entry, try again.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        return true;
    }
}
