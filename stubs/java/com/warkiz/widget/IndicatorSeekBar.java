// Stand-in for IndicatorSeekBar (com.warkiz.widget), which can't be had here: a platform SeekBar
// (range from android:max) whose thumb colour can be set and whose track is drawn as equal
// sections, one between each two of its three ticks, in colours the caller fills in.
package com.warkiz.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

public class IndicatorSeekBar extends SeekBar {

    private static final int SECTIONS = 2;

    public interface ColorCollector {
        /** Fills one colour per section; returns true to use them. */
        boolean collectSectionTrackColor(int[] colorIntArr);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the progress is passed here; the library's SeekParams also carries fromUser
                // and the thumb position.
                listener.onSeeking(new SeekParams(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    public void thumbColor(int color) {
        setThumbTintList(ColorStateList.valueOf(color));
    }

    public void customSectionTrackColor(ColorCollector collector) {
        // Always two colours in this stub; the library sizes this array by its tick count.
        int[] colors = new int[SECTIONS];
        if (collector.collectSectionTrackColor(colors)) {
            setProgressDrawable(new SectionTrack(colors, 3 * getResources().getDisplayMetrics().density));
        }
    }

    /** A thin track across the bar's width, split into equal sections of the given colours. */
    private static class SectionTrack extends Drawable {
        private final int[] colors;
        private final float thickness;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int alpha = 255;

        SectionTrack(int[] colors, float thickness) {
            this.colors = colors;
            this.thickness = thickness;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            float section = bounds.width() / (float) colors.length;
            for (int i = 0; i < colors.length; i++) {
                paint.setColor(colors[i]);
                paint.setAlpha(Color.alpha(colors[i]) * alpha / 255);
                canvas.drawRect(bounds.left + i * section, bounds.exactCenterY() - thickness / 2,
                        bounds.left + (i + 1) * section, bounds.exactCenterY() + thickness / 2, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
