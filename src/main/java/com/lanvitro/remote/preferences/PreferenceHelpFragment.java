/*
 * Builds the help screen from an XML resource and wires its rows to onboarding walkthroughs,
 * support web pages, issue reporting and the shake-to-feedback setting. Rows are set up once in
 * onCreatePreferences: the onboarding rows depend on cached device info, the FAQ row on the device
 * type held statically by HelpActivity, and the contact row on the cached users and the active
 * user ID. Reporting issues opens the feedback screen and queues a one-off worker that sends debug
 * logs.
 */
package com.lanvitro.remote.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.HelpActivity;
import com.lanvitro.remote.activities.onboarding.OnboardingFeaturesActivity;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.onboarding.OnboardingScenario;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.workers.SendDebugLogsWorker;

public class PreferenceHelpFragment extends PreferenceFragmentCompat {

    private Context context;
    /**
     * Default shared preferences, set only when a context is available; read and written by the
     * shake setting.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_help);

        context = getContext();
        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        setupOnboarding();
        setupWebsites();
        setupReportAppIssues();
        setupShakeToSendFeedback();
    }

    private void setupOnboarding() {

        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        Preference openOnboardingApp = findPreference("openOnboardingApp");
        Preference openOnboardingHeating = findPreference("openOnboardingHeating");
        Preference openOnboardingImmersion = findPreference("openOnboardingImmersion");

        // All three onboarding rows must exist or none is wired; each opens the same onboarding
        // screen, passing its scenario name as an extra.
        if (openOnboardingApp != null && openOnboardingHeating != null && openOnboardingImmersion != null) {
            openOnboardingApp.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(context, OnboardingFeaturesActivity.class);
                intent.putExtra("onboardingScenario", OnboardingScenario.allApp.name());
                startActivity(intent);
                return true;
            });
            openOnboardingHeating.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(context, OnboardingFeaturesActivity.class);
                intent.putExtra("onboardingScenario", OnboardingScenario.allHeating.name());
                startActivity(intent);
                return true;
            });
            openOnboardingImmersion.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(context, OnboardingFeaturesActivity.class);
                intent.putExtra("onboardingScenario", OnboardingScenario.allImmersion.name());
                startActivity(intent);
                return true;
            });

            openOnboardingApp.setVisible(true);

            // Without cached device info the heating and immersion rows keep their XML visibility;
            // otherwise each shows only when its device is cached.
            if (deviceInfo != null) {
                openOnboardingHeating.setVisible(deviceInfo.getHeatingDeviceInfo() != null);
                openOnboardingImmersion.setVisible(deviceInfo.getImmersionDeviceInfo() != null);
            }
        }
    }

    private void setupWebsites() {

        Preference openFAQ = findPreference("openFAQ");
        if (openFAQ != null) {
            openFAQ.setOnPreferenceClickListener(preference -> {

                String faqUrl = null;

                // A null device type opens the general support page, immersion and heating get
                // their own FAQ pages, and any other type leaves faqUrl null so nothing opens.
                if (HelpActivity.deviceType == null) {
                    faqUrl = getString(R.string.url_support);

                } else if (HelpActivity.deviceType == DeviceType.immersion) {
                    faqUrl = getString(R.string.url_faq_immersion);

                } else if (HelpActivity.deviceType == DeviceType.heating) {
                    faqUrl = getString(R.string.url_faq_heating);
                }

                if (faqUrl != null) {
                    Utils.openIntent(context, faqUrl, null);
                }
                return true;
            });
        }

        Preference openContactUs = findPreference("openContactUs");
        if (openContactUs != null) {
            openContactUs.setOnPreferenceClickListener(preference -> {

                String url = getString(R.string.url_contact);
                // Night mode is read from the uiMode bits of the current configuration; when it is
                // on, the contact page is asked for its dark form through a query parameter.
                if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    url += "?dark=true";
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
                // The active ID falls back to ID 0; the prefill is skipped when no cached user
                // matches it.
                User activeUser = users != null ? users.getUser(prefs.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0)) : null;

                // The bundle is passed even when it is empty because no active user was found.
                Bundle extras = new Bundle();
                if (activeUser != null) {
                    extras.putString("Prefill-Name", activeUser.getFirstName());
                    extras.putString("Prefill-Email", activeUser.getEmail());
                    extras.putString("Prefill-Phone", activeUser.getPhone());
                }

                Utils.openIntent(context, url, extras);
                return true;
            });
        }

        Preference openWebsite = findPreference("openWebsite");
        if (openWebsite != null) {
            openWebsite.setOnPreferenceClickListener(preference -> {

                Utils.openIntent(context, getString(R.string.url_website), null);
                return true;
            });
        }
    }

    private void setupReportAppIssues() {
        Preference reportAppIssues = findPreference("reportAppIssues");
        if (reportAppIssues != null) {
            reportAppIssues.setOnPreferenceClickListener(preference -> {

                ((App) requireActivity().getApplication()).openShaky();

                // checkLogsLastRotated is false for this manual report and reaches the worker as
                // input data.
                Data data = new Data.Builder()
                        .putBoolean("checkLogsLastRotated", false)
                        .build();

                OneTimeWorkRequest sendDebugLogsWork = new OneTimeWorkRequest.Builder(SendDebugLogsWorker.class)
                        .setInputData(data)
                        .build();

                WorkManager.getInstance(context).enqueue(sendDebugLogsWork);

                return true;
            });
        }
    }

    private void setupShakeToSendFeedback() {

        CheckBoxPreference shakeToSendFeedback = findPreference("shakeToSendFeedback");
        if (shakeToSendFeedback != null) {

            // The box starts from the stored value, checked when nothing is stored.
            shakeToSendFeedback.setChecked(prefs.getBoolean("com.lanvitro.remote.SHAKE_TO_SEND_FEEDBACK", true));
            shakeToSendFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The click listener runs after the box has toggled, so isChecked gives the
                    // new state, which is saved under the app's own key.
                    prefs.edit().putBoolean("com.lanvitro.remote.SHAKE_TO_SEND_FEEDBACK", shakeToSendFeedback.isChecked()).apply();
                    return true;
                }
            });
        }
    }
}
