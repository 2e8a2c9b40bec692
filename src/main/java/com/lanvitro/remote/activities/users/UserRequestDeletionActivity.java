/*
 * Lets the signed-in user request deletion of their account. They enter their password and confirm
 * in a dialog, and then the password and the session token are sent to the server. On success, the
 * active account is removed from the stored Users collection. With no accounts left, all
 * preferences are reset and login opens; otherwise the first remaining account becomes active and
 * the screen closes. A global layout listener estimates whether the soft keyboard is open, and the
 * toolbar action that mirrors the proceed button is shown only while it is.
 */
package com.lanvitro.remote.activities.users;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserRequestDeletionActivity extends AppCompatActivity {
    private static final String TAG = UserRequestDeletionActivity.class.getSimpleName();
    private Context context;
    private ScrollView scrollView;
    private TextInputEditText inputPassword;
    private Button btnProceed;
    /**
     * Written by the layout listener on every layout pass and read by onCreateOptionsMenu to
     * decide whether the toolbar action is visible.
     */
    private boolean isKeyboardOpened;
    /**
     * Loaded once in onCreate, then changed and saved again only after the server accepts the
     * deletion.
     */
    private Users users;
    /**
     * Set only by validateInput when the field is non-empty, and read later by requestDeletion
     * once the user confirms.
     */
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_request_deletion);

        context = UserRequestDeletionActivity.this;

        // Loaded before any request can start, because both the response callback and finishLogout
        // depend on it.
        users = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.USERS", Users.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        setupScreen();
    }

    private void setupScreen() {
        scrollView = findViewById(R.id.scroll_view);

        TextView description = findViewById(R.id.description);
        String descriptionTxt = getString(R.string.request_account_deletion_desc);
        Spannable spannable = new SpannableString(descriptionTxt);
        // Bold and red cover the text from "Any" through the end of "lost." (+5 is the length of
        // "lost."). The range depends on the resource text containing both words.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), descriptionTxt.indexOf("Any"), descriptionTxt.indexOf("lost.") + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getColor(R.color.colorRed)), descriptionTxt.indexOf("Any"), descriptionTxt.indexOf("lost.") + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        description.setText(spannable);

        inputPassword = findViewById(R.id.input_password);

        setupProceedButton();

        final View rootView = getWindow().getDecorView().getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootView.getRootView().getHeight();
            // Height hidden below the visible frame; e.g. a 2000 px window with visible bottom
            // 1200 gives 800, above the 300 px threshold (15%), so the keyboard counts as open.
            int keypadHeight = screenHeight - r.bottom;
            // Scrolls only on the change from closed to open, so later layout passes while the
            // keyboard stays up don't scroll again. The post runs the scroll after the current
            // layout finishes.
            if(!isKeyboardOpened && keypadHeight > screenHeight * 0.15) {
                scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
            }
            isKeyboardOpened = keypadHeight > screenHeight * 0.15;

            // Makes onCreateOptionsMenu run again so the action's visibility follows the new
            // keyboard state.
            invalidateOptionsMenu();
        });
    }

    private void setupProceedButton() {
        btnProceed = findViewById(R.id.btn_proceed);
        btnProceed.setOnClickListener(view -> {
            String error = validateInput();
            if(error != null) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_error);
                if (drawable != null) {
                    // setError with a custom icon needs the drawable's bounds set, here 45x45 px.
                    // If the icon can't be loaded, no error is shown at all.
                    drawable.setBounds(0, 0, 45, 45);
                    inputPassword.setError(error, drawable);
                    inputPassword.requestFocus();
                }
            } else {
                // Controls are disabled before the dialog appears. Proceed starts the request;
                // cancel closes the screen. So the controls are enabled again only by a failed
                // response.
                updateButtons(false);

                DialogInterface.OnClickListener onProceedClickListener = (dialog, id) -> requestDeletion();

                DialogInterface.OnClickListener onCancelClickListener = (dialog, id) -> finish();

                Utils.showAlert(context, getString(R.string.request_account_deletion_confirm_title), getString(R.string.request_account_deletion_confirm_desc), getString(R.string.btn_proceed), onProceedClickListener, getString(R.string.btn_cancel), onCancelClickListener,false);
            }
        });
    }

    /**
     * Validate user input
     *
     * @return String
     */
    private String validateInput() {
        // Returns null when input is acceptable, with the password stored as a side effect;
        // otherwise returns the message to show on the field.
        String error = null;
        if(!TextUtils.isEmpty(inputPassword.getText())) {
            password = inputPassword.getText().toString();
        } else {
            error = "The password field cannot be blank.";
        }
        return error;
    }

    /**
     * Request deletion of the user account
     */
    private void requestDeletion() {
        Utils.log(context, Log.DEBUG, TAG, "2009/c");
        RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        // Retrofit delivers these callbacks on the main thread, so the views and dialogs below can
        // be used directly.
        service.requestUserDeletion(Utils.getToken(context),password).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2009/r/" + response.code());
                if (response.isSuccessful()) {
                    // Falls back to 0 when no active id is stored.
                    int activeUserId = PreferenceManager.getDefaultSharedPreferences(context).getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0);
                    users.removeUser(activeUserId);

                    // Saved before the alert, so the stored list already excludes the account even
                    // if the dialog is never answered.
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);

                    DialogInterface.OnClickListener onOKClickListener = (dialog, id) -> finishLogout();

                    Utils.showAlert(context, getString(R.string.alert_title), getString(R.string.request_account_deletion_success), getString(R.string.btn_ok), onOKClickListener, null, null, false);
                } else {
                    // Every non-success response re-enables the form so the user can try again.
                    // Token expiry is handled for 401 and an error is shown for 500; any other
                    // code goes to ServiceUpdate.
                    updateButtons(true);
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // No response reached the app, so the form is re-enabled and ServiceUpdate is
                // called as for unexpected codes.
                updateButtons(true);
                Utils.log(context, Log.ERROR, TAG, "2009/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    private void finishLogout() {
        // context holds this activity, set in onCreate, so the cast always succeeds.
        Activity activity = (Activity) context;
        if(users.size() == 0) {
            // The last stored account was removed: every preference is reset and finishAffinity
            // closes this activity and those below it in the task, leaving only login.
            SharedPreferenceHelper.resetAllPref(context);

            Intent intent = new Intent(context, LoginActivity.class);
            startActivity(intent);

            activity.finishAffinity();
        } else {
            // Takes the first entry the users map yields, so which account becomes active depends
            // on that map's iteration order.
            int accountId = users.getUsers().entrySet().iterator().next().getKey();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Switches the active id and drops these stored entries together in one apply, so they
            // aren't read under the new account id.
            preferences.edit().putInt("com.lanvitro.remote.ACTIVE_USER_ID", accountId)
                    .remove("com.lanvitro.remote.APP_INFO")
                    .remove("com.lanvitro.remote.DEVICE_INFO")
                    .remove("com.lanvitro.remote.SCHEDULE")
                    .remove("com.lanvitro.remote.STATUS")
                    .remove("com.lanvitro.remote.USAGE").apply();

            // Clears Glide's in-memory image cache so images loaded before the switch aren't
            // reused from memory.
            Glide.get(context).clearMemory();

            User user = users.getUser(accountId);

            Toast toast = Toast.makeText(context, "Account logged out, switched to " + user.getEmail(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();

            // Static flag set on AccountsActivity before this screen finishes.
            AccountsActivity.isAccountSwitched = true;

            activity.finish();
        }
    }

    /**
     * Update buttons/ input fields state
     *
     * @param enable Boolean
     */
    private void updateButtons(boolean enable) {
        // Button and password field are toggled together so the request inputs can't change while
        // a call is pending.
        btnProceed.setEnabled(enable);
        btnProceed.setClickable(enable);
        inputPassword.setEnabled(enable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_action, menu);
        MenuItem menuItem = menu.findItem(R.id.action);
        if(menuItem != null) {
            menuItem.setTitle(R.string.btn_proceed);
            menuItem.setVisible(isKeyboardOpened);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action) {
            // Checks the button's enabled state, so the toolbar action can't start a second
            // request while one is pending or after confirmation.
            if (btnProceed.isEnabled()) btnProceed.performClick();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((App) getApplication()).logScreen("account_request_deletion", TAG);

        Utils.log(context, Log.DEBUG, TAG, "3004");
    }
}
