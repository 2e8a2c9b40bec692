/*
 * Offers two account actions: log out every other session after the user enters a password, and
 * open the account-deletion request screen. The logout-all flow shows a dialog built from a custom
 * layout. It keeps the Proceed button disabled until the password field holds text, then sends the
 * current token and the password to the server and reacts to the response code. context is set in
 * onCreatePreferences, and every later handler reads it.
 */
package com.lanvitro.remote.preferences.users;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.users.UserRequestDeletionActivity;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreferenceUserMoreActionsFragment extends PreferenceFragmentCompat {

  private static final String TAG = PreferenceUserMoreActionsFragment.class.getSimpleName();
  private Context context;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.preferences_user_more_actions);

    context = getContext();

    setupLogoutAll();
    setupRequestAccountDeletion();
  }

  private void setupLogoutAll() {
    Preference logoutAll = findPreference("logoutAll");
    if (logoutAll != null) {
      logoutAll.setOnPreferenceClickListener(preference -> {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Custom_AlertDialog);
        // The view is inflated with a null root because the dialog supplies its own parent when
        // setView attaches it.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_logout_others, null);
        builder.setView(dialogView);
        EditText inputPassword = dialogView.findViewById(R.id.input_password);
        builder.setPositiveButton(getString(R.string.btn_proceed), (dialogInterface, i) -> {
          // The password is read when Proceed is pressed, so it matches what is in the field at
          // that moment.
          String password = inputPassword.getText().toString();
          logoutAllOtherAccounts(password);
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), null);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
          // ADJUST_RESIZE shrinks the dialog window when the keyboard opens, so the password field
          // and buttons stay visible.
          window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // AlertDialog creates its buttons only during show(), so getButton would return null
        // before that call; this is why disabling happens after show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        inputPassword.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any text at all enables Proceed, a single space included. For example, typing "a"
            // enables it and deleting it disables it again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(inputPassword.getText().length() > 0);
          }

          @Override
          public void afterTextChanged(Editable s) {
          }
        });
        return true;
      });
    }
  }

  private void logoutAllOtherAccounts(String password) {
    Utils.log(context, Log.DEBUG, TAG, "2010/c");
    RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
    Call<JsonObject> call = service.logoutOthers(Utils.getToken(context), password);
    call.enqueue(new Callback<>() {
      @Override
      public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
        Utils.log(context, Log.DEBUG, TAG, "2010/r/" + response.code());
        // Any 2xx code shows a confirmation alert; nothing is stored locally.
        if (response.isSuccessful()) {
          Utils.showAlert(
              context,
              getString(R.string.alert_title),
              getString(R.string.logout_all_confirm),
              getString(R.string.btn_ok),
              null,
              null,
              null,
              false
          );
        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
          // A 401 marks the stored token as expired instead of showing a message here.
          Utils.markTokenAsExpired(context);
        } else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
          Utils.showError(context, response);
        } else {
          // Any other code takes the same path as a network failure.
          ServiceUpdate.getServiceUpdate(context, null);
        }
      }

      @Override
      public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
        Utils.log(context, Log.ERROR, TAG, "2010/e/" + throwable.getMessage());
        ServiceUpdate.getServiceUpdate(context, null);
      }
    });
  }

  private void setupRequestAccountDeletion() {
    Preference requestAccountDeletion = findPreference("requestAccountDeletion");
    if (requestAccountDeletion != null) {
      requestAccountDeletion.setOnPreferenceClickListener(preference -> {
        Intent intent = new Intent(context, UserRequestDeletionActivity.class);
        startActivity(intent);
        return true;
      });
    }
  }
}
