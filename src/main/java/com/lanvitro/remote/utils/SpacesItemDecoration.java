package com.lanvitro.remote.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts half the spacing on every side of each tile, so neighbouring tiles of the grid are a full
 * spacing apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // With a spacing of 16 px each side gets 8, so tiles end up 16 apart and 8 from the grid's
        // edge.
        outRect.set(space / 2, space / 2, space / 2, space / 2);
    }
}
