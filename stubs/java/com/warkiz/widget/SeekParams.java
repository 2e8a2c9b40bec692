// Stand-in for IndicatorSeekBar's SeekParams (com.warkiz.widget), which can't be had here: the
// state a seek bar reports while it moves.
package com.warkiz.widget;

public class SeekParams {

    public final int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
