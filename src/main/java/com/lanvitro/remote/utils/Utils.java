/*
 * Static helpers shared across the app: alert dialogs and tooltips, display of Retrofit error
 * responses, opening links, session token handling backed by the stored users in default
 * SharedPreferences, password validation, and logging to Timber plus an appended debug file. The
 * remaining helpers convert days of the week and HHMM time strings to and from indexes and
 * segments, and supply drawing math for an animated sine-wave path. The two static lookup maps are
 * filled once in the static initializer and only read afterwards.
 */
package com.lanvitro.remote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.immersion.ImmersionWifiSetupActivity;
import com.lanvitro.remote.activities.users.AccountsActivity;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;

import it.sephiroth.android.library.xtooltip.ClosePolicy;
import it.sephiroth.android.library.xtooltip.Tooltip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import timber.log.Timber;

public final class Utils {
    /**
     * Multiply degrees by TO_RADIANS, or radians by TO_DEGREES; both constants are rounded to
     * float.
     */
    public static final float TO_RADIANS = (float) (Math.PI / 180);
    public static final float TO_DEGREES = (float) (180 / Math.PI);
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Maps java.util.Calendar day constants, which run Sunday=1 to Saturday=7, to a Monday-first
     * index 0..6; INDEX_TO_DAY_NAME maps that index back to an English day name.
     */
    private static final HashMap<Integer, Integer> CALENDAR_TO_INDEX = new HashMap<>();
    private static final HashMap<Integer, String> INDEX_TO_DAY_NAME = new HashMap<>();

    static {
        CALENDAR_TO_INDEX.put(Calendar.MONDAY, 0);
        CALENDAR_TO_INDEX.put(Calendar.TUESDAY, 1);
        CALENDAR_TO_INDEX.put(Calendar.WEDNESDAY, 2);
        CALENDAR_TO_INDEX.put(Calendar.THURSDAY, 3);
        CALENDAR_TO_INDEX.put(Calendar.FRIDAY, 4);
        CALENDAR_TO_INDEX.put(Calendar.SATURDAY, 5);
        CALENDAR_TO_INDEX.put(Calendar.SUNDAY, 6);

        INDEX_TO_DAY_NAME.put(0, "Monday");
        INDEX_TO_DAY_NAME.put(1, "Tuesday");
        INDEX_TO_DAY_NAME.put(2, "Wednesday");
        INDEX_TO_DAY_NAME.put(3, "Thursday");
        INDEX_TO_DAY_NAME.put(4, "Friday");
        INDEX_TO_DAY_NAME.put(5, "Saturday");
        INDEX_TO_DAY_NAME.put(6, "Sunday");
    }

    private Utils() {
    }

    public static void showAlert(Context ctx, String title, Spannable message, String btnPositiveText, DialogInterface.OnClickListener btnPositiveListener,
                                 String btnNegativeText, DialogInterface.OnClickListener btnNegativeListener, boolean isCancelable) {
        // The cast requires ctx to be an Activity, and any other Context throws
        // ClassCastException. A finishing activity gets no dialog, because its window is going
        // away.
        if (!((Activity) ctx).isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(btnPositiveText, btnPositiveListener);
            builder.setNegativeButton(btnNegativeText, btnNegativeListener);
            builder.setCancelable(isCancelable);
            builder.show();
        }


    }

    public static void showAlert(Context ctx, String title, String message, String btnPositiveText, DialogInterface.OnClickListener btnPositiveListener,
                                 String btnNegativeText, DialogInterface.OnClickListener btnNegativeListener, boolean isCancelable) {
        // A null message is passed on as null instead of being wrapped.
        Spannable spMessage = null;
        if (message != null) {
            spMessage = new SpannableString(message);
        }
        showAlert(ctx, title, spMessage, btnPositiveText, btnPositiveListener, btnNegativeText, btnNegativeListener, isCancelable);
    }

