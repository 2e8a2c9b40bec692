/*
 * Runs a swipeable onboarding tour whose card sequence depends on the scenario named in the
 * launching intent. onCreate reads the scenario, and setupViewPager stores an array of card keys
 * in the static orderUsed. The pager adapter turns each position into a fragment by looking that
 * key up in onboardingMap. While the user swipes, the background colour is blended between
 * neighbouring cards, and page changes relabel the buttons. Skip, back and Next on the last page
 * all end in finish, which for some scenarios clears a shown flag in the default preferences and
 * opens a follow-up screen.
 */
package com.lanvitro.remote.activities.onboarding;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.activities.immersion.ImmersionActivity;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.classes.onboarding.Onboarding;
import com.lanvitro.remote.classes.onboarding.OnboardingScenario;
import com.lanvitro.remote.fragments.onboarding.OnboardingFeaturesFragment;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

import java.util.Date;
import java.util.HashMap;

public class OnboardingFeaturesActivity extends BaseActivity {
    private static final String TAG = OnboardingFeaturesActivity.class.getSimpleName();

    // Representation of all heating features
    private final int[] orderAllHeating = {
            12,            // Device heating intro
            13,            // Device heating boost
            14,            // Device heating menu
            15,            // Device heating mode
    };

    // Representation of all immersion features
    private final int[] orderAllImmersion = {
            8,             // Device immersion intro
            9,             // Device immersion boost
            10,            // Device immersion menu
            11,            // Device immersion mode
    };

    // Representation of heating features upon initialization
    private final int[] orderInitHeatingShort = {
            1,             // App heating boost
            2,             // App heating hold
            3              // App schedule
    };

    // Representation of heating features upon initialization
    private final int[] orderInitHeatingFull = {
            1,             // App heating boost
            2,             // App heating hold
            3,             // App schedule
            12,            // Device heating intro
            13,            // Device heating boost
            14,            // Device heating menu
            15,            // Device heating mode
    };

    // Representation of immersion features upon initialization
    private final int[] orderInitImmersionShort = {
            0,             // App immersion boost
            3              // App schedule
    };

    // Representation of immersion features upon initialization
    private final int[] orderInitImmersionFull = {
            0,             // App immersion boost
            3,             // App schedule
            8,             // Device immersion intro
            9,             // Device immersion boost
            10,            // Device immersion menu
            11,            // Device immersion mode
    };

    // Representation of tip app features
    private final int[] orderTipApp = {
            4,            // App history
            5,            // App mode
            6,            // App holiday mode
            7             // App dark mode
    };

