/*
 * Lets the user change their password with three fields: current, new and confirmation. A tap on
 * update validates them in order and marks only the first failing field. If all pass, the controls
 * are disabled and the three values are sent with the session token. The screen finishes on
 * success and is re-enabled on any failure. Leaving with any field filled in, by toolbar or back,
 * first asks whether to discard the changes, and a keyboard listener shows a toolbar copy of the
 * update button.
 */
package com.lanvitro.remote.activities.users;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSetNewPasswordActivity extends BaseActivity {
    private static final String TAG = UserSetNewPasswordActivity.class.getSimpleName();
    private Context context;
    /**
     * Index 0 is the current password, 1 the new one and 2 the confirmation; validateInput keys
     * its errors by these same indices.
     */
    private final TextInputEditText[] input = new TextInputEditText[3];
    private Button btnUpdate;
    private boolean isKeyboardOpened;
    /**
     * Filled in by validateInput as each check passes and sent as-is by updateUserPassword.
     */
    private String currentPassword, newPassword, confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_set_new_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> confirmExit());

        context = UserSetNewPasswordActivity.this;

        final View rootView = getWindow().getDecorView().getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootView.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;
            // Same keyboard estimate as a 15% threshold on the hidden height; this screen only
            // toggles the toolbar action and doesn't scroll.
            isKeyboardOpened = keypadHeight > screenHeight * 0.15;

            invalidateOptionsMenu();
        });

        input[0] = findViewById(R.id.input_current_password);
        input[1] = findViewById(R.id.input_new_password);
        input[2] = findViewById(R.id.input_confirm_password);

        setupUpdateButton();
    }

    private void setupUpdateButton() {
        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(view -> {
            // The nested checks stop at the first failure, so the map holds at most one entry, and
            // iterator().next() takes that one.
            HashMap<Integer, String> hashMap = validateInput();
            if (!hashMap.isEmpty()) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_error);
                if (drawable != null) {
                    drawable.setBounds(0, 0, 45, 45);
                    Map.Entry<Integer,String> error = hashMap.entrySet().iterator().next();
                    input[error.getKey()].setError(error.getValue(), drawable);
                    input[error.getKey()].requestFocus();
                }
            } else {
                // Disabled before the call so a second tap or the toolbar action can't send
                // another request.
                updateButtons(false);
                updateUserPassword();
            }
        });
    }

    /**
     * Validate user input
     *
     * @return HashMap
     */
    private HashMap<Integer, String> validateInput() {
        // Checks run in order: current non-empty, new non-empty, new accepted by
        // Utils.isValidPassword, confirmation non-empty, then new equals confirmation. E.g.
        // current "x" with an empty new field yields {1: blank error}.
        HashMap<Integer, String> hashMap = new HashMap<>();

        if(!TextUtils.isEmpty(input[0].getText())) {
            currentPassword = input[0].getText().toString();
            if (!TextUtils.isEmpty(input[1].getText())) {
                // requireNonNull can't throw here: TextUtils.isEmpty treats null as empty, so the
                // text is non-null in this branch.
                if(Utils.isValidPassword(Objects.requireNonNull(input[1].getText()).toString())) {
                    newPassword = Objects.requireNonNull(input[1].getText()).toString();
                    if (!TextUtils.isEmpty(input[2].getText())) {
                        confirmPassword = Objects.requireNonNull(input[2].getText()).toString();
                        if (!newPassword.equals(confirmPassword)) {
                            hashMap.put(2,"The passwords does not match.");
                        }
                    } else hashMap.put(2,"The password field cannot be blank.");
                } else hashMap.put(1,"The password must be minimum 8 characters & includes 1 letter, 1 number and 1 special character.");
            } else hashMap.put(1,"The password field cannot be blank.");
        } else hashMap.put(0,"The password field cannot be blank.");

        return hashMap;
    }

    /**
     * Update user password
     */
    private void updateUserPassword() {
        Utils.log(context, Log.DEBUG, TAG, "2004/c");
        RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
        // The confirmation is sent too, even though it was already checked equal to the new
        // password.
        service.updateUserPassword(Utils.getToken(context), currentPassword, newPassword, confirmPassword).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2004/r/" + response.code());
                if (response.isSuccessful()) {
                    // On success the screen just closes, with no message.
                    finish();
                } else {
                    // Re-enabled on every non-success. 401 marks the token expired and 500 shows
                    // the server error; any other code goes to ServiceUpdate.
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
                // No response arrived, so the form is re-enabled for another try.
                updateButtons(true);
                Utils.log(context, Log.ERROR, TAG, "2004/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * Update buttons state
     *
     * @param enable State
     */
    private void updateButtons(boolean enable) {
        btnUpdate.setEnabled(enable);
        btnUpdate.setClickable(enable);
        for (TextInputEditText e : input) {
            e.setEnabled(enable);
        }
    }

    private void confirmExit() {
        // Closes at once only when all three fields are empty; any typed text brings up the
        // discard prompt.
        if(TextUtils.isEmpty(input[0].getText()) && TextUtils.isEmpty(input[1].getText()) && TextUtils.isEmpty(input[2].getText())) {
            finish();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Discard changes?");

            alertDialogBuilder.setMessage("Are you sure you want to exit this screen without saving your changes?");

            // Calls super.onBackPressed directly because this class's onBackPressed routes back
            // into confirmExit and would show the prompt again. The null negative listener just
            // dismisses the dialog.
            alertDialogBuilder.setPositiveButton(getString(R.string.btn_discard), (dialog, id) -> super.onBackPressed());
            alertDialogBuilder.setNegativeButton(getString(R.string.btn_cancel), null);

            alertDialogBuilder.show();
        }
    }

    @Override
    public void onBackPressed() {
        // System back goes through the same discard check as the toolbar navigation.
        confirmExit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_action, menu);
        MenuItem menuItem = menu.findItem(R.id.action);
        if(menuItem != null) {
            menuItem.setTitle(R.string.btn_update);
            // Shown only while the keyboard is judged open, labelled like the update button.
            menuItem.setVisible(isKeyboardOpened);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action) {
            // Checks the button's enabled state, so the action can't resend while a request is
            // pending.
            if (btnUpdate.isEnabled()) btnUpdate.performClick();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((App) getApplication()).logScreen("account_password_update", TAG);

        Utils.log(this, Log.DEBUG, TAG, "3006");
    }
}