    /**
     * Only a Retrofit Response is handled, and any other object is ignored. The alert appears only
     * when the error body parses as JSON with a status_text field. A missing body, a JSON body
     * without status_text, an unreadable body or invalid JSON all fall back to
     * ServiceUpdate.getServiceUpdate(context, null).
     */
    public static void showError(Context context, Object object) {
        if (object instanceof Response) {
            Response response = (Response) object;
            if (response.errorBody() != null) {
                try {
                    // ResponseBody.string() consumes the one-shot body stream, so the error body
                    // cannot be read again after this call.
                    String error = response.errorBody().string();
                    JSONObject jsonObject = new JSONObject(error.trim());

                    if (jsonObject.has("status_text")) {
                        showAlert(context, "Error", jsonObject.getString("status_text"), context.getString(R.string.btn_ok), null, null, null, true);
                        Utils.log(context, Log.DEBUG, TAG, "alert: error/show/" + jsonObject.getString("status_text"));

                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                } catch (JSONException | IOException e) {
                    Utils.log(context, Log.ERROR, TAG, "onResponse: " + e.getMessage());
                    ServiceUpdate.getServiceUpdate(context, null);
                }
            } else {
                ServiceUpdate.getServiceUpdate(context, null);
            }
        }
    }

    /**
     * The tooltip closes on a touch inside or outside it and draws no overlay; create() only
     * builds it, so the caller must show it.
     */
    public static Tooltip initTooltip(Context ctx, View anchorView, String message) {
        ClosePolicy closePolicy = new ClosePolicy.Builder()
                .inside(true)
                .outside(true)
                .build();

        return new Tooltip.Builder(ctx)
                .anchor(anchorView, 0, 40, false)
                .text(message)
                .styleId(R.style.Custom_TooltipLayout)
                .closePolicy(closePolicy)
                .overlay(false)
                .create();
    }

    public static void openIntent(Context context, String target, Bundle headers) {
        if (target.contains("https://")) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // Only in night mode are the dark-scheme toolbar, navigation bar and secondary toolbar
            // all set to colorBlack; in light mode the tab keeps its default colors.
            if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                builder.setColorSchemeParams(
                        CustomTabsIntent.COLOR_SCHEME_DARK,
                        new CustomTabColorSchemeParams.Builder()
                                .setToolbarColor(ContextCompat.getColor(context, R.color.colorBlack))
                                .setNavigationBarColor(ContextCompat.getColor(context, R.color.colorBlack))
                                .setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.colorBlack))
                                .build()
                );
            }

            CustomTabsIntent customTabsIntent = builder.build();
            // The Bundle goes under the browser's extra-headers key, so its entries can be sent as
            // HTTP request headers with the URL.
            customTabsIntent.intent.putExtra("com.android.browser.headers", headers);
            customTabsIntent.launchUrl(context, Uri.parse(target));
        } else if (target.contains("app://")) {
            if (target.contains("wifi-setup")) {
                context.startActivity(new Intent(context, ImmersionWifiSetupActivity.class));
            }
        }
    }

    public static void markTokenAsExpired(Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // An id of 0 means no active user, and then nothing is marked or shown.
        int activeUserId = sharedPreferences.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0);

        if (activeUserId != 0) {
            Users users = SharedPreferenceHelper.getPref(ctx, "com.lanvitro.remote.USERS", Users.class);
            User activeUser = users.getUser(activeUserId);

            if (activeUser != null) {
                // The expired status is written back to the stored Users before any UI step, so it
                // persists even when no alert can be shown.
                activeUser.setTokenStatus(User.TokenStatus.expired);
                SharedPreferenceHelper.savePref(ctx, "com.lanvitro.remote.USERS", users);

                if (!(ctx instanceof Activity)) return; // a worker's context has no screen for the alert
                Activity activity = (Activity) ctx;
                Intent intent = new Intent(activity, AccountsActivity.class);
                DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
                    activity.startActivity(intent);
                    // finishAffinity closes this activity and those below it with the same
                    // affinity, so Back cannot return to screens from the expired session.
                    activity.finishAffinity();
                };
                // The alert is not cancelable, so OK is the only way out, and it leads to the
                // accounts screen.
                Utils.showAlert(ctx,
                        "Error",
                        ctx.getString(R.string.alert_session),
                        ctx.getString(R.string.btn_ok),
                        positiveListener, null, null, false);
            }
        }
    }

    /**
     * Builds an HTTP Basic header with an empty username and the active user's token as the
     * password. It returns null when no users are stored or the active user is not among them.
     */
    public static String getToken(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int activeUserId = sharedPreferences.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0);
        String token = null;

        Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
        // With no active id saved, 0 is looked up like any other id.
        User activeUser = users != null ? users.getUser(activeUserId) : null;
        if (activeUser != null) {
            // OkHttp encodes ":" plus the token in Base64 and prefixes it with "Basic ".
            token = Credentials.basic("", activeUser.getToken());
        }

        return token;
    }

    public static boolean isValidPassword(String password) {

        Pattern pattern;
        Matcher matcher;
        // The pattern needs one ASCII letter, one digit, one character that is neither, and at
        // least 8 characters in all: "abcdefg1" fails for lack of a symbol, while "abcdef1!"
        // passes. A line break fails because "." does not match it, and a null password throws.
        String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*\\d)(?=.*[^A-Za-z\\d]).{8,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();
    }

    /**
     * DEBUG and ERROR map to Timber d and e, and every other priority is logged as info. With a
     * non-null ctx, a "timestamp;message;" line is also appended to debug.txt in the app's files
     * directory.
     */
    public static void log(Context ctx, int priority, String tag, String message) {
        if (priority == Log.DEBUG) {
            Timber.tag(tag).d(message);
        } else if (priority == Log.ERROR) {
            Timber.tag(tag).e(message);
        } else {
            Timber.tag(tag).i(message);
        }
        if (ctx != null) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            File f = new File(ctx.getFilesDir(), "debug.txt");
            FileOutputStream fos = null;

            try {
                String data = sdf.format(new Date()) + ";" + message + ";";
                fos = new FileOutputStream(f, true);
                // getBytes uses the platform default charset.
                fos.write(data.getBytes());
                fos.write('\n');
            } catch (IOException e) {
                // Write failures are logged with a null context, so they reach Timber only and
                // cannot recurse into the failing file write.
                Utils.log(null, Log.ERROR, TAG, "onResponse: " + e.getMessage());

            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Utils.log(null, Log.ERROR, TAG, "onResponse: " + e.getMessage());
                    }
                }
            }
        }
    }

    /** Clamps value to lowerLimit..upperLimit. */
    public static float limit(float lowerLimit, float upperLimit, float value) {
        // For example, limit(0, 10, -3) returns 0, limit(0, 10, 12) returns 10, and limit(0, 10,
        // 4) returns 4.
        if (lowerLimit > value) {
            return lowerLimit;
        } else {
            return Math.min(upperLimit, value);
        }
    }

    public static int getDaysBetween(String str1, String str2) {
        // Both strings must be dd/MM/yyyy, or Joda throws IllegalArgumentException. The result
        // counts whole days from str1 to str2 and is negative when str2 comes first.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy").withLocale(Locale.UK);
        return Days.daysBetween(dtf.parseDateTime(str1), dtf.parseDateTime(str2)).getDays();
    }

    public static int getDaysBetween(Date d1, Date d2) {
        // Both dates are taken in the default time zone, and a partial day is not counted.
        return Days.daysBetween(new DateTime(d1), new DateTime(d2)).getDays();
    }

    public static int getCurrentDayIndex(int calendarDay) {
        // For example, Calendar.SUNDAY (1) gives 6, and any value outside the seven day constants
        // gives -1.
        Integer i = CALENDAR_TO_INDEX.get(calendarDay);
        return i != null ? i : -1;
    }

    public static String getCurrentDayString(int dayIndex) {
        // Returns null for any index outside 0..6.
        return INDEX_TO_DAY_NAME.get(dayIndex);
    }

    /**
     * The segment counts quarter-hours since midnight and is returned as HHMM. For example, 38
     * gives quotient 9 and remainder 2, so "09" plus "30" yields "0930". The value -100 is a
     * special case that yields "0000".
     */
    public static String segmentToTimeString(int segment) {
        int quotient, remainder;
        String hourString, quarterString = "";
        if (segment == -100) {
            return "0000";
        } else {
            quotient = segment / 4;
            remainder = segment % 4;
            hourString = quotient <= 9 ? "0" : "";
            hourString = hourString + quotient;

            quarterString = quarterString + (remainder == 0 ? "00" : remainder * 15);

            return hourString + quarterString;
        }
    }

    // segment is 15 min increments in the day
    public static int timeStringToSegmentSchedule(String string) {
        // Expects four digits as HHMM; "0930" gives 9*4 + 30/15 = 38. Minutes are rounded down to
        // the quarter, so "0944" also gives 38.
        return Integer.parseInt(string.substring(0, 2)) * 4 + (Integer.parseInt(string.substring(2)) / 15);
    }

    // segment is minute in the day
    public static int timeStringToSegmentBoost(String string) {
        // For example, "0930" gives 9*60 + 30 = 570.
        return (Integer.parseInt(string.substring(0, 2)) * 60 + Integer.parseInt(string.substring(2)));
    }

    public static Path generateSinePath(float deltaX, float height, float progress, float scalePercent, boolean reverse) {
        // Start our view's shape at the left-most point.
        Path path = new Path();

        int numBounces = 1;
        // With one bounce, the loop draws 7 quadratic curves. Their control points alternate above
        // and below the baseline by deltaY*scalePercent, and each curve ends on y=0. Example:
        // deltaX 400 and height 100 give deltaY 2 and halfBounceXAxis 100, so the first curve has
        // control (100, -2*scale) and ends at (150, 0).
        int halfBouncePoints = 4 * numBounces;
        float deltaY = height / 50;
        float halfBounceXAxis = deltaX / halfBouncePoints;

        path.moveTo(0, deltaY);

        for (int i = 1; i < halfBouncePoints * 2; i++) {
            float calcY = i % 2 == 1 ? -(deltaY * scalePercent) : (deltaY * scalePercent);
            float calcX = halfBounceXAxis * i;
            path.quadTo(calcX, calcY, halfBounceXAxis / 2 + calcX, 0);
        }

        // Reverse turns the open wave into a tall closed shape, dropping 1000 units and running
        // back 10 half-bounce widths, so it can be filled below the wave.
        if (reverse) {
            // extend the line to make it a big rectangle
            path.rLineTo(0, 1000);
            // extend the line to make it a complete rectangle
            path.rLineTo(-halfBounceXAxis * 10, 0);
            // complete the rectangle shape.
            path.close();
        }

        Matrix transformationMatrix = new Matrix();
        // The path shifts left by (progress + 1) half-bounce widths, so a growing progress scrolls
        // the wave left; with halfBounceXAxis 100, progress 0.5 shifts it by -150.
        transformationMatrix.postTranslate(-progress * halfBounceXAxis - halfBounceXAxis, 0);
        path.transform(transformationMatrix);

        return path;
    }

    public static float cosineInterpolation(float startPoint, float endPoint, float progress) {
        double theta = progress * Math.PI;
        // f rises smoothly from 0 to 1 as progress goes from 0 to 1. For example, progress 0.25
        // gives f of about 0.146, so 0 to 10 yields about 1.46. Progress is not clamped, and
        // outside 0..1 f swings back because cosine is periodic.
        float f = (float) (1 - Math.cos(theta)) / 2;

        return (startPoint * (1 - f)) + (endPoint * f);
    }

    public static int getMinutesSoFar() {
        // The time is always read in the Europe/Dublin zone, whatever the device's zone is; 14:30
        // there gives 870.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Dublin"));
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    public static float getSecondsSoFar() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Dublin"));
        // Seconds since midnight are divided by 900, the seconds in a quarter-hour, which yields a
        // fractional segment in the units segmentToTimeString uses; 14:30:00 gives 52200 / 900 =
        // 58.0.
        return (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) / 900f;
    }

    public static int dpToPx(Context ctx, int dp) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // The cast truncates, so 3 dp at density 2.625 gives 7.875, which becomes 7 px.
        return (int) (dp * displayMetrics.density);
    }
}
