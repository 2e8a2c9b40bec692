/*
 * Builds the settings screen for one stored account and wires four preference rows: edit details,
 * set a new password, ask the host activity to switch to another fragment, and log out.
 * onCreatePreferences must run first, because it fills in context, userId and users, and every
 * click handler reads them. Logout runs as a confirmation dialog, then logout(), then
 * finishLogout(). finishLogout() either wipes all preferences and returns to login when no account
 * is left, or makes the first remaining account active and closes this screen.
 */
package com.lanvitro.remote.preferences.users;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.activities.users.AccountsActivity;
import com.lanvitro.remote.activities.users.UserEditActivity;
import com.lanvitro.remote.activities.users.UserManageActivity;
import com.lanvitro.remote.activities.users.UserSetNewPasswordActivity;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreferenceUserManageFragment extends PreferenceFragmentCompat {

  private static final String TAG = PreferenceUserManageFragment.class.getSimpleName();
  private Context context;
  /**
   * Copied from the host activity in onCreatePreferences and used as the key into users for both
   * the dialog title and the removal.
   */
  public int userId;
  /**
   * Account map read from shared preferences under the USERS key; logout() removes an entry from
   * it and saves the whole map back under the same key.
   */
  private Users users;
  /**
   * Kept as a field so the confirm handler can disable the row and onFailure can enable it again.
   */
  private Preference logout;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.preferences_user_manage);

    context = getContext();
    // The cast requires the host to be UserManageActivity; any other host makes this line throw
    // ClassCastException.
    userId = ((UserManageActivity) getActivity()).userId;
    users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);

    setupEditDetails();
    setupSetNewPassword();
    setupMoreActions();
    setupLogout();
  }

  private void setupEditDetails() {
    Preference editDetails = findPreference("editDetails");
    if (editDetails != null) {
      editDetails.setOnPreferenceClickListener(preference -> {
        Intent intent = new Intent(context, UserEditActivity.class);
        // Only the edit screen gets the account id, passed as the "userId" extra.
        intent.putExtra("userId", userId);
        startActivity(intent);
        return true;
      });
    }
  }

  private void setupSetNewPassword() {
    Preference setNewPassword = findPreference("setNewPassword");
    if (setNewPassword != null) {
      setNewPassword.setOnPreferenceClickListener(preference -> {
        Intent setNewPasswordIntent = new Intent(context, UserSetNewPasswordActivity.class);
        startActivity(setNewPasswordIntent);
        return true;
      });
    }
  }

  private void setupMoreActions() {
    Preference moreActions = findPreference("moreActions");
    if (moreActions != null) {
      moreActions.setOnPreferenceClickListener(preference -> {
        // getActivity() is null once the fragment is detached, so the click does nothing then
        // instead of throwing.
        if (getActivity() != null) {
          ((UserManageActivity) getActivity()).setFragment(1, true);
        }
        return true;
      });
    }
  }

  private void setupLogout() {
    logout = findPreference("logout");
    if (logout != null) {
      logout.setOnPreferenceClickListener(preference -> {
        User user = users.getUser(userId);
        // The title name is the first name plus a space and the last name, and the last name is
        // added only when it is non-empty. For example, "Ana" with "" gives "Ana", and "Ana" with
        // "Ruiz" gives "Ana Ruiz".
        String userFullName = user.getFirstName();
        if (!user.getLastName().equals("")) {
          userFullName += " " + user.getLastName();
        }
        DialogInterface.OnClickListener positiveButtonClickListener = (dialogInterface, i) -> {
          // Disabling the row before the request stops a second tap from starting a parallel
          // logout; only onFailure enables it again.
          logout.setEnabled(false);
          Utils.log(context, Log.DEBUG, TAG, "1121");
          logout();
        };
        Utils.showAlert(
            context,
            getString(R.string.logout_title, userFullName),
            getString(R.string.logout_desc),
            getString(R.string.btn_logout),
            positiveButtonClickListener,
            getString(R.string.btn_cancel),
            null,
            false
        );
        return true;
      });
    }
  }

  private void logout() {
    Utils.log(context, Log.DEBUG, TAG, "2002/c");
    RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
    // The server is told which session to end through the stored token.
    Call<JsonObject> call = service.logout(Utils.getToken(context));
    call.enqueue(new Callback<>() {
      @Override
      public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
        Utils.log(context, Log.DEBUG, TAG, "2002/r/" + response.code());
        // The user is removed only once the server has answered, whatever the status code; on a
        // network failure the account stays stored and the screen stays open.
        users.removeUser(userId);
        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);
        finishLogout();
      }

      @Override
      public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
        // On a network failure the row is enabled again so the user can retry, and users is left
        // unchanged.
        Utils.log(context, Log.ERROR, TAG, "2002/e/" + throwable.getMessage());
        Toast.makeText(context, "Logout failed, please try again", Toast.LENGTH_SHORT).show();
        logout.setEnabled(true);
      }
    });
  }

  private void finishLogout() {
    // Relies on context being the host activity, which getContext() returns while the fragment is
    // attached.
    Activity activity = (Activity) context;
    if (users.size() == 0) {
      // With no accounts left, every preference is cleared. finishAffinity() then closes all
      // activities of the task below the new login screen, so Back cannot return to the removed
      // account.
      SharedPreferenceHelper.resetAllPref(context);
      Intent intent = new Intent(context, LoginActivity.class);
      startActivity(intent);
      activity.finishAffinity();
    } else {
      Iterator<Map.Entry<Integer, User>> iterator = users.getUsers().entrySet().iterator();
      // The size check above guarantees at least one entry. The account chosen is the first in the
      // map's iteration order, so which one it is depends on the map type getUsers() returns.
      int targetUserId = iterator.next().getKey();

      // Reset most of the user-related shared preferences, so they can be repopulated
      // for the selected account
      PreferenceManager.getDefaultSharedPreferences(context)
          .edit()
          .putInt("com.lanvitro.remote.ACTIVE_USER_ID", targetUserId) // Switched user
          .remove("com.lanvitro.remote.APP_INFO")
          .remove("com.lanvitro.remote.DEVICE_INFO")
          .remove("com.lanvitro.remote.SCHEDULE")
          .remove("com.lanvitro.remote.STATUS")
          .remove("com.lanvitro.remote.USAGE")
          .apply();

      // Clear glide memory cache
      Glide.get(context).clearMemory();

      // Show a message to make it clear that the active account has switched
      User targetUser = users.getUser(targetUserId);
      // The email is read from targetUser, so the message names the account that has just become
      // active.
      Toast toast = Toast.makeText(context, "Account logged out, switched to " + targetUser.getEmail(), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();

      AccountsActivity.isAccountSwitched = true;
      // finish() closes only this screen; the flag set just before it stays set on
      // AccountsActivity for later code to read.
      activity.finish();
    }
  }
}
