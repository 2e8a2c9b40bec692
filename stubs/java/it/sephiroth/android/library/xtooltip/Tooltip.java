// Stand-in for the tooltip library's Tooltip (it.sephiroth.android.library.xtooltip), which can't be
// had here: a popup window with a text, styled by a TextView style, shown centred below its anchor
// view (plus the anchor offsets) and closed by its ClosePolicy or dismiss(). It does not follow
// the anchor once shown and draws no overlay.
package it.sephiroth.android.library.xtooltip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.function.Function;

public class Tooltip {

    public enum Gravity { BOTTOM }

    private final Context context;
    private final View anchor;
    private final int xOffset;
    private final int yOffset;
    private final CharSequence text;
    private final int styleId;
    private final ClosePolicy closePolicy;
    private PopupWindow popup;
    private Function<Tooltip, ?> onHidden;

    private Tooltip(Builder builder) {
        context = builder.context;
        anchor = builder.anchor;
        xOffset = builder.xOffset;
        yOffset = builder.yOffset;
        text = builder.text;
        styleId = builder.styleId;
        closePolicy = builder.closePolicy;
    }

    /** Called with this tooltip whenever it closes. */
    public void doOnHidden(Function<Tooltip, ?> action) {
        onHidden = action;
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    /** Shows the tooltip below the anchor (parent when the builder had none), kept on screen. */
    public void show(View parent, Gravity gravity, boolean fitToScreen) {
        // gravity is not read here, so the tooltip always goes below; the library places it on the
        // side the gravity names.
        View target = anchor != null ? anchor : parent;
        TextView view = new TextView(context, null, 0, styleId);
        view.setText(text);
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setClippingEnabled(fitToScreen);
        popup.setOutsideTouchable(closePolicy.outside);
        if (closePolicy.inside) {
            view.setOnClickListener(v -> dismiss());
        }
        popup.setOnDismissListener(() -> {
            if (onHidden != null) {
                onHidden.apply(this);
            }
        });
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        target.getLocationInWindow(location);
        popup.showAtLocation(target, android.view.Gravity.NO_GRAVITY,
                location[0] + (target.getWidth() - view.getMeasuredWidth()) / 2 + xOffset,
                location[1] + target.getHeight() + yOffset);
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int xOffset;
        private int yOffset;
        private CharSequence text;
        private int styleId;
        private ClosePolicy closePolicy = new ClosePolicy.Builder().inside(true).outside(true).build();

        public Builder(Context context) {
            this.context = context;
        }

        /** The view to show below, moved by the offsets in pixels; follow is not supported. */
        public Builder anchor(View view, int xOffset, int yOffset, boolean follow) {
            anchor = view;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** A style of TextView attributes (background, text appearance, padding). */
        public Builder styleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder closePolicy(ClosePolicy closePolicy) {
            this.closePolicy = closePolicy;
            return this;
        }

        /** No overlay is drawn. */
        public Builder overlay(boolean overlay) {
            return this;
        }

        public Tooltip create() {
            return new Tooltip(this);
        }
    }
}
