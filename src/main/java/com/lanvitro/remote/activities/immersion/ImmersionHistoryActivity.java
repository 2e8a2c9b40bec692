/*
 * Shows immersion energy history as two chart pages, weekly and monthly, with a summary of today's
 * usage and the average for the selected page. onCreate binds the summary views and the pager,
 * then requests usage for the immersion device type. A successful reply is cached in shared
 * preferences, the summary is rebuilt from that cache, and each attached page fragment is told to
 * update its chart. Swipe-to-refresh repeats the request, while a page change only recomputes the
 * summary from the cache. Text and background colours are reapplied from the night-mode flag on
 * each resume and configuration change.
 */
package com.lanvitro.remote.activities.immersion;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.HistoryPeriod;
import com.lanvitro.remote.classes.Usage;
import com.lanvitro.remote.classes.immersion.ImmersionUsage;
import com.lanvitro.remote.fragments.immersion.ImmersionHistoryFragment;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.retrofit.UsageImmersionDeserializer;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ImmersionHistoryActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "ImmersionHistoryActivity";

    /**
     * Page count shared by the adapter's item count and the loops that look up each page fragment
     * by tag; the tab labels and createFragment handle positions 0 and 1 only, so they must change
     * with it.
     */
    private static final int NUM_PAGES = 2;

    /**
     * Static, so it is shared across instances; set true when a usage request starts and false
     * when it returns or fails, whatever the outcome.
     */
    public static boolean isLoading = false;
    private ViewPager2 viewPager;
    public SwipeRefreshLayout swipeRefreshLayout;
    private Context context;
    private App app;
    private ConstraintLayout constraintLayout;
    private TextView heading;
    private TextView todayTitle;
    private TextView todayDesc;
    private TextView averageDesc;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immersion_history);

        app = (App) getApplication();
        context = this;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        constraintLayout = findViewById(R.id.constraint_layout);
        // The summary views must be bound before the pager is set up, because the page-selected
        // callback registered there calls updateEnergyUsageSummary, which writes to them;
        // setupViewPager also binds swipeRefreshLayout, which the getUsage callbacks use.
        setupEnergyUsageSummary();
        setupViewPager();

        getUsage();

        CardView energyTips = findViewById(R.id.energy_tips_card_view);
        energyTips.setOnClickListener(v -> {
            Utils.log(context, Log.DEBUG, TAG, "1409");
        });
    }

    private void setupViewPager() {
        ScreenSlideAdapter pagerAdapter = new ScreenSlideAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Swiping between pages is disabled, so pages change only through the tabs.
        viewPager.setUserInputEnabled(false);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Labels must match the adapter: position 0 is the weekly fragment and position 1 the
        // monthly one.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> {
                    if (position == 0) {
                        tab.setText("Week");
                    } else if (position == 1) {
                        tab.setText("Month");
                    }
                }
        ).attach();
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updateEnergyUsageSummary();
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Pull-to-refresh is allowed only while the pager is idle, so a vertical pull is
                // not taken while a tab change animates the pages.
                enableSwipeRefresh(state == ViewPager2.SCROLL_STATE_IDLE);
            }
        });
    }

    private static class ScreenSlideAdapter extends FragmentStateAdapter {
        public ScreenSlideAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }
        @Override
        public Fragment createFragment(int position) {
            // Any position other than 0 yields the monthly page; with two pages that is position
            // 1.
            if (position == 0) {
                return ImmersionHistoryFragment.newInstance(HistoryPeriod.weekly);
            } else {
                return ImmersionHistoryFragment.newInstance(HistoryPeriod.monthly);
            }
        }
        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }

    public void setupEnergyUsageSummary() {
        heading = findViewById(R.id.energy_usage_heading);
        todayTitle = findViewById(R.id.energy_usage_today_title);

        todayDesc = findViewById(R.id.energy_usage_today);
        // A dash stays until cached usage is shown.
        todayDesc.setText("-");
        averageDesc = findViewById(R.id.energy_usage_average);
        averageDesc.setText("-");
    }

    private void updateEnergyUsageSummary() {
        // Reads the last saved usage reply rather than the network, so this works before a request
        // finishes and shows older data if one fails; with nothing cached the labels keep their
        // dash.
        Usage usage = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.USAGE", Usage.class);
        if (usage != null) {
            ImmersionUsage immersionUsageData = usage.getImmersionUsage();
            if(immersionUsageData != null) {
                // The last entry of the usage map is shown as today's value; lastEntry gives null
                // on an empty map, which leaves the previous text.
                Map.Entry lastEntry = immersionUsageData.getUsages().lastEntry();
                if(lastEntry != null) {
                    todayDesc.setText(getString(R.string.history_immersion_energy_usage_kwh,lastEntry.getValue()));
                    todayDesc.setContentDescription(getString(R.string.desc_energy_usage_today,lastEntry.getValue()));
                }
                // The average follows the selected page: page 0 shows the weekly average and page
                // 1 the monthly one.
                if(viewPager.getCurrentItem() == 0) {
                    averageDesc.setText(getString(R.string.history_immersion_energy_usage_kwh, immersionUsageData.getAverageWeek()));
                    averageDesc.setContentDescription(getString(R.string.desc_energy_usage_average, immersionUsageData.getAverageWeek()));
                }
                else if(viewPager.getCurrentItem() == 1) {
                    averageDesc.setText(getString(R.string.history_immersion_energy_usage_kwh, immersionUsageData.getAverageMonth()));
                    averageDesc.setContentDescription(getString(R.string.desc_energy_usage_average, immersionUsageData.getAverageMonth()));
                }
            }
        }
    }

    public void getUsage() {
        isLoading = true;
        Utils.log(context, Log.DEBUG, TAG, "2028/c/" + DeviceType.immersion.name());
        // Empty query-parameter map passed to the usage call.
        HashMap<String, Integer> map = new HashMap<>();
        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(this,
                Usage.class,
                new UsageImmersionDeserializer(context),60);
        RetrofitService service = retrofit.create(RetrofitService.class);
        Call<Usage> call = service.getUsage(Utils.getToken(context), DeviceType.immersion.name(), map);
        call.enqueue(new Callback<Usage>() {
            @Override
            public void onResponse(@NonNull Call<Usage> call, @NonNull Response<Usage> response) {
                Utils.log(context, Log.DEBUG, TAG, "2028/r/" + response.code());
                // The spinner is stopped on every reply, before the status code is examined.
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                if (response.isSuccessful()) {
                    Usage usage = response.body();
                    if (usage != null) {
                        // A null body skips saving, so the summary below falls back to whatever
                        // was cached before.
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USAGE", usage);
                    }
                    updateEnergyUsageSummary();
                    for (int i=0; i<NUM_PAGES; i++) {
                        // FragmentStateAdapter tags each attached page fragment as "f" plus its
                        // item id, which by default equals its position; pages not yet created
                        // return null and are skipped.
                        ImmersionHistoryFragment f = (ImmersionHistoryFragment)getSupportFragmentManager().findFragmentByTag("f" + i);
                        if(f != null) {
                            f.updateChartData();
                        }
                    }
                } else {
                    // A 401 marks the token expired and leaves the pages untouched; a 500 shows
                    // the server error; any other failing code checks for a service update. In
                    // both of the latter cases the pages switch to their no-data text.
                    if(response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else {
                        if(response.code() == 500) {    // Internal Server Error.
                            Utils.showError(context, response);
                        } else {
                            ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                        }
                        for (int i=0; i<NUM_PAGES; i++) {
                            ImmersionHistoryFragment f = (ImmersionHistoryFragment)getSupportFragmentManager().findFragmentByTag("f" + i);
                            if(f != null) {
                                f.updateNoDataText();
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<Usage> call, @NonNull Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                Utils.log(context, Log.ERROR, TAG, "2028/e/" + t.getMessage());
                // A transport failure, such as no connection, is handled like an unexpected status
                // code: a service update check plus the no-data text on each page.
                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                for (int i=0; i<NUM_PAGES; i++) {
                    ImmersionHistoryFragment f = (ImmersionHistoryFragment)getSupportFragmentManager().findFragmentByTag("f" + i);
                    if(f != null) {
                        f.updateNoDataText();
                    }
                }
            }
        });
    }

    public void enableSwipeRefresh(boolean enabled) {
        // Does nothing if called before the refresh layout is bound.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enabled);
        }
    }

    private void toggleTheme() {
        int backgroundColor = getColor(R.color.colorBackground);
        int textColorPrimary = getColor(R.color.colorAccent);
        int colorTextView;

        // Night mode is read from the uiMode bits of the current configuration, so text is white
        // in the dark theme and black otherwise.
        boolean isNightModeActive = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if(isNightModeActive)
            colorTextView = getColor(R.color.colorWhite);
        else
            colorTextView = getColor(R.color.colorBlack);

        constraintLayout.setBackgroundColor(backgroundColor);
        toolbar.setBackgroundColor(backgroundColor);

        todayTitle.setTextColor(colorTextView);
        heading.setTextColor(textColorPrimary);
        // BlendModeColorFilter exists from API 29; older versions use the PorterDuff overload with
        // the same SRC_IN tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.getNavigationIcon().setColorFilter(new BlendModeColorFilter(colorTextView, BlendMode.SRC_IN));
        } else {
            toolbar.getNavigationIcon().setColorFilter(colorTextView, PorterDuff.Mode.SRC_IN);
        }
        todayDesc.setTextColor(colorTextView);
    }

    @Override
    public void onRefresh() {
        // getUsage only enqueues the call, so the loop below sets the no-data text before the
        // reply arrives.
        getUsage();
        Utils.log(context, Log.DEBUG, TAG, "1408");
        for (int i=0; i<NUM_PAGES; i++) {
            ImmersionHistoryFragment f = (ImmersionHistoryFragment)getSupportFragmentManager().findFragmentByTag("f" + i);
            if(f != null) {
                f.updateNoDataText();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recolours the views when a configuration change, such as a night-mode switch, is
        // delivered here instead of recreating the activity.
        toggleTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.logScreen("immersion_history",TAG);
        Utils.log(this, Log.DEBUG, TAG, "3035");
        // Colours are reapplied on every resume, so a theme change made while the activity was in
        // the background takes effect.
        toggleTheme();
    }
}
