/*
 * Lets the user pick one of three modes (schedule on, schedule off, always on) for the immersion
 * device or for one heating zone, with three tappable rows and a seekbar kept in step. onCreate
 * reads the device type, zone id and zone name from the intent, and setupMode wires the views.
 * Then initMode sets currentOption and selectedOption from the cached status, and toggleMode
 * redraws everything. selectedOption is the pending choice and currentOption the confirmed one;
 * while they differ, Apply and Cancel show. Apply sends the mode through Retrofit, and a
 * successful response rewrites the cached status and makes the sent option current.
 */
package com.lanvitro.remote.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.preferences.immersion.PreferenceImmersionModeFragment;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModeActivity extends BaseActivity {
  private final static String TAG = ModeActivity.class.getSimpleName();
  /**
   * Makes the very first seekbar update jump with no animation; updateSeekbarProgress clears it
   * after its first call.
   */
  private boolean isInitial = true;
  /**
   * These four arrays are indexed by option: 0 is schedule on, 1 schedule off, 2 always on,
   * matching seekbar progress 0, 500 and 1000.
   */
  private final ConstraintLayout[] modeContainers = new ConstraintLayout[3];
  private final ImageView[] modeIcons = new ImageView[3];
  private final TextView[] modeLabels = new TextView[3];
  private final TextView[] modeDescs = new TextView[3];
  private IndicatorSeekBar seekbar;
  private TextView fullDescription;
  private Button btnApply;
  private Button btnCancel;
  /**
   * True only while the user drags the thumb; it makes progress changes instant and keeps the
   * seekbar in its active colours.
   */
  private boolean isSeeking;
  /**
   * Pending choice, changed by row taps, dragging and Cancel.
   */
  private int selectedOption;
  /**
   * Last confirmed choice, set from the cache in initMode and after a successful update.
   */
  private int currentOption;
  private Context context;
  private DeviceType deviceType;
  private int zoneId;
  private String zoneName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mode);

    this.context = this;

    // Enum valueOf throws if the extra is missing or names no DeviceType constant, so callers must
    // always pass a valid name.
    deviceType = DeviceType.valueOf(getIntent().getStringExtra("deviceType"));
    // Defaults to 0 when absent; it is used only for heating, as the key into the zone map and in
    // the request body.
    zoneId = getIntent().getIntExtra("zoneId", 0);
    zoneName = getIntent().getStringExtra("zoneName");
    setupMode();
  }

  private void setupMode() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(v -> confirmExit());

    // Immersion also gets a preference fragment in preference_container, while heating titles the
    // screen with the zone name.
    if (deviceType == DeviceType.immersion) {
      toolbar.setTitle("Mode - " + getString(R.string.device_immersion));
      getSupportFragmentManager().beginTransaction().replace(R.id.preference_container, new PreferenceImmersionModeFragment()).commit();
    } else {
      toolbar.setTitle("Mode - " + zoneName);
    }

    modeContainers[0] = findViewById(R.id.mode1);
    modeContainers[1] = findViewById(R.id.mode2);
    modeContainers[2] = findViewById(R.id.mode3);

    for (int i = 0; i < modeContainers.length; i++) {
      final int index = i;
      // Each listener captures its own copy of the index, because the loop variable i is not
      // effectively final.
      modeContainers[i].setOnClickListener(v -> {
         Utils.log(context, Log.DEBUG, TAG, "1301");
        selectedOption = index;
        toggleMode();
      });
    }

    modeIcons[0] = findViewById(R.id.mode_icon1);
    modeIcons[1] = findViewById(R.id.mode_icon2);
    modeIcons[2] = findViewById(R.id.mode_icon3);

    modeLabels[0] = findViewById(R.id.mode_label1);
    modeLabels[1] = findViewById(R.id.mode_label2);
    modeLabels[2] = findViewById(R.id.mode_label3);

    modeDescs[0] = findViewById(R.id.mode_desc1);
    modeDescs[1] = findViewById(R.id.mode_desc2);
    modeDescs[2] = findViewById(R.id.mode_desc3);

    // The always-on row text is formatted with the device type name, and its first character is
    // upper-cased.
    String modeDesc = getString(R.string.mode_always_on_desc, deviceType.name());
    modeDesc = modeDesc.substring(0, 1).toUpperCase() + modeDesc.substring(1);
    modeDescs[2].setText(modeDesc);

    seekbar = findViewById(R.id.seekbar);
    seekbar.setOnSeekChangeListener(new OnSeekChangeListener() {
      @Override
      public void onSeeking(SeekParams seekParams) {
        // The guard means only a user drag changes the selection, not progress set by the animator
        // in updateSeekbarProgress.
        if (isSeeking) {
          // Map progress (0..1000) onto the three mode positions
          int newSelectedOption = (seekParams.progress < 250) ? 0 : ((seekParams.progress < 750) ? 1 : 2);
          // Progress 249 gives option 0, 250 to 749 give option 1, and 750 and up give 2. Only a
          // change of band redraws the alphas and the description.
          if (newSelectedOption != selectedOption) {
            selectedOption = newSelectedOption;
            updateTextColors();
            updateFullDescription();
          }
        }
      }

      @Override
      public void onStartTrackingTouch(IndicatorSeekBar seekbar) {
        isSeeking = true;
        updateSeekbarColor();
      }

      @Override
      public void onStopTrackingTouch(IndicatorSeekBar seekbar) {
         // Apply and Cancel visibility is refreshed on release rather than during the drag.
         Utils.log(context, Log.DEBUG, TAG, "1302");
        isSeeking = false;
        updateSeekbarColor();
        toggleButtons();
      }
    });

    fullDescription = findViewById(R.id.full_description);
    btnApply = findViewById(R.id.btn_apply);
    // Maps the option to the mode string sent to the server; onResponse parses the same three
    // strings back.
    btnApply.setOnClickListener(v -> {
      String mode = null;
      switch (selectedOption) {
        case 0: mode = "Schedule On"; break;
        case 1: mode = "Schedule Off"; break;
        case 2: mode = "Always On"; break;
      }
      if (mode != null) {
        // Always on needs confirmation: the update runs only from the dialog's OK button, and
        // cancel has no listener.
        if (selectedOption == 2) {
          // A separate final copy is needed because mode is reassigned above, so the lambda cannot
          // capture it.
          String confirmMode = mode;
          DialogInterface.OnClickListener okListener = (dialog, which) -> {
            Utils.log(context, Log.DEBUG, TAG, "1303/" + confirmMode);
            updateMode(confirmMode);
          };
          Utils.showAlert(context, "Set to always on?", context.getString(R.string.mode_always_on_confirm, deviceType), context.getString(R.string.btn_turn_on), okListener, context.getString(R.string.btn_cancel), null, true);
        } else {
           Utils.log(context, Log.DEBUG, TAG, "1303/" + mode);
          updateMode(mode);
        }
      }
    });

    btnCancel = findViewById(R.id.btn_cancel);
    // Cancel restores the confirmed option, and toggleMode moves the seekbar back and hides both
    // buttons.
    btnCancel.setOnClickListener((v) -> {
      Utils.log(context, Log.DEBUG, TAG, "1304");
      selectedOption = currentOption;
      toggleMode();
    });

    // initMode must run before toggleMode so the first redraw shows the cached mode; with
    // isInitial still true the thumb jumps straight there.
    initMode();
    toggleMode();
  }

  private void initMode() {
    // If the immersion status or the zone entry is null, currentOption keeps its default of 0. A
    // status with no heating status, though, would fail on getZones.
    Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
    if (deviceType == DeviceType.immersion) {
      ImmersionStatus immersionStatus = status.getImmersionStatus();
      if (immersionStatus != null) {
        switch (immersionStatus.getMode()) {
          case scheduleOn: currentOption = 0; break;
          case scheduleOff: currentOption = 1; break;
          case alwaysOn: currentOption = 2; break;
        }
      }
    } else {
      HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
      if (zone != null) {
        switch (zone.getMode()) {
          case scheduleOn: currentOption = 0; break;
          case scheduleOff: currentOption = 1; break;
          case alwaysOn: currentOption = 2; break;
        }
      }
    }
    selectedOption = currentOption;
  }

  /**
   * Redraws all the mode UI from selectedOption: it animates the seekbar to 0, 500 or 1000, then
   * sets the seekbar colours, row alphas, description and button visibility.
   */
  private void toggleMode() {
    switch (selectedOption) {
      case 0: updateSeekbarProgress(0); break;
      case 1: updateSeekbarProgress(500); break;
      case 2: updateSeekbarProgress(1000); break;
    }
    updateSeekbarColor();
    updateTextColors();
    updateFullDescription();
    toggleButtons();
  }

  private void updateSeekbarProgress(int targetProgress) {
    // Animates from the current progress, so from 1000 to option 0 the animator counts down
    // through the middle band.
    ValueAnimator animator = ValueAnimator.ofInt(seekbar.getProgress(), targetProgress);
    // 150 ms for taps and Cancel; instant during a drag or on the first draw.
    animator.setDuration((isSeeking || isInitial) ? 0 : 150);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.addUpdateListener(animation -> {
      int progress = (int) animation.getAnimatedValue();
      seekbar.setProgress(progress);
    });
    animator.start();
    isInitial = false;
  }

  private void updateSeekbarColor() {
    // Grey means idle with no pending change. Dragging, or a choice that differs from
    // currentOption, gives the active colours.
    if (!isSeeking && selectedOption == currentOption) {
      seekbar.thumbColor(getColor(R.color.colorGrey));
      seekbar.customSectionTrackColor(sectionColors -> {
        sectionColors[0] = getColor(R.color.colorGreyLighter);
        sectionColors[1] = getColor(R.color.colorGreyLighter);
        return true;
      });
    } else {
      seekbar.thumbColor(getColor(R.color.colorSeekbarThumb));
      seekbar.customSectionTrackColor(sectionColors -> {
        sectionColors[0] = getColor(R.color.colorSeekbarTrack);
        sectionColors[1] = getColor(R.color.colorSeekbarTrack);
        return true;
      });
    }
  }

  private void updateTextColors() {
    // The selected row shows at full opacity and the other two at 0.3.
    for (int i = 0; i < modeContainers.length; i++) {
      if (i == selectedOption) {
        modeIcons[i].setAlpha(1.0f);
        modeLabels[i].setAlpha(1.0f);
        modeDescs[i].setAlpha(1.0f);
      } else {
        modeIcons[i].setAlpha(0.3f);
        modeLabels[i].setAlpha(0.3f);
        modeDescs[i].setAlpha(0.3f);
      }
    }
  }

  private void updateFullDescription() {
    String description = null;
    switch (selectedOption) {
      case 0:
        // deviceType is passed as the format argument. The two schedule descriptions get their
        // first character upper-cased, but the always-on one does not.
        description = getString(R.string.mode_schedule_on_desc_full, deviceType);
        description = description.substring(0, 1).toUpperCase() + description.substring(1);
        break;
      case 1:
        description = getString(R.string.mode_schedule_off_desc_full, deviceType);
        description = description.substring(0, 1).toUpperCase() + description.substring(1);
        break;
      case 2: description = getString(R.string.mode_always_on_desc_full, deviceType); break;
    }
    fullDescription.setText(description);
  }

  private void toggleButtons() {
    // Both buttons show only while the pending choice differs from the confirmed one.
    btnApply.setVisibility(selectedOption != currentOption ? View.VISIBLE : View.GONE);
    btnCancel.setVisibility(selectedOption != currentOption ? View.VISIBLE : View.GONE);
  }

  /**
   * Only the two buttons are toggled; rows and seekbar stay usable during a request.
   */
  private void enableInteractions(boolean enable) {
    btnApply.setEnabled(enable);
    btnCancel.setEnabled(enable);
  }

  private void updateMode(final String mode) {
     Utils.log(context, Log.DEBUG, TAG, "2024/c/" + deviceType.name());
    // Buttons stay disabled until the callback re-enables them. A 401 response never re-enables
    // them.
    enableInteractions(false);

    HashMap<String, String> data = new HashMap<>();
    data.put("mode", mode);
    // Heating requests carry the zone id as a string; immersion requests send only the mode.
    if (deviceType == DeviceType.heating) {
      data.put("zoneId", String.valueOf(zoneId));
    }
    // The call is enqueued asynchronously, and Retrofit on Android delivers the callbacks on the
    // main thread, so they can touch views directly.
    RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
    service.updateMode(
            Utils.getToken(context),
            deviceType.name(),
            data)
            .enqueue(new Callback<JsonObject>() {

              @Override
              public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                 Utils.log(context, Log.DEBUG, TAG, "2024/r/" + response.code());
                if (response.isSuccessful()) {
                  com.lanvitro.remote.classes.Mode newMode = null;
                  // Rebuilds the new mode from the string that was sent, not from selectedOption,
                  // because the seekbar and mode rows stay active while the request is pending.
                  int sentOption = currentOption;
                  switch (mode) {
                    case "Schedule On": newMode = com.lanvitro.remote.classes.Mode.scheduleOn; sentOption = 0; break;
                    case "Schedule Off": newMode = com.lanvitro.remote.classes.Mode.scheduleOff; sentOption = 1; break;
                    case "Always On": newMode = com.lanvitro.remote.classes.Mode.alwaysOn; sentOption = 2; break;
                  }
                  // Writes the accepted mode into the cached status so the next initMode reads it.
                  // A missing immersion status or zone skips the write-back, but the status is
                  // still saved.
                  Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
                  if (deviceType == DeviceType.immersion) {
                    ImmersionStatus immersionStatus = status.getImmersionStatus();
                    if (immersionStatus != null) {
                      immersionStatus.setMode(newMode);
                      status.setImmersionStatus(immersionStatus);
                    }
                  } else {
                    HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
                    if (zone != null) {
                      zone.setMode(newMode);
                      // Puts the zone back under the same zone id key.
                      status.getHeatingStatus().getZones().put(zoneId, zone);
                    }
                  }
                  SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                  // The accepted choice becomes the baseline, so toggleMode greys the seekbar and
                  // hides Apply and Cancel unless another option was chosen meanwhile.
                  currentOption = sentOption;
                  toggleMode();
                  enableInteractions(true);
                } else {
                  // A 401 marks the token expired and leaves the buttons disabled. Other errors
                  // re-enable them: 500 shows the server error, and any other code calls
                  // ServiceUpdate.
                  if (response.code() == 401) {
                    Utils.markTokenAsExpired(context);
                  } else {
                    enableInteractions(true);
                    if (response.code() == 500) {
                      Utils.showError(context, response);
                    } else {
                      ServiceUpdate.getServiceUpdate(context, deviceType);
                    }
                  }
                }
              }

              @Override
              public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // A network failure re-enables the buttons, logs the throwable's message and calls
                // ServiceUpdate. The pending selection is kept, so Apply can be retried.
                enableInteractions(true);
                Utils.log(context, Log.ERROR, TAG, "2024/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, deviceType);
              }
            });
  }

  private void confirmExit() {
    // Only a pending, unapplied choice asks for confirmation; otherwise the activity just
    // finishes.
    if (selectedOption != currentOption) {
      // Discard calls super.onBackPressed directly, which skips this class's override and so does
      // not reopen the dialog.
      Utils.showAlert(this, getString(R.string.mode_discard_title), getString(R.string.mode_discard_desc), getString(R.string.btn_discard), (dialog, which) -> super.onBackPressed(), getString(R.string.btn_cancel), null, true);
    } else {
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    // Routes the system back action through the same discard check as the toolbar navigation icon.
    confirmExit();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((App) getApplication()).logScreen(deviceType.name() + "_mode", TAG);
    if (deviceType == DeviceType.heating) {
       Utils.log(this, Log.DEBUG, TAG, "3024");
    } else if (deviceType == DeviceType.immersion) {
       Utils.log(this, Log.DEBUG, TAG, "3038");
    }
  }
}
