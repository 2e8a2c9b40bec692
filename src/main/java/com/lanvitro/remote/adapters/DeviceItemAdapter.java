/*
 * Lists DeviceItem entries as cards, each showing an image, a name and, when the subscription is
 * expired or disabled, a status label. Holders are inflated from one layout, and the context
 * captured while creating them is what binding uses for drawables, strings and clicks. A tap
 * either shows the service error alert on the manage screen or launches the device's intent.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.devices.DevicesManageActivity;
import com.lanvitro.remote.classes.DeviceItem;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;

import java.util.ArrayList;

public class DeviceItemAdapter extends RecyclerView.Adapter<DeviceItemAdapter.DeviceItemViewHolder> {

    // the adapter's data source
    private final ArrayList<DeviceItem> deviceList;
    /**
     * Taken from the parent in onCreateViewHolder, so binding depends on that call having run
     * first.
     */
    private Context context;

    public DeviceItemAdapter(ArrayList<DeviceItem> deviceList) {
        this.deviceList = deviceList;
    }

    @Override
    public @NonNull
    DeviceItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        int layoutId = R.layout.item_device;

        v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        context = parent.getContext();

        return new DeviceItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceItemViewHolder holder, int position) {
        DeviceItem deviceItem = deviceList.get(position);
        // The item stores a drawable resource id, which is resolved through the captured context.
        holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(context, deviceItem.getImageResId()));
        holder.deviceName.setText(deviceItem.getName());
        // Expired and disabled both show the status label with its matching string and send taps
        // to showServiceErrorAlert on the host, which is cast to DevicesManageActivity. Any other
        // status uses the item's intent instead.
        if (deviceItem.getSubscriptionStatus() == HeatingDeviceInfo.SubscriptionStatus.expired || deviceItem.getSubscriptionStatus() == HeatingDeviceInfo.SubscriptionStatus.disabled) {
            holder.subscriptionStatus.setVisibility(View.VISIBLE);
            if (deviceItem.getSubscriptionStatus() == HeatingDeviceInfo.SubscriptionStatus.expired) {
                holder.subscriptionStatus.setText(context.getString(R.string.device_subscription_status_expired));
            } else if (deviceItem.getSubscriptionStatus() == HeatingDeviceInfo.SubscriptionStatus.disabled) {
                holder.subscriptionStatus.setText(context.getString(R.string.device_subscription_status_disabled));
            }
            holder.cardView.setOnClickListener(v -> ((DevicesManageActivity)context).showServiceErrorAlert());
        } else {
            Intent intent = deviceItem.getIntent();
            // With a null intent, this bind sets no tap listener.
            if (intent != null) {
                holder.cardView.setOnClickListener(view -> context.startActivity(intent));
            }
        }
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    /**
     * Static because it only holds view references, looked up once by id when the holder is
     * created.
     */
    static class DeviceItemViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView deviceImage;
        private final TextView deviceName;
        private final TextView subscriptionStatus;

        DeviceItemViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.device_card);
            deviceImage = itemView.findViewById(R.id.device_image);
            deviceName = itemView.findViewById(R.id.device_name);
            subscriptionStatus = itemView.findViewById(R.id.subscription_status);
        }
    }
}
