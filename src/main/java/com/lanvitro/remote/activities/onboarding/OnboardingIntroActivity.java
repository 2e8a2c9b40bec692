/*
 * Shows a one-page intro pager with a start button that opens the login screen, passing fromIntro
 * as true. onCreate builds the pager and the button. Tapping the button disables it until
 * onResume, which also logs the screen, enables it again.
 */
package com.lanvitro.remote.activities.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.fragments.onboarding.OnboardingIntroFragment;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.Utils;

public class OnboardingIntroActivity extends BaseActivity {

    private static final String TAG = OnboardingIntroActivity.class.getSimpleName();

    private Button btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_intro);

        setupViewPager();
        setupButtons();
    }

    private void setupViewPager() {
        ViewPager2 viewPager = findViewById(R.id.pager);

        FragmentStateAdapter pagerAdapter = new ScreenSlidePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
    }

    private void setupButtons() {
        btnStart = findViewById(R.id.btn_start);
        btnStart.setOnClickListener(view -> {
            // The button is disabled on the first tap so repeated taps cannot start several login
            // screens before this one is covered.
            btnStart.setEnabled(false);
            btnStart.setClickable(false);

            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("fromIntro", true);
            startActivity(intent);
        });
    }

    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        ScreenSlidePagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            return OnboardingIntroFragment.newInstance(position);
        }

        @Override
        public int getItemCount() {
            // There is always exactly one page, so there is nothing to swipe to.
            return 1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("onboarding_intro", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3060");

        // Re-enables the button that the click handler disabled. This activity is not finished
        // when login starts, so the user can return to it.
        btnStart.setEnabled(true);
        btnStart.setClickable(true);
    }
}
