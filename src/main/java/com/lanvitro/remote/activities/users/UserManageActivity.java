/*
 * Shows one stored user's name, email and phone and hosts one of two preference fragments below
 * them. The user list lives in shared preferences under a fixed key, and the screen fills in and
 * refreshes only when the user with the intent's userId is already in that list. fetchUser loads
 * the user from the server with a custom deserializer, writes it back into the stored list and
 * redisplays it. onResume also redisplays, and preferenceIndex selects the fragment, survives
 * recreation through saved state and steers back navigation.
 */
package com.lanvitro.remote.activities.users;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.preferences.users.PreferenceUserManageFragment;
import com.lanvitro.remote.preferences.users.PreferenceUserMoreActionsFragment;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.retrofit.UserDeserializer;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserManageActivity extends BaseActivity {
    private static final String TAG = UserManageActivity.class.getSimpleName();
    private TextView name, email, phone;

    /**
     * Taken from the "userId" intent extra, defaulting to 0 when the extra is absent; used both to
     * look up and to store the user's entry.
     */
    public int userId;
    private Context context;
    /**
     * 0 shows the manage fragment and 1 the more-actions fragment; other values show nothing.
     */
    private int preferenceIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manage);

        // Restores the fragment shown before recreation, so a rotation on the more-actions page
        // stays there.
        if (savedInstanceState != null) {
            preferenceIndex = savedInstanceState.getInt("preferenceIndex");
        }

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> onBackPressed());

        context = this;
        userId = getIntent().getIntExtra("userId", 0);

        name = findViewById(R.id.name);
        // Placeholders that remain if the user is not found or has no matching data.
        name.setText("-");

        email = findViewById(R.id.email);
        email.setText("-");

        phone = findViewById(R.id.phone);
        phone.setText("-");

        Users users = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.USERS", Users.class);
        // When the user is not stored, no request is made and no fragment is attached, so the
        // screen keeps its dashes.
        if (users != null && users.getUser(userId) != null) {
            displayInfo();
            fetchUser();
            setFragment(preferenceIndex, false);
        }
    }

    /**
     * Reads the stored list again each time, so it shows whatever fetchUser saved most recently.
     */
    private void displayInfo() {
        // Update user info fields
        Users users = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.USERS", Users.class);
        if (users != null) {
            User thisUser = users.getUser(userId);
            if (thisUser != null) {
                // The name is set only when a first name exists, and the last name is appended
                // with a space only if present: "Ana" and "Lee" give "Ana Lee", a missing last
                // name gives "Ana".
                if (thisUser.getFirstName() != null) {
                    String fullName = thisUser.getFirstName();
                    // Additional check for null
                    if (thisUser.getLastName() != null)
                        fullName = fullName + " " + thisUser.getLastName();
                    name.setText(fullName);
                }
                email.setText(thisUser.getEmail());
                phone.setText(thisUser.getPhone());
            }
        }
    }

    private void fetchUser() {
        Utils.log(context, Log.DEBUG, TAG, "2003/c");

        // Retrofit - Set retrofit instance to include Custom GSON Deserializer Type Adapter
        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(this,
                User.class,
                new UserDeserializer(context));

        RetrofitService service = retrofit.create(RetrofitService.class);
        // Requests the user by token rather than by userId, but the result is stored under userId
        // below.
        Call<User> call = service.getUser(
                Utils.getToken(context));

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                Utils.log(context, Log.DEBUG, TAG, "2003/r/" + response.code());
                if (response.isSuccessful()) {
                    User thisUser = response.body();
                    if (thisUser != null) {
                        // Save the User object
                        Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
                        // Replaces the entry and saves the whole list before redisplaying, because
                        // displayInfo reads from preferences rather than from this response.
                        users.setUser(userId, thisUser);
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);

                        // Now display the User info
                        displayInfo();

                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                } else {
                    // 401 marks the token as expired; 500 goes to Utils.showError and any other
                    // failure to ServiceUpdate.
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
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2003/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * Records the option before committing so onBackPressed and onSaveInstanceState see the new
     * index. Moving to 0 slides in from the left and moving to 1 from the right, matching back and
     * forward direction.
     */
    public void setFragment(int option, boolean animate) {
        preferenceIndex = option;
        Fragment fragment;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        App app = (App) getApplication();

        if (preferenceIndex == 0) {
            if (animate) fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            fragment = new PreferenceUserManageFragment();
            fragmentTransaction.replace(R.id.preference_container, fragment).commit();

            app.logScreen("account_manage", TAG);
            Utils.log(this, Log.DEBUG, TAG, "3002");

        } else if (preferenceIndex == 1) {
            if (animate) fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            fragment = new PreferenceUserMoreActionsFragment();
            fragmentTransaction.replace(R.id.preference_container, fragment).commit();

            app.logScreen("account_more_actions", TAG);
            Utils.log(this, Log.DEBUG, TAG, "3003");
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the more-actions page returns to the manage page with the backward animation
        // instead of leaving the screen.
        if (preferenceIndex == 1) {
            setFragment(0, true);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate to choose the fragment after recreation.
        savedInstanceState.putInt("preferenceIndex", preferenceIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, and again when the user returns, so the fields reflect
        // whatever was last saved.
        displayInfo();
    }
}