    /**
     * Card definitions keyed by the integers stored in the order arrays. Each entry holds a type,
     * title and description strings, a main image, a small icon, and the background colour that
     * onPageScrolled blends. The small icon is -1 for the intro and menu device cards (8, 10, 12,
     * 14). Because the map is static it is built once per process, which lets the static adapter
     * read it.
     */
    public static HashMap<Integer, Onboarding> onboardingMap = new HashMap<Integer, Onboarding>() {{
        put(0, new Onboarding(Onboarding.Type.app,
                R.string.onboarding_feature_app_immersion_boost_title,
                R.string.onboarding_feature_app_immersion_boost_desc,
                R.drawable.img_feature_app_immersion_boost,
                R.drawable.ic_tank_preference,
                R.color.colorBoostOnStart));
        put(1, new Onboarding(Onboarding.Type.app,
                R.string.onboarding_feature_app_heating_boost_title,
                R.string.onboarding_feature_app_heating_boost_desc,
                R.drawable.img_feature_app_heating_boost,
                R.drawable.ic_thermometer,
                R.color.colorBoostOnStart));
        put(2, new Onboarding(Onboarding.Type.app,
                R.string.onboarding_feature_app_heating_hold_title,
                R.string.onboarding_feature_app_heating_hold_desc,
                R.drawable.img_feature_app_heating_hold,
                R.drawable.ic_thermometer,
                R.color.colorBoostOffStart));
        put(3, new Onboarding(Onboarding.Type.app,
                R.string.onboarding_feature_app_schedule_title,
                R.string.onboarding_feature_app_schedule_desc,
                R.drawable.img_feature_app_schedule,
                R.drawable.ic_schedule_on,
                R.color.colorBoostOffStart));
        put(4, new Onboarding(Onboarding.Type.app,
                R.string.onboarding_feature_app_history_title,
                R.string.onboarding_feature_app_history_desc,
                R.drawable.img_feature_app_history,
                R.drawable.ic_history,
                R.color.colorYellow));
        put(5, new Onboarding(Onboarding.Type.app,
                R.string.onboarding_feature_app_mode_title,
                R.string.onboarding_feature_app_mode_desc,
                R.drawable.img_feature_app_mode,
                R.drawable.ic_mode,
                R.color.colorGreyLighter));
        put(6, new Onboarding(Onboarding.Type.app,
                R.string.onboarding_feature_app_holiday_title,
                R.string.onboarding_feature_app_holiday_desc,
                R.drawable.img_feature_app_holiday,
                R.drawable.ic_holiday_mode,
                R.color.colorGreyLighter));
        put(7, new Onboarding(Onboarding.Type.app,
                R.string.onboarding_feature_app_dark_mode_title,
                R.string.onboarding_feature_app_dark_mode_desc,
                R.drawable.img_feature_app_dark_mode,
                R.drawable.ic_theme,
                R.color.colorGreyDark));
        put(8, new Onboarding(Onboarding.Type.device,
                R.string.onboarding_feature_device_immersion_intro_title,
                R.string.onboarding_feature_device_immersion_intro_desc,
                R.drawable.img_feature_device_immersion_intro,
                -1,
                R.color.colorBoostOffStart));
        put(9, new Onboarding(Onboarding.Type.device,
                R.string.onboarding_feature_device_immersion_boost_title,
                R.string.onboarding_feature_device_immersion_boost_desc,
                R.drawable.img_feature_device_immersion_boost,
                R.drawable.ic_tank_preference,
                R.color.colorBoostOnStart));
        put(10, new Onboarding(Onboarding.Type.device,
                R.string.onboarding_feature_device_immersion_menu_title,
                R.string.onboarding_feature_device_immersion_menu_desc,
                R.drawable.img_feature_device_immersion_menu,
                -1,
                R.color.colorBoostOnEnd));
        put(11, new Onboarding(Onboarding.Type.device,
                R.string.onboarding_feature_device_immersion_mode_title,
                R.string.onboarding_feature_device_immersion_mode_desc,
                R.drawable.img_feature_device_immersion_mode,
                R.drawable.ic_mode,
                R.color.colorGreyLighter));
        put(12, new Onboarding(Onboarding.Type.device,
                R.string.onboarding_feature_device_heating_intro_title,
                R.string.onboarding_feature_device_heating_intro_desc,
                R.drawable.img_feature_device_heating_intro,
                -1,
                R.color.colorBoostOffStart));
        put(13, new Onboarding(Onboarding.Type.device,
                R.string.onboarding_feature_device_heating_boost_title,
                R.string.onboarding_feature_device_heating_boost_desc,
                R.drawable.img_feature_device_heating_boost,
                R.drawable.ic_thermometer,
                R.color.colorBoostOnStart));
        put(14, new Onboarding(Onboarding.Type.device,
                R.string.onboarding_feature_device_heating_menu_title,
                R.string.onboarding_feature_device_heating_menu_desc,
                R.drawable.img_feature_device_heating_menu,
                -1,
                R.color.colorBoostOnEnd));
        put(15, new Onboarding(Onboarding.Type.device,
                R.string.onboarding_feature_device_heating_mode_title,
                R.string.onboarding_feature_device_heating_mode_desc,
                R.drawable.img_feature_device_heating_mode,
                R.drawable.ic_mode,
                R.color.colorGreyLighter));
        put(16, new Onboarding(Onboarding.Type.device,
                R.string.onboarding_feature_device_alexa_title,
                R.string.onboarding_feature_device_alexa_desc,
                R.drawable.img_feature_device_alexa,
                R.drawable.ic_voice,
                R.color.colorGreyLightest));
    }};

    /**
     * Keys of the cards shown, in page order. It is static so the static adapter can read it, and
     * it must be set before setAdapter because getItemCount and createFragment index into it. It
     * is replaced by each setupViewPager call, and the pager and buttons read it on every use.
     */
    public static int[] orderUsed;


    private SharedPreferences prefs;

    /**
     * Stays null when the intent carries no onboardingScenario extra.
     */
    private OnboardingScenario onboardingScenario;

    private ViewPager2 viewPager;
    private ConstraintLayout constraintLayout;

    private Button btnSkip;
    private Button btnNext;

