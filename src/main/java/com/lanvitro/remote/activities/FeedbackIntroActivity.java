package com.lanvitro.remote.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.SharedPreferenceHelper;

/**
 * Beta intro shown on first launch, before anything else. Continuing turns it off for good and
 * starts the login flow again, which LoginActivity cleared when it opened this screen.
 */
public class FeedbackIntroActivity extends BaseActivity {
    private static final String TAG = "FeedbackIntroActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_intro);

        Button btnStart = findViewById(R.id.btn_start);
        btnStart.setOnClickListener(v -> {
            // apply() writes to disk later but changes the in-memory value at once, so the
            // LoginActivity started next already reads false.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SharedPreferenceHelper.PREF_SHOW_BETA_INTRO, false).apply();
            startActivity(new Intent(this, LoginActivity.class));
            // Finishing keeps the intro off the back stack, so back cannot reopen it.
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("feedback_intro", TAG);
    }
}
