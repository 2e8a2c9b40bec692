/*
 * Fills dashboard cards, each showing a heading, sub-heading, icon and background colour taken
 * straight from its item. A card becomes clickable when its item carries an Intent, which starts
 * an activity, or a URL, which is handed to Utils.openIntent. Both actions use the Context
 * captured while rows are created, and a null entry is not bound at all.
 */
package com.lanvitro.remote.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.users.UserEmptyDashboardItem;
import com.lanvitro.remote.utils.Utils;

import java.util.ArrayList;

public class UserEmptyDashboardItemAdapter extends RecyclerView.Adapter<UserEmptyDashboardItemAdapter.UserEmptyDashboardItemViewHolder> {

    private final ArrayList<UserEmptyDashboardItem> emptyDashboardList;
    private Context context;

    public UserEmptyDashboardItemAdapter(ArrayList<UserEmptyDashboardItem> emptyDashboardList) {
        this.emptyDashboardList = emptyDashboardList;
    }

    static class UserEmptyDashboardItemViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ConstraintLayout constraintLayout;
        private final ImageView icon;
        private final TextView heading;
        private final TextView subHeading;

        UserEmptyDashboardItemViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            constraintLayout = itemView.findViewById(R.id.constraint_layout);
            icon = itemView.findViewById(R.id.icon);
            heading = itemView.findViewById(R.id.heading);
            subHeading = itemView.findViewById(R.id.sub_heading);
        }

    }

    @NonNull
    @Override
    public UserEmptyDashboardItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dashboard_icon, parent, false);

        // Kept for the click handlers set in onBindViewHolder. RecyclerView creates a holder
        // before binding it, so this field is set before any click handler can use it.
        context = parent.getContext();

        return new UserEmptyDashboardItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserEmptyDashboardItemViewHolder holder, int position) {

        UserEmptyDashboardItem item = emptyDashboardList.get(position);

        if (item != null) {

            holder.heading.setText(item.getHeading());
            holder.subHeading.setText(item.getSubHeading());

            // The item supplies a ready Drawable and a colour int, so no resource lookup happens
            // during binding.
            holder.icon.setImageDrawable(item.getIcon());

            holder.constraintLayout.setBackgroundColor(item.getBackgroundColor());

            Intent intent = item.getIntent();

            // When an item has both an Intent and a URL, the URL listener set below replaces this
            // one, so a tap opens the URL.
            if (intent != null) {
                holder.cardView.setOnClickListener(v -> context.startActivity(intent));
            }

            String url = item.getUrl();

            if (url != null) {
                holder.cardView.setOnClickListener(v -> Utils.openIntent(context, url, null));
            }
        }

    }

    @Override
    public int getItemCount() {
        return emptyDashboardList.size();
    }
}
