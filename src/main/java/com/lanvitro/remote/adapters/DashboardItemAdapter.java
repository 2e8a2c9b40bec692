/*
 * Feeds a RecyclerView of dashboard cards from a list of DashboardItem objects, choosing one of
 * three layouts for each item by its type. onCreateViewHolder captures the parent's context, loads
 * the six gradient colors and builds the spin animation before inflating a layout, so every later
 * bind depends on that call having run first. onBindViewHolder lets the matching holder fill in
 * text, canvas, progress and click handlers. It then styles the text by schedule state and
 * animates the background gradient from the item's initial state to its new state. Tank and
 * schedule holders bind in the same way, while the icon holder shows only an icon and headings.
 */
package com.lanvitro.remote.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.classes.BatteryLevel;
import com.lanvitro.remote.classes.dashboard.DashboardItem;
import com.lanvitro.remote.classes.dashboard.DashboardViewHolder;
import com.lanvitro.remote.utils.Utils;

import java.util.ArrayList;

public class DashboardItemAdapter extends RecyclerView.Adapter<DashboardViewHolder> {

    /**
     * Tag passed to Utils.log for the tap and long-press debug entries.
     */
    private static final String TAG = "DashboardItemAdapter";

    // the adapter's data source
    private final ArrayList<DashboardItem> dashboardList;
    /**
     * When true, background changes animate over 500 ms; when false, the animator gets zero
     * duration and the target gradient appears at once.
     */
    private final boolean transitions;
    /**
     * Taken from the parent in onCreateViewHolder and used by every bind, color lookup and click
     * handler, so it stays null until the first holder is created.
     */
    private Context context;
    /**
     * A 2-second linear spin about the view's center that repeats forever; it is rebuilt on each
     * onCreateViewHolder, so loading spinners run the most recently built instance.
     */
    private RotateAnimation rotateAnimation;
    /**
     * View type codes returned by getItemViewType and matched again in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int TYPE_SCHEDULE = 1;
    private final int TYPE_TANK = 2;
    private final int TYPE_ICON = 3;
    /**
     * One evaluator blends every gradient stop, interpolating each ARGB channel separately for a
     * given fraction.
     */
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    /**
     * Start stops are drawn at the top and end stops at the bottom of the card gradient, one pair
     * each for off, on and always-on. All are read from resources in onCreateViewHolder.
     */
    private int boostOffColorStart;
    private int boostOffColorEnd;
    private int boostOnColorStart;
    private int boostOnColorEnd;
    private int alwaysOnColorStart;
    private int alwaysOnColorEnd;

    /**
     * The list is kept by reference, so changes the caller makes later show up once the adapter is
     * notified of them.
     */
    public DashboardItemAdapter(ArrayList<DashboardItem> dashboardList, boolean transitions) {
        this.dashboardList = dashboardList;
        this.transitions = transitions;
    }

    @Override
    public @NonNull
    DashboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        int layoutId;

        // Storing the context here makes it available to bind, setTextColor and
        // setBackgroundColor, which all run after this method.
        context = parent.getContext();

        // The colors are re-read for every new holder and overwrite the shared fields each time.
        boostOffColorStart = context.getColor(R.color.colorBoostOffStart);
        boostOffColorEnd = context.getColor(R.color.colorBoostOffEnd);
        boostOnColorStart = context.getColor(R.color.colorBoostOnStart);
        boostOnColorEnd = context.getColor(R.color.colorBoostOnEnd);
        alwaysOnColorStart = context.getColor(R.color.colorAlwaysOnStart);
        alwaysOnColorEnd = context.getColor(R.color.colorAlwaysOnEnd);

        Animation scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(1);

        AutoTransition transition = new AutoTransition();
        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        transition.setDuration(100);

        // Pivoting at 0.5 of the view's own width and height spins the progress bar in place, and
        // the linear interpolator keeps the speed even across repeats.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,  0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(2000);

        // inflate custom layout
        if (viewType == TYPE_TANK){
            layoutId = R.layout.item_dashboard_tank;
            v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new DashboardItemTankViewHolder(v);
        } else if (viewType == TYPE_SCHEDULE){
            layoutId = R.layout.item_dashboard_schedule;
            v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new DashboardItemScheduleViewHolder(v);
        } else {
            // Any view type other than tank or schedule, including an unknown code, gets the icon
            // layout and holder.
            layoutId = R.layout.item_dashboard_icon;
            v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new DashboardItemIconViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DashboardViewHolder holder, int position) {
        // The type is recomputed from the item with the same rules used at creation, so each cast
        // matches the holder built for that type.
        if (getItemViewType(position) == TYPE_TANK) {
            ((DashboardItemTankViewHolder) holder).bind(position);
        } else if (getItemViewType(position) == TYPE_SCHEDULE) {
            ((DashboardItemScheduleViewHolder) holder).bind(position);
        } else if (getItemViewType(position) == TYPE_ICON) {
            ((DashboardItemIconViewHolder) holder).bind(position);
        }
        // Styling runs after bind for every view type, so a recycled holder is restyled for the
        // item now at this position.
        setTextColor(holder, position);
        setBackgroundColor(holder, position);
    }

