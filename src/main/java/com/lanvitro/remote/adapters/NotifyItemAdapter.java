/*
 * Shows notification rows in a RecyclerView, each with a title and either an emoji or an icon, and
 * turns a tap on a row into an action chosen by the item's type. The Context saved while rows are
 * created is the one that binding and click code later use for drawables, alerts and logging. A
 * networkError row asks ServiceUpdate for an update. A serviceError row asks MainActivity for its
 * alert. Any other row with a message opens an alert built from the item's own texts and
 * listeners.
 */
package com.lanvitro.remote.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.classes.NotifyItem;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.Utils;

import java.util.ArrayList;

public class NotifyItemAdapter extends RecyclerView.Adapter<NotifyItemAdapter.NotifyItemViewHolder> {

    private static final String TAG = NotifyItemAdapter.class.getSimpleName();

    /**
     * The caller's own list is kept, so row count and binding always read its current contents.
     */
    private final ArrayList<NotifyItem> notifyList;
    private Context context;

    public NotifyItemAdapter(ArrayList<NotifyItem> notifyList) {
        this.notifyList = notifyList;
    }

    static class NotifyItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView icon;
        private final TextView emoji;
        private final ConstraintLayout button;

        NotifyItemViewHolder(@NonNull View itemView) {
            super(itemView);

            button = itemView.findViewById(R.id.btn_notify);
            title = itemView.findViewById(R.id.btn_notify_text);
            icon = itemView.findViewById(R.id.btn_notify_icon);
            emoji = itemView.findViewById(R.id.btn_notify_emoji);
        }

    }

    @NonNull
    @Override
    public NotifyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notify, parent, false);

        // Saved here because onBindViewHolder and its click handler need a Context, and
        // RecyclerView always creates a holder before it binds one.
        context = parent.getContext();

        return new NotifyItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotifyItemViewHolder holder, int position) {

        NotifyItem item = notifyList.get(position);

        if (item != null) {

            holder.title.setText(item.getTitle());

            // Both views get an explicit visibility on every bind, so a recycled row never shows
            // an emoji and an icon at the same time.
            if (item.getEmoji() != null) {
                holder.icon.setVisibility(View.GONE);
                holder.emoji.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.emoji.setVisibility(View.GONE);
            }

            if (item.getEmoji() != null) {
                holder.emoji.setText(item.getEmoji());
            } else {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, item.getIconResId()));
            }

            // The listener is replaced on every bind, so its lambda always refers to the item now
            // shown in this row.
            holder.button.setOnClickListener(v -> {

                // The type is checked before the message. A serviceError tap casts the Context to
                // MainActivity, so this adapter must live inside that activity. Rows of neither
                // type open an alert only when they have a non-null message; other taps do
                // nothing.
                if (item.getType() == NotifyItem.Type.networkError) {
                    ServiceUpdate.getServiceUpdate(context, null);
                    Utils.log(context, Log.DEBUG, TAG, "1114");
                } else if (item.getType() == NotifyItem.Type.serviceError) {
                    ((MainActivity)context).showServiceErrorAlert(item.getServiceErrorIndex());
                } else if (item.getMessage() != null) {
                    Utils.showAlert(context, item.getTitle(), item.getMessage(), item.getPositiveButtonText(), item.getPositiveButtonListener(), item.getNegativeButtonText(), item.getNegativeButtonListener(), false);

                    // The title must be non-null here. It selects which of two fixed log codes is
                    // written, and any other title logs nothing.
                    if (item.getTitle().equals("No Network")) {
                        Utils.log(context, Log.DEBUG, TAG, "1113");
                    } else if (item.getTitle().contains("Holiday")) {
                        Utils.log(context, Log.DEBUG, TAG, "1112");
                    }
                }

            });
        }

    }

    @Override
    public int getItemCount() {
        return notifyList.size();
    }
}
