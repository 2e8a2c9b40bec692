// Stand-in for IndicatorSeekBar's OnSeekChangeListener (com.warkiz.widget): hears the progress
// change (by touch or by code) and the start and end of a touch.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