    /**
     * Styles heading, sub-heading and info together. Active items get white, fully opaque text
     * with a soft drop shadow of radius 6 offset 3 pixels down. Items whose schedule is off get
     * black text at 35% opacity with a zero-radius shadow, which removes the shadow. Both branches
     * set all three views, so nothing carries over from a recycled holder; a null item leaves the
     * styling unchanged.
     */
    private void setTextColor(DashboardViewHolder holder, int position) {
        DashboardItem dashboardItem = dashboardList.get(position);
        if (dashboardItem != null) {
            int shadowColor = context.getColor(R.color.colorShadow);
            if (!dashboardItem.isScheduleOff()) {
                int white = context.getColor(R.color.colorWhite);
                holder.heading.setTextColor(white);
                holder.heading.setAlpha(1f);
                holder.heading.setShadowLayer(6, 0, 3, shadowColor);
                holder.subHeading.setTextColor(white);
                holder.subHeading.setAlpha(1f);
                holder.subHeading.setShadowLayer(6, 0, 3, shadowColor);
                holder.info.setTextColor(white);
                holder.info.setAlpha(1f);
                holder.info.setShadowLayer(6, 0, 3, shadowColor);
            } else {
                int black = context.getColor(R.color.colorBlack);
                holder.heading.setTextColor(black);
                holder.heading.setAlpha(0.35f);
                holder.heading.setShadowLayer(0, 0, 0, shadowColor);
                holder.subHeading.setTextColor(black);
                holder.subHeading.setAlpha(0.35f);
                holder.subHeading.setShadowLayer(0, 0, 0, shadowColor);
                holder.info.setTextColor(black);
                holder.info.setAlpha(0.35f);
                holder.info.setShadowLayer(0, 0, 0, shadowColor);
            }
        }
    }