    /**
     * One evaluator is reused for every scroll frame to interpolate between two ARGB colours.
     */
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_app_features);

        // This is the default preference store that finish later writes the show flags to.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (getIntent().hasExtra("onboardingScenario")) {
            // valueOf throws IllegalArgumentException if the string matches no constant name.
            onboardingScenario = OnboardingScenario.valueOf(getIntent().getStringExtra("onboardingScenario"));
        }

        setupViewPager();
        setupButtons();
    }

    private void setupViewPager() {
        // Select order based on scenario
        if (onboardingScenario == OnboardingScenario.allApp ||
                onboardingScenario == OnboardingScenario.initHeating ||
                onboardingScenario == OnboardingScenario.initImmersion) {

            // The stored device info decides which app cards apply. If none is stored, allApp,
            // initHeating and initImmersion all fall back to app cards 0 to 7 further down.
            DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);

            if (deviceInfo != null) {
                HeatingDeviceInfo heatingDeviceInfo = deviceInfo.getHeatingDeviceInfo();
                ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();

                // The app cards are trimmed to the devices present. Immersion only drops heating
                // cards 1 and 2, giving 0, 3, 4, 5, 6, 7. If neither device info is present,
                // the full app list 0 to 7 is used.
                if (onboardingScenario == OnboardingScenario.allApp) {
                    if (heatingDeviceInfo != null && immersionDeviceInfo != null) {
                        orderUsed = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
                    } else {
                        if (heatingDeviceInfo != null) {
                            orderUsed = new int[]{1, 2, 3, 4, 5, 6, 7};
                        } else {
                            if (immersionDeviceInfo != null) {
                                orderUsed = new int[]{0, 3, 4, 5, 6, 7};
                            } else {
                                orderUsed = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
                            }
                        }
                    }
                } else if (onboardingScenario == OnboardingScenario.initHeating) {
                    // A heating device added within 30 days, as counted by Utils.getDaysBetween,
                    // gets the device cards 12 to 15 after the app cards. For example, 10 days
                    // gives 7 pages, while 45 days gives the 3-page short list. With no heating
                    // device or no added date, the full list is used.
                    if (heatingDeviceInfo != null && heatingDeviceInfo.getDeviceAddedDate() != null) {
                        if (Utils.getDaysBetween(heatingDeviceInfo.getDeviceAddedDate(), new Date()) <= 30) {
                            orderUsed = orderInitHeatingFull;
                        } else {
                            orderUsed = orderInitHeatingShort;
                        }
                    } else {
                        orderUsed = orderInitHeatingFull;
                    }
                } else {
                    // The same 30-day rule applies to the immersion device: within 30 days it gets
                    // 6 pages, otherwise the 2-page list of cards 0 and 3.
                    if (immersionDeviceInfo != null && immersionDeviceInfo.getDeviceAddedDate() != null) {
                        if (Utils.getDaysBetween(immersionDeviceInfo.getDeviceAddedDate(), new Date()) <= 30) {
                            orderUsed = orderInitImmersionFull;
                        } else {
                            orderUsed = orderInitImmersionShort;
                        }
                    } else {
                        orderUsed = orderInitImmersionFull;
                    }
                }
            } else {
                // With no stored device info at all, every app card is shown, even for the init
                // scenarios.
                orderUsed = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
            }
        } else if (onboardingScenario == OnboardingScenario.allHeating) {
            // The device-only tours and the tip tour use their fixed arrays whatever device info
            // is stored.
            orderUsed = orderAllHeating;
        } else if (onboardingScenario == OnboardingScenario.allImmersion) {
            orderUsed = orderAllImmersion;
        } else if (onboardingScenario == OnboardingScenario.tipApp) {
            orderUsed = orderTipApp;
        }

        viewPager = findViewById(R.id.pager);
        constraintLayout = findViewById(R.id.constraint_layout);

        FragmentStateAdapter pagerAdapter = new ScreenSlidePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one created.
        viewPager.setOffscreenPageLimit(3);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // position is the page at the left of the scroll, and positionOffset runs from 0
                // to 1 toward the next page. On the last page the next index is clamped to the
                // same page, so orderUsed is never read past its end and the colour stays fixed.
                Onboarding onboardingStart = onboardingMap.get(orderUsed[position]);
                Onboarding onboardingEnd = onboardingMap.get(orderUsed[position == orderUsed.length - 1 ? position : position + 1]);

                // Skips the blend if either key has no entry in onboardingMap.
                if (onboardingStart != null && onboardingEnd != null) {
                    // Example: halfway between two cards (offset 0.5), each ARGB channel lies
                    // midway between the two background colours. Because both gradient stops are
                    // equal, the result is a solid fill.
                    int blendedColor = (int) evaluator.evaluate(positionOffset, getColor(onboardingStart.getBackgroundColorId()), getColor(onboardingEnd.getBackgroundColorId()));
                    int[] colors = new int[]{blendedColor, blendedColor};
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    constraintLayout.setBackground(gradientDrawable);
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps Skip visibility and the Next/Finish label in step with the newly selected
                // page.
                updateButtons(position);
            }
        });
    }



    private void setupButtons() {
        btnSkip = findViewById(R.id.btn_skip);
        // Skip closes through the overridden finish, so the preference flag and follow-up
        // navigation there still apply.
        btnSkip.setOnClickListener(view -> finish());

        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(view -> {
            // Moves forward one page with animation until the last page, where the same button
            // finishes instead.
            if (viewPager.getCurrentItem() != orderUsed.length - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            } else {
                finish();
            }
        });
    }



    /**
     * On the last page Skip is removed from the layout and Next reads Finish. The 150 ms
     * AutoTransition started on constraintLayout animates the resulting layout change.
     */
    private void updateButtons(int position) {
        AutoTransition transition = new AutoTransition();
        transition.setDuration(150);
        TransitionManager.beginDelayedTransition(constraintLayout, transition);
        btnSkip.setVisibility(position == orderUsed.length - 1 ? View.GONE : View.VISIBLE);
        btnNext.setText(getString(position == orderUsed.length - 1 ? R.string.btn_finish : R.string.btn_next));
    }

    /**
     * Because the class is static, it reaches the cards only through the static fields. Page count
     * and content are read from orderUsed each time the pager asks.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        ScreenSlidePagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            // The fragment receives both its page index and the card found under the key at that
            // index.
            return OnboardingFeaturesFragment.newInstance(position, onboardingMap.get(orderUsed[position]));
        }

        @Override
        public int getItemCount() {
            return orderUsed.length;
        }
    }


    /**
     * Every exit path (Skip, back, Next on the last page) comes here. The initHeating,
     * initImmersion and tipApp scenarios write their show flag as false with apply, which saves
     * asynchronously, and then start their follow-up screen. The allApp, allHeating and
     * allImmersion tours simply close.
     */
    @Override
    public void finish() {
        // Set shown status
        if (onboardingScenario == OnboardingScenario.initHeating) {
            prefs.edit().putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_HEATING", false).apply();
            // Open heating activity
            Intent intent = new Intent(this, HeatingActivity.class);
            // Passes on the zone id this activity received, or 0 when the extra is absent.
            intent.putExtra("zoneId", getIntent().getIntExtra("zoneId", 0));
            startActivity(intent);
        } else if (onboardingScenario == OnboardingScenario.initImmersion) {
            prefs.edit().putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_IMMERSION", false).apply();
            // Open immersion activity
            startActivity(new Intent(this, ImmersionActivity.class));
        } else if (onboardingScenario == OnboardingScenario.tipApp) {
            prefs.edit().putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_TIP", false).apply();
            // The tip tour returns to MainActivity.
            startActivity(new Intent(this, MainActivity.class));
        }

        // The follow-up activity has already been started by this point, and then this one closes.
        super.finish();
    }


    @Override
    public void onBackPressed() {
        // Back is routed through Skip, so it behaves exactly like Skip and ends in finish.
        btnSkip.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logging runs on every resume, not only when the activity is created.
        logScreen();
    }

    /**
     * Requires onboardingScenario to be set, since name() is called on it. Each scenario then
     * writes its own debug log code.
     */
    private void logScreen() {
        ((App) getApplication()).logScreen("onboarding_features_" + onboardingScenario.name(), TAG);
        if (onboardingScenario == OnboardingScenario.allApp) {
            Utils.log(this, Log.DEBUG, TAG, "3054");
        } else if (onboardingScenario == OnboardingScenario.allHeating) {
            Utils.log(this, Log.DEBUG, TAG, "3055");
        } else if (onboardingScenario == OnboardingScenario.allImmersion) {
            Utils.log(this, Log.DEBUG, TAG, "3056");
        } else if (onboardingScenario == OnboardingScenario.initHeating) {
            Utils.log(this, Log.DEBUG, TAG, "3057");
        } else if (onboardingScenario == OnboardingScenario.initImmersion) {
            Utils.log(this, Log.DEBUG, TAG, "3058");
        } else if (onboardingScenario == OnboardingScenario.tipApp) {
            Utils.log(this, Log.DEBUG, TAG, "3059");
        }
    }
}
