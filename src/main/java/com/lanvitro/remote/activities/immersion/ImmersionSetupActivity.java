/*
 * Lets the user register an immersion device by serial number and UID, then shows a completion
 * page. The Next button validates both fields, disables the form and posts the device through the
 * Retrofit service. On success, the cached device info and status preferences are cleared and a
 * GetDeviceInfoWorker is queued; this activity listens for those preferences to be rewritten. From
 * there it either opens the Wi-Fi setup screen or flips the ViewFlipper to its second child. A
 * DEVICE_SETUP_COMPLETE preference value decides which Wi-Fi status text that page shows, and
 * onResume uses the key's presence to reach the page.
 */
package com.lanvitro.remote.activities.immersion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.workers.GetDeviceInfoWorker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImmersionSetupActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = "ImmersionSetupActivity";
	/**
	 * Child 0 holds the input form and child 1 the completion page; the menu, back handling and
	 * onResume all branch on which child is shown.
	 */
	private ViewFlipper viewFlipper;
	/**
	 * Set by the layout listener in init and read by onCreateOptionsMenu to show or hide the
	 * toolbar action.
	 */
	private boolean isKeyboardOpened;
	private ProgressBar progressBar;
	/**
	 * Index 0 is the serial field and index 1 the UID field; validateInput uses the same indices
	 * as its map keys.
	 */
	private final TextInputEditText[] input = new TextInputEditText[2];
	private Button btnNext;
	private String deviceSerial;
	private String deviceUID;
	/**
	 * True from a valid Next click until the add request fails or both device info and status
	 * arrive; it locks the form and blocks back navigation.
	 */
	private boolean isSettingUp;
	private SharedPreferences prefs;
	private Button btnSetupAnother;
	private Toolbar toolbar;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_immersion_setup);
		prefs = PreferenceManager.getDefaultSharedPreferences(ImmersionSetupActivity.this);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(view -> finish());
		context = ImmersionSetupActivity.this;
		init();
	}
	
	private void init() {
		viewFlipper = findViewById(R.id.view_flipper);
		progressBar = findViewById(R.id.progress_bar);
		input[0] = findViewById(R.id.input_serial);
		input[0].addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			// The serial number always starts with "S"; restore it when the field is cleared
			@SuppressLint("SetTextI18n")
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					// Setting the text here fires this callback again with length 1, so it does
					// not loop; the cursor is moved after the restored "S".
					input[0].setText("S");
					input[0].setSelection(1);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		input[1] = findViewById(R.id.input_uid);
		btnNext = findViewById(R.id.btn_next);
		btnNext.setOnClickListener(view -> {
			// The map holds at most one entry, so the first iterated entry is the only error.
			HashMap<Integer, String> results = validateInput();
			if (!results.isEmpty()) {
				Drawable errorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_error);
				if (errorDrawable != null) {
					// A drawable passed to setError needs bounds set, or it will not be drawn.
					errorDrawable.setBounds(0, 0, 45, 45);
					Map.Entry<Integer, String> entry = results.entrySet().iterator().next();
					input[entry.getKey()].setError(entry.getValue(), errorDrawable);
					input[entry.getKey()].requestFocus();
				}
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// The flag is set before updateButtons so the form is locked while the request is
				// in flight.
				isSettingUp = true;
				updateButtons();
				addDevice();
			}
		});
		ConstraintLayout imgContainer = findViewById(R.id.img_device_container);
		final View activityRootView = getWindow().getDecorView().getRootView();
		// Treat a large drop in visible height as the soft keyboard being open
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			final Rect r1 = new Rect();
			activityRootView.getWindowVisibleDisplayFrame(r1);
			// For example, a root height of 2000 with a visible bottom of 1400 gives 600, which is
			// above 15% (300), so the keyboard counts as open.
			final int heightDiff = activityRootView.getRootView().getHeight() - (r1.bottom);
			if (heightDiff > activityRootView.getRootView().getHeight() * 0.15) {
				imgContainer.setVisibility(View.GONE);
				isKeyboardOpened = true;
			} else {
				imgContainer.setVisibility(View.VISIBLE);
				isKeyboardOpened = false;
			}
			// Rebuilds the menu so the toolbar action follows the new keyboard state.
			invalidateOptionsMenu();
		});
		String description = getString(R.string.device_setup_immersion_description);
		SpannableString spannableMessage = new SpannableString(description);
		// The three spans cover the text from the first newline to the end, so the string resource
		// must contain a newline for indexOf to give a valid start.
		spannableMessage.setSpan(new StyleSpan(Typeface.BOLD), description.indexOf("\n"), spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableMessage.setSpan(new UnderlineSpan(), description.indexOf("\n"), spannableMessage.length(), 0);
		spannableMessage.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorAccent)), description.indexOf("\n"), spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView descriptionText = findViewById(R.id.description);
		descriptionText.setText(spannableMessage);
		descriptionText.setOnClickListener(v -> Utils.openIntent(context, getString(R.string.url_help_immersion_setup), null));
		btnSetupAnother = findViewById(R.id.btn_setup_another);
		Button btnFinish = findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(view -> {
			startActivity(new Intent(ImmersionSetupActivity.this, LoginActivity.class));
			// finishAffinity closes this activity and those below it in the same task, so
			// LoginActivity is left on its own.
			finishAffinity();
		});
	}
	
	/**
	 * Checks the serial field first and reports only one error; the UID is not checked while the
	 * serial is empty. The fields are stored only when they pass.
	 */
	private HashMap<Integer, String> validateInput() {
		HashMap<Integer, String> result = new HashMap<>();
		if (!TextUtils.isEmpty(input[0].getText())) {
			deviceSerial = Objects.requireNonNull(input[0].getText()).toString();
			if (!TextUtils.isEmpty(input[1].getText())) {
				deviceUID = Objects.requireNonNull(input[1].getText()).toString();
			} else {
				result.put(1, "The UID field cannot be blank.");
			}
		} else {
			result.put(0, "The serial number field cannot be blank.");
		}
		return result;
	}
	
	private void updateButtons() {
		btnNext.setEnabled(!isSettingUp);
		btnNext.setClickable(!isSettingUp);
		input[0].setEnabled(!isSettingUp);
		input[1].setEnabled(!isSettingUp);
		// While setting up, the button label is cleared and the progress bar is shown in its
		// place.
		btnNext.setText(!isSettingUp ? getString(R.string.btn_next) : "");
		progressBar.setVisibility(!isSettingUp ? View.INVISIBLE : View.VISIBLE);
	}
	
	@SuppressLint("SetTextI18n")
	private void finishSetup() {
		viewFlipper.setOutAnimation(context, R.anim.slide_out_to_left);
		viewFlipper.setInAnimation(context, R.anim.slide_in_from_right);
		// Shows the completion page; invalidateOptionsMenu then swaps in the help menu for child
		// 1.
		viewFlipper.setDisplayedChild(1);
		invalidateOptionsMenu();
		TextView statusWifi = findViewById(R.id.status_wifi);
		// The stored value picks the status text: "success" also shows a check-mark icon,
		// "warning" shows the warning text, and any other value shows the skipped text.
		String setupComplete = prefs.getString("com.lanvitro.remote.DEVICE_SETUP_COMPLETE", null);
		if (setupComplete.equals("success")) {
			ImageView statusWifiIcon = findViewById(R.id.status_wifi_icon);
			statusWifiIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_mark_circle));
			statusWifiIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
			statusWifi.setText(getString(R.string.device_setup_immersion_setup_status_wifi_success));
		} else if (setupComplete.equals("warning")) {
			statusWifi.setText(getString(R.string.device_setup_immersion_setup_status_wifi_warning));
		} else {
			statusWifi.setText(getString(R.string.device_setup_immersion_setup_status_wifi_skipped));
		}
		toolbar.setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.ic_cancel));
		// From the completion page the navigation icon goes to login and clears the task instead
		// of simply finishing.
		toolbar.setNavigationOnClickListener(v -> {
			startActivity(new Intent(ImmersionSetupActivity.this, LoginActivity.class));
			finishAffinity();
		});
		DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
		if (deviceInfo != null) {
			ImmersionDeviceInfo immersion = deviceInfo.getImmersionDeviceInfo();
			HeatingDeviceInfo heating = deviceInfo.getHeatingDeviceInfo();
			// If either the immersion or heating info is missing, the button closes this screen so
			// another device can be set up. If both are present it is hidden, and with no stored
			// device info it is left unchanged.
			if (immersion == null || heating == null) {
				btnSetupAnother.setOnClickListener(v -> finish());
			} else {
				btnSetupAnother.setVisibility(View.GONE);
			}
		}
		// Removing the key stops onResume from running finishSetup again.
		prefs.edit().remove("com.lanvitro.remote.DEVICE_SETUP_COMPLETE").apply();
	}
	
	private void addDevice() {
		Utils.log(context, Log.DEBUG, TAG, "2011/c/" + DeviceType.immersion.name());
		RetrofitService service = RetrofitInstance.getRetrofitInstance(ImmersionSetupActivity.this).create(RetrofitService.class);
		Call<JsonObject> call = service.addDevice(Utils.getToken(context), DeviceType.immersion.name(), deviceSerial, deviceUID);
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
				Utils.log(context, Log.DEBUG, TAG, "2011/r/" + response.code());
				if (response.isSuccessful()) {
					// Both keys are removed before the listener is registered, so the worker's
					// later writes are caught and old values cannot satisfy the non-null check.
					prefs.edit().remove("com.lanvitro.remote.DEVICE_INFO").remove("com.lanvitro.remote.STATUS").apply();
					prefs.registerOnSharedPreferenceChangeListener(ImmersionSetupActivity.this);
					OneTimeWorkRequest getDeviceInfo = new OneTimeWorkRequest.Builder(GetDeviceInfoWorker.class).build();
					WorkManager.getInstance(context).enqueue(getDeviceInfo);
					// Called with 2000L after the device-info worker is queued; the form stays
					// locked until the preference listener sees both values.
					runGetStatusService(2000L);
				} else if (response.code() == 401) {
					Utils.markTokenAsExpired(context);
				} else {
					isSettingUp = false;
					updateButtons();
					// A 500 response shows the server error; any other failure code goes to
					// ServiceUpdate for the immersion type.
					if (response.code() == 500) {
						Utils.showError(context, response);
					} else {
						ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
					}
				}
			}
			
			@Override
			public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
				// A network failure unlocks the form the same way as a non-401 error response, so
				// the user can retry.
				isSettingUp = false;
				updateButtons();
				Utils.log(context, Log.ERROR, TAG, "2011/e/" + t.getMessage());
				ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
			}
		});
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Runs on each write to either key, but acts only when both parsed values are present, so
		// it waits for whichever arrives last.
		if (key.equals("com.lanvitro.remote.STATUS") || key.equals("com.lanvitro.remote.DEVICE_INFO")) {
			Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
			DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
			if (status != null && deviceInfo != null) {
				isSettingUp = false;
				updateButtons();
				ImmersionStatus immersionStatus = status.getImmersionStatus();
				ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();
				if (immersionStatus != null && immersionDeviceInfo != null) {
					// A missing SSID, or one equal to the literal checked here, sends the user to
					// ImmersionWifiSetupActivity in initial-setup mode. Otherwise setup is marked
					// "success" and the completion page is shown at once.
					if (immersionDeviceInfo.getWifiSsid() == null || immersionDeviceInfo.getWifiSsid().equals("testwifi")) {
						Intent intent = new Intent(ImmersionSetupActivity.this, ImmersionWifiSetupActivity.class);
						intent.putExtra("initialSetup", true);
						startActivity(intent);
					} else {
						prefs.edit().putString("com.lanvitro.remote.DEVICE_SETUP_COMPLETE", "success").apply();
						finishSetup();
					}
					// The listener is removed only once the immersion status and info are both
					// present; until then it stays registered and reacts to later writes.
					prefs.unregisterOnSharedPreferenceChangeListener(this);
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (viewFlipper.getDisplayedChild() == 0) {
			inflater.inflate(R.menu.menu_single_action, menu);
			MenuItem menuItem = menu.findItem(R.id.action);
			if (menuItem != null) {
				// The toolbar action is visible only while the keyboard is open, because the Next
				// button may be hidden behind it.
				menuItem.setVisible(isKeyboardOpened);
			}
		} else if (viewFlipper.getDisplayedChild() == 1) {
			inflater.inflate(R.menu.menu_help, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.action) {
			// Mirrors the Next button, and only while it is enabled, so a second request cannot
			// start during setup.
			if (btnNext.isEnabled()) btnNext.performClick();
		} else if (item.getItemId() == R.id.action_help) {
			Utils.openIntent(context, getString(R.string.url_faq_immersion), null);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored on the completion page and while the add request is running.
		if (viewFlipper.getDisplayedChild() == 0 && !isSettingUp) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((App) getApplication()).logScreen("immersion_setup", TAG);
		Utils.log(ImmersionSetupActivity.this, Log.DEBUG, TAG, "3042");
		// If the key was written while this activity was in the background, the completion page is
		// shown on return.
		if (prefs.contains("com.lanvitro.remote.DEVICE_SETUP_COMPLETE")) {
			finishSetup();
		}
	}
}
