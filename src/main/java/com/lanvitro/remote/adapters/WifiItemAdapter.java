/*
 * Lists Wi-Fi networks, showing each one's SSID, an optional status line, a signal icon picked
 * from four strength bands, and a lock icon when the network is secure. Taps are reported through
 * an OnItemClickListener that the owner registers with setOnItemClickListener. The adapter passes
 * back only the row position, so the owner looks the network up in the same list it gave the
 * constructor.
 */
package com.lanvitro.remote.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.immersion.ImmersionWifiItem;

import java.util.ArrayList;

public class WifiItemAdapter extends RecyclerView.Adapter<WifiItemAdapter.WifiItemViewHolder> {

    private final ArrayList<ImmersionWifiItem> wifiList;
    private Context context;
    /**
     * Read when a tap happens rather than when a row is created, so it may be set or replaced
     * after rows exist. While it is null, taps are ignored.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public WifiItemAdapter(ArrayList<ImmersionWifiItem> wifiList) {
        this.wifiList = wifiList;
    }

    /**
     * Not static, so each holder can reach the adapter's current onItemClickListener.
     */
    class WifiItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView ssid;
        private final TextView status;
        private final ImageView wifiIcon;
        private final ImageView securedIcon;

        WifiItemViewHolder(@NonNull View itemView) {
            super(itemView);

            ssid = itemView.findViewById(R.id.ssid);
            status = itemView.findViewById(R.id.status);
            wifiIcon = itemView.findViewById(R.id.wifi_icon);
            securedIcon = itemView.findViewById(R.id.secured_icon);

            itemView.setOnClickListener(v -> {

                // Taken at tap time, so the reported position matches the adapter's current
                // contents. NO_POSITION, returned while a row is being removed or is not yet laid
                // out, is skipped.
                int position = getAbsoluteAdapterPosition();

                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(position);
                }
            });

        }

    }

    @NonNull
    @Override
    public WifiItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_immersion_wifi, parent, false);

        context = parent.getContext();

        return new WifiItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WifiItemViewHolder holder, int position) {

        ImmersionWifiItem item = wifiList.get(position);

        holder.ssid.setText(item.getSsid());

        // Status is made visible when this item has one and hidden otherwise, so a recycled row
        // does not keep an older status.
        if (item.getStatus() != null) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText(item.getStatus());
        } else {
            holder.status.setVisibility(View.GONE);
        }

        // Bands are tested from strongest down. Above -50 gives the 100 icon, -60 through -50
        // gives 75, -70 up to just under -60 gives 50, and anything lower gives 25. For example,
        // -65 fails the first two tests and passes the third, giving ic_wifi_strength_50.
        if (item.getSignalLevel() > -50) {
            holder.wifiIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wifi_strength_100));
        } else if (item.getSignalLevel() >= -60) {
            holder.wifiIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wifi_strength_75));
        } else if (item.getSignalLevel() >= -70) {
            holder.wifiIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wifi_strength_50));
        } else {
            holder.wifiIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wifi_strength_25));
        }

        // Visibility is set in both branches, so a recycled row drops a lock left over from a
        // secure network.
        if (!item.isSecure()) {
            holder.securedIcon.setVisibility(View.GONE);
        } else {
            holder.securedIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return wifiList.size();
    }
}
