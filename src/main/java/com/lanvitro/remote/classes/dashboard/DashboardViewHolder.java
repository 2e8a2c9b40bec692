/*
 * Caches the views of one dashboard card for a RecyclerView, so binding code can set text and
 * images without searching the layout on every bind. All six lookups run once in the constructor.
 * Any id absent from the inflated layout leaves its field null.
 */
package com.lanvitro.remote.classes.dashboard;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.R;

public class DashboardViewHolder extends RecyclerView.ViewHolder {

    public final CardView cardView;
    public final ConstraintLayout constraintLayout;
    public final TextView heading;
    public final TextView subHeading;
    public final TextView info;
    public final ImageView progressBar;

    /**
     * The view passed in must be the inflated card layout; super keeps it as itemView for the
     * RecyclerView.
     */
    public DashboardViewHolder(View view) {
        super(view);
        cardView = view.findViewById(R.id.card_view);
        constraintLayout = view.findViewById(R.id.constraint_layout);
        heading = view.findViewById(R.id.heading);
        subHeading = view.findViewById(R.id.sub_heading);
        info = view.findViewById(R.id.info);
        progressBar = view.findViewById(R.id.progress_bar);
    }
}