    /**
     * Builds a fresh animator running from 0 to 1 on every bind. Its listener maps the fraction
     * onto a blend between the gradient of the initial state and the gradient of the new state.
     * For example, from off to on at fraction 0.5, each stop sits halfway between the boost-off
     * and boost-on colors. When both states are the same, both arguments to evaluate are equal, so
     * the background stays constant for the whole run.
     */
    private void setBackgroundColor(DashboardViewHolder holder, int position) {
        DashboardItem dashboardItem = dashboardList.get(position);
        if (dashboardItem != null) {
            DashboardItem.State stateInit = dashboardItem.getStateInit();
            DashboardItem.State stateNew = dashboardItem.getStateNew();
            ValueAnimator colorAnimation = ValueAnimator.ofFloat(0, 1);
            colorAnimation.setDuration(transitions ? 500 : 0);
            colorAnimation.addUpdateListener(animator -> {
                float fraction = animator.getAnimatedFraction();
                int newColorStart;
                int newColorEnd;
                // Target on: the blend starts from the off or always-on colors, and any other
                // initial state blends on into on, which is constant.
                if (stateNew == DashboardItem.State.on) {
                    if (stateInit == DashboardItem.State.off) {
                        newColorEnd = (int)evaluator.evaluate(fraction, boostOffColorEnd, boostOnColorEnd);
                        newColorStart = (int)evaluator.evaluate(fraction, boostOffColorStart, boostOnColorStart);
                    } else if (stateInit == DashboardItem.State.alwaysOn) {
                        newColorEnd = (int)evaluator.evaluate(fraction, alwaysOnColorEnd, boostOnColorEnd);
                        newColorStart = (int)evaluator.evaluate(fraction, alwaysOnColorStart, boostOnColorStart);
                    } else {
                        newColorEnd = (int)evaluator.evaluate(fraction, boostOnColorEnd, boostOnColorEnd);
                        newColorStart = (int)evaluator.evaluate(fraction, boostOnColorStart, boostOnColorStart);
                    }
                } else if (stateNew == DashboardItem.State.alwaysOn) {
                    if (stateInit == DashboardItem.State.off) {
                        newColorEnd = (int)evaluator.evaluate(fraction, boostOffColorEnd, alwaysOnColorEnd);
                        newColorStart = (int)evaluator.evaluate(fraction, boostOffColorStart, alwaysOnColorStart);
                    } else if (stateInit == DashboardItem.State.on) {
                        newColorEnd = (int)evaluator.evaluate(fraction, boostOnColorEnd, alwaysOnColorEnd);
                        newColorStart = (int)evaluator.evaluate(fraction, boostOnColorStart, alwaysOnColorStart);
                    } else {
                        newColorEnd = (int)evaluator.evaluate(fraction, alwaysOnColorEnd, alwaysOnColorEnd);
                        newColorStart = (int)evaluator.evaluate(fraction, alwaysOnColorStart, alwaysOnColorStart);
                    }
                } else {
                    if (stateInit == DashboardItem.State.on) {
                        newColorEnd = (int)evaluator.evaluate(fraction, boostOnColorEnd, boostOffColorEnd);
                        newColorStart = (int)evaluator.evaluate(fraction, boostOnColorStart, boostOffColorStart);
                    } else if (stateInit == DashboardItem.State.alwaysOn) {
                        newColorEnd = (int)evaluator.evaluate(fraction, alwaysOnColorEnd, boostOffColorEnd);
                        newColorStart = (int)evaluator.evaluate(fraction, alwaysOnColorStart, boostOffColorStart);
                    } else {
                        newColorEnd = (int)evaluator.evaluate(fraction, boostOffColorEnd, boostOffColorEnd);
                        newColorStart = (int)evaluator.evaluate(fraction, boostOffColorStart, boostOffColorStart);
                    }
                }
                // The end stop goes first because BOTTOM_TOP paints the first color at the bottom,
                // which puts the end color below the start color.
                int[] colors = {newColorEnd, newColorStart};
                // A new drawable is built and set on every frame; the last frame, at fraction 1,
                // leaves the new state's gradient in place.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
                holder.constraintLayout.setBackground(gradient);
            });
            // With transitions off, the zero duration makes the animator jump to fraction 1, so
            // only the target gradient is shown.
            colorAnimation.start();
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so the list must not change size without
        // notifying the adapter.
        return dashboardList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Immersion and esri items use the tank layout, the three heating zones use the schedule
        // layout, and every other type uses the icon layout.
        DashboardItem dashboardItem = dashboardList.get(position);
        if (dashboardItem.getType() == DashboardItem.Type.immersion || dashboardItem.getType() == DashboardItem.Type.esri) {
            return TYPE_TANK;
        } else  if (dashboardItem.getType() == DashboardItem.Type.heatingZone1 || dashboardItem.getType() == DashboardItem.Type.heatingZone2 || dashboardItem.getType() == DashboardItem.Type.heatingZone3){
            return TYPE_SCHEDULE;
        } else {
            return TYPE_ICON;
        }
    }

    /**
     * Tank card showing heading, sub-heading and info text, plus an optional embedded canvas view,
     * a canvas caption, a battery warning icon and a boiler indicator. cardView, heading,
     * subHeading, info and progressBar come from DashboardViewHolder.
     */
    class DashboardItemTankViewHolder extends DashboardViewHolder {

        private final ConstraintLayout layoutCanvas;
        private final TextView canvasText;
        private final ImageView imgBattery;
        private final ImageView imgBoiler;

        DashboardItemTankViewHolder(View itemView) {
            super(itemView);
            layoutCanvas = itemView.findViewById(R.id.layout_canvas);
            canvasText = itemView.findViewById(R.id.canvas_text);
            imgBattery = itemView.findViewById(R.id.img_battery);
            imgBoiler = itemView.findViewById(R.id.img_boiler);
        }

        /**
         * Fills the card from the item at listPosition and gives the canvas, caption, info,
         * battery and boiler views an explicit visibility on every path; a null item leaves the
         * holder untouched.
         */
        void bind(int listPosition) {
            DashboardItem dashboardItem = dashboardList.get(listPosition);
            if (dashboardItem != null) {
                // Fixed transition names, identical on every card of this kind, which a
                // shared-element transition can match against.
                cardView.setTransitionName("transitionBackground");
                layoutCanvas.setTransitionName("transitionTank");
                if (dashboardItem.getView() != null) {
                    View view = dashboardItem.getView();
                    // A view can only have one parent. Removing it from its current parent first
                    // stops addView from throwing when the view is bound into this layout.
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    layoutCanvas.addView(view);
                    layoutCanvas.setVisibility(View.VISIBLE);
                } else {
                    // The canvas is hidden for an item without a view and shown again for one
                    // that has a view.
                    layoutCanvas.setVisibility(View.GONE);
                }
                // The caption is independent of the canvas view, so an item can have either one,
                // both or neither.
                if (dashboardItem.getCanvasText() != null) {
                    canvasText.setText(dashboardItem.getCanvasText());
                    canvasText.setVisibility(View.VISIBLE);
                } else {
                    canvasText.setVisibility(View.GONE);
                }
                heading.setText(dashboardItem.getHeading());
                subHeading.setText(dashboardItem.getSubHeading());
                // While the item is not loading, the spinner is stopped and hidden, and the real
                // info, battery and boiler states are shown.
                if (!dashboardItem.isLoading()) {
                    progressBar.clearAnimation();
                    progressBar.setVisibility(View.INVISIBLE);
                    String value = dashboardItem.getInfo();
                    // A null info clears any text left from an earlier item.
                    if (value != null) {
                        info.setText(value);
                        // Four or more characters get 18 sp and shorter values get 26 sp; for
                        // example "21.5" (4 characters) gets 18 and "21" (2 characters) gets 26.
                        info.setTextSize(value.length() >= 4 ? 18 : 26);
                    } else {
                        info.setText("");
                    }
                    info.setVisibility(View.VISIBLE);
                    // Only the low and empty levels show an icon, each with its own drawable, and
                    // any other level hides it.
                    if (dashboardItem.getBatteryLevel() == BatteryLevel.low) {
                        imgBattery.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_battery_low_dashboard));
                        imgBattery.setVisibility(View.VISIBLE);
                    } else if (dashboardItem.getBatteryLevel() == BatteryLevel.empty) {
                        imgBattery.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_battery_empty_dashboard));
                        imgBattery.setVisibility(View.VISIBLE);
                    } else {
                        imgBattery.setVisibility(View.GONE);
                    }
                    if (dashboardItem.isBoilerOn()) {
                        imgBoiler.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the boiler icon's space in the layout, so nearby views
                        // do not shift when it toggles.
                        imgBoiler.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // The spin starts only when no animation is attached, so rebinding an item
                    // that is still loading does not restart the rotation from zero.
                    if (progressBar.getAnimation() == null) {
                        progressBar.startAnimation(rotateAnimation);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // Info, battery and boiler are cleared while loading, so no values from an
                    // earlier bind show beside the spinner.
                    info.setText("");
                    info.setVisibility(View.INVISIBLE);
                    imgBattery.setVisibility(View.GONE);
                    imgBoiler.setVisibility(View.INVISIBLE);
                }
                Intent intent = dashboardItem.getIntent();
                if (intent != null) {
                    // Listeners are cleared for an item without an intent, so a recycled holder
                    // keeps none from an earlier item.
                    cardView.setOnClickListener(view -> {
                        // A tap logs the item type and starts the item's intent from the adapter's
                        // context.
                        Utils.log(context, Log.DEBUG, TAG, "1104/" + dashboardItem.getType());
                        context.startActivity(intent);
                    });
                    cardView.setOnLongClickListener(v -> {
                        // A long press logs the item type and passes it to openPeek on the hosting
                        // activity, which is cast to MainActivity. Returning true consumes the
                        // event, so no tap follows.
                        Utils.log(context, Log.DEBUG, TAG, "1105/" + dashboardItem.getType());
                        ((MainActivity) context).openPeek(dashboardItem.getType());
                        return true;
                    });
                } else {
                    cardView.setOnClickListener(null);
                    cardView.setOnLongClickListener(null);
                }
                // The URL listener is set after the intent listener and replaces its tap handler,
                // while the long press stays. An item with both opens the link on tap and the peek
                // on long press.
                String link = dashboardItem.getUrl();
                if (link != null) {
                    cardView.setOnClickListener(v -> Utils.openIntent(context, link,null));
                }
            }
        }
    }

    /**
     * Schedule card that reads the same view ids and binds in exactly the same way as the tank
     * card; only the layout it is inflated from differs.
     */
    class DashboardItemScheduleViewHolder extends DashboardViewHolder {

        private final ConstraintLayout layoutCanvas;
        private final TextView canvasText;
        private final ImageView imgBattery;
        private final ImageView imgBoiler;

        DashboardItemScheduleViewHolder(View itemView) {
            super(itemView);
            layoutCanvas = itemView.findViewById(R.id.layout_canvas);
            canvasText = itemView.findViewById(R.id.canvas_text);
            imgBattery = itemView.findViewById(R.id.img_battery);
            imgBoiler = itemView.findViewById(R.id.img_boiler);
        }

        /**
         * Same steps as the tank bind: canvas and caption, headings, then either the loading state
         * or the values, and finally the intent and URL listeners.
         */
        void bind(int listPosition) {
            DashboardItem dashboardItem = dashboardList.get(listPosition);
            if (dashboardItem != null) {
                cardView.setTransitionName("transitionBackground");
                layoutCanvas.setTransitionName("transitionTank");
                if (dashboardItem.getView() != null) {
                    View view = dashboardItem.getView();
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    layoutCanvas.addView(view);
                    layoutCanvas.setVisibility(View.VISIBLE);
                } else {
                    layoutCanvas.setVisibility(View.GONE);
                }
                if (dashboardItem.getCanvasText() != null) {
                    canvasText.setText(dashboardItem.getCanvasText());
                    canvasText.setVisibility(View.VISIBLE);
                } else {
                    canvasText.setVisibility(View.GONE);
                }
                heading.setText(dashboardItem.getHeading());
                subHeading.setText(dashboardItem.getSubHeading());
                if (!dashboardItem.isLoading()) {
                    progressBar.clearAnimation();
                    progressBar.setVisibility(View.INVISIBLE);
                    String value = dashboardItem.getInfo();
                    if (value != null) {
                        info.setText(value);
                        info.setTextSize(value.length() >= 4 ? 18 : 26);
                    } else {
                        info.setText("");
                    }
                    info.setVisibility(View.VISIBLE);
                    if (dashboardItem.getBatteryLevel() == BatteryLevel.low) {
                        imgBattery.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_battery_low_dashboard));
                        imgBattery.setVisibility(View.VISIBLE);
                    } else if (dashboardItem.getBatteryLevel() == BatteryLevel.empty) {
                        imgBattery.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_battery_empty_dashboard));
                        imgBattery.setVisibility(View.VISIBLE);
                    } else {
                        imgBattery.setVisibility(View.GONE);
                    }
                    if (dashboardItem.isBoilerOn()) {
                        imgBoiler.setVisibility(View.VISIBLE);
                    } else {
                        imgBoiler.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (progressBar.getAnimation() == null) {
                        progressBar.startAnimation(rotateAnimation);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    info.setText("");
                    info.setVisibility(View.INVISIBLE);
                    imgBattery.setVisibility(View.GONE);
                    imgBoiler.setVisibility(View.INVISIBLE);
                }
                Intent intent = dashboardItem.getIntent();
                if (intent != null) {
                    cardView.setOnClickListener(view -> {
                        Utils.log(context, Log.DEBUG, TAG, "1104/" + dashboardItem.getType());
                        context.startActivity(intent);
                    });
                    cardView.setOnLongClickListener(v -> {
                        Utils.log(context, Log.DEBUG, TAG, "1105/" + dashboardItem.getType());
                        ((MainActivity) context).openPeek(dashboardItem.getType());
                        return true;
                    });
                } else {
                    cardView.setOnClickListener(null);
                    cardView.setOnLongClickListener(null);
                }
                String link = dashboardItem.getUrl();
                if (link != null) {
                    cardView.setOnClickListener(v -> Utils.openIntent(context, link,null));
                }
            }
        }
    }

    /**
     * Card for every remaining type, showing only an icon drawable with heading and sub-heading
     * and no loading, battery or boiler state.
     */
    class DashboardItemIconViewHolder extends DashboardViewHolder {

        private final ImageView icon;

        DashboardItemIconViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
        }

        /**
         * A missing drawable hides the icon with GONE. The tap handler launches the intent and is
         * replaced by the URL opener when a URL is present.
         */
        void bind(int listPosition) {
            DashboardItem dashboardItem = dashboardList.get(listPosition);
            if (dashboardItem != null) {
                cardView.setTransitionName("transitionBackground");
                if (dashboardItem.getIcon() != null) {
                    icon.setImageDrawable(dashboardItem.getIcon());
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
                heading.setText(dashboardItem.getHeading());
                subHeading.setText(dashboardItem.getSubHeading());
                Intent intent = dashboardItem.getIntent();
                if (intent != null) {
                    cardView.setOnClickListener(view -> {
                        Utils.log(context, Log.DEBUG, TAG, "1104/" + dashboardItem.getType());
                        context.startActivity(intent);
                    });
                }
                String link = dashboardItem.getUrl();
                if (link != null) {
                    cardView.setOnClickListener(v -> Utils.openIntent(context, link,null));
                }
            }
        }
    }
}
