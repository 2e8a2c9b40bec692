/*
 * Binds a list of account entries to cards in a RecyclerView, choosing for each entry's status
 * what the status label shows, what tapping the card does and whether the action button manages or
 * removes the account. onCreateViewHolder inflates item_account and keeps the parent's context,
 * which onBindViewHolder then uses for colors, strings, drawables, starting intents and calling
 * back into the hosting AccountsActivity. Each bind fills title and description, runs the branch
 * for the entry's status, then sets padding and description color by whether the entry is active.
 * Holders are reused across positions, so branches set visibility and listeners directly instead
 * of relying on layout defaults.
 */
package com.lanvitro.remote.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.users.AccountsActivity;
import com.lanvitro.remote.classes.users.AccountItem;
import com.lanvitro.remote.utils.Utils;

import java.util.ArrayList;

public class AccountItemAdapter extends RecyclerView.Adapter<AccountItemAdapter.AccountItemViewHolder> {

    private static final String TAG = "AccountItemAdapter";

    /**
     * Held by reference from the constructor, not copied, so the caller's later changes to this
     * list show up here only after the adapter is notified.
     */
    private final ArrayList<AccountItem> accountList;
    /**
     * Set in onCreateViewHolder, which RecyclerView always calls before binding a new holder.
     * Binding therefore never sees it null. The inactive, expired and migration branches cast it
     * to AccountsActivity when clicked, so the RecyclerView must be hosted in that activity.
     */
    private Context context;

    public AccountItemAdapter(ArrayList<AccountItem> accountList) {
        this.accountList = accountList;
    }

    @NonNull
    @Override
    public AccountItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed to inflate but not attached, which lets the item layout's own
        // layout params apply while RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account, parent, false);
        context = parent.getContext();
        return new AccountItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountItemViewHolder holder, int position) {
        // The position must be below getItemCount. RecyclerView keeps to this as long as the list
        // is not changed without a notify call.
        AccountItem accountItem = accountList.get(position);

        holder.accountTitle.setText(accountItem.getTitle());
        holder.accountDesc.setText(accountItem.getDesc());

        // show account status
        if (accountItem.getStatus() == AccountItem.Status.active) {
            // isActive, show account status
            holder.accountStatus.setVisibility(View.VISIBLE);
            // Only the active and expired branches read the intent. Without one, the card's
            // listener is cleared, and the active branch also hides the action button.
            holder.accountStatus.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
            holder.accountStatus.setText(context.getString(R.string.accounts_status_active));

            // set onClickListener
            Intent intent = accountItem.getIntent();
            // Both the card and the Manage button open the same intent.
            if (intent != null) {
                holder.cardView.setOnClickListener(view -> context.startActivity(intent));

                // set onClick action
                holder.btnActionContainer.setVisibility(View.VISIBLE);
                holder.btnActionContainer.setOnClickListener(view -> {
                    context.startActivity(intent);
                });
                holder.btnActionImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_settings));
                holder.btnActionText.setText(context.getString(R.string.btn_manage));
            } else {
                // Clearing the listener matters because this holder may have been bound to another
                // row earlier, and that row's click action would otherwise stay attached.
                holder.cardView.setOnClickListener(null);
                holder.btnActionContainer.setVisibility(View.GONE);
            }
        } else if (accountItem.getStatus() == AccountItem.Status.inactive) {
            // inactive account, hide account status
            holder.accountStatus.setVisibility(View.GONE);

            // set onClickListener, to switch account
            holder.cardView.setOnClickListener(view -> ((AccountsActivity) context).switchActiveUser(accountItem.getUserId()));

            // set onClick action
            holder.btnActionContainer.setVisibility(View.VISIBLE);
            // Removal is keyed by the user id, the same id that a card tap on an inactive row
            // passes to switchActiveUser.
            holder.btnActionContainer.setOnClickListener(view -> {
                // Writes a debug entry with the user id before the activity removes the account.
                Utils.log(context, Log.DEBUG, TAG, "1124/" + accountItem.getUserId());
                ((AccountsActivity) context).removeUser(accountItem.getUserId());
            });
            holder.btnActionImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_logout));
            holder.btnActionText.setText(context.getString(R.string.btn_logout));
        } else if (accountItem.getStatus() == AccountItem.Status.expired) {
            // account session expired, show account status
            holder.accountStatus.setVisibility(View.VISIBLE);
            holder.accountStatus.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
            holder.accountStatus.setText(context.getString(R.string.accounts_status_session_expired));

            // set onClickListener
            Intent intent = accountItem.getIntent();
            if (intent != null) {
                holder.cardView.setOnClickListener(view -> {
                    context.startActivity(intent);
                });
            } else {
                holder.cardView.setOnClickListener(null);
            }

            // set onClick action
            holder.btnActionContainer.setVisibility(View.VISIBLE);
            holder.btnActionContainer.setOnClickListener(view -> {
                Utils.log(context, Log.DEBUG, TAG, "1124/" + accountItem.getUserId());
                ((AccountsActivity) context).removeUser(accountItem.getUserId());
            });
            holder.btnActionImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_logout));
            holder.btnActionText.setText(context.getString(R.string.btn_logout));
        } else if (accountItem.getStatus() == AccountItem.Status.migration) {
            // account migration, show account status
            holder.accountStatus.setVisibility(View.VISIBLE);
            holder.accountStatus.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
            holder.accountStatus.setText(context.getString(R.string.accounts_status_details_needed));

            // set onClickListener
            Intent intent = accountItem.getIntent();
            if (intent != null) {
                // The three cases set only what the card tap does. Migrated elsewhere shows an
                // alert whose OK listener opens the intent. When the main account is not yet
                // migrated, an alert naming this account's title is shown first. Otherwise the tap
                // opens the intent directly.
                if (accountItem.isMigratedElsewhere()) {
                    // user migrated elsewhere
                    DialogInterface.OnClickListener okClick = (dialog, id) -> {
                        context.startActivity(intent);
                    };

                    // set onClick
                    holder.cardView.setOnClickListener(view -> {
                        // okClick is passed alongside the OK label, so the intent starts only
                        // after the user accepts this alert.
                        Utils.showAlert(context, context.getString(R.string.migration_migrated_elsewhere_title), context.getString(R.string.migration_migrated_elsewhere_desc), context.getString(R.string.btn_ok), okClick, null, null, false);
                    });
                } else if (!accountItem.isMainAccountMigrated()) {
                    // main account not been migrated, show alert
                    DialogInterface.OnClickListener okClick = (dialog, id) -> {
                        context.startActivity(intent);
                    };

                    // set onClick
                    holder.cardView.setOnClickListener(view -> {
                        // The description string is formatted with the account title, so the alert
                        // names the sub-account that is waiting on the main account.
                        Utils.showAlert(context, context.getString(R.string.migration_sub_account_title), context.getString(R.string.migration_sub_account_desc, accountItem.getTitle()), context.getString(R.string.btn_ok), okClick, null, null, false);
                    });
                } else {
                    // main account has been migrated, can migrate other sub account
                    holder.cardView.setOnClickListener(view -> context.startActivity(intent));
                }

                // An intent that carries the "fromMigrationWelcome" extra hides the logout button.
                // Any other intent in this branch keeps it visible.
                if (!intent.hasExtra("fromMigrationWelcome")) {
                    // set onClick action
                    holder.btnActionContainer.setVisibility(View.VISIBLE);
                    holder.btnActionContainer.setOnClickListener(view -> {
                        // Unlike the inactive and expired branches, this one logs the title and
                        // passes the description, not the user id, to removeUser.
                        Utils.log(context, Log.DEBUG, TAG, "1124/" + accountItem.getTitle());
                        ((AccountsActivity) context).removeUser(accountItem.getDesc());
                    });
                    holder.btnActionImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_logout));
                    holder.btnActionText.setText(context.getString(R.string.btn_logout));
                } else {
                    // from migration flow
                    holder.btnActionContainer.setVisibility(View.GONE);
                }
            } else {
                // Only the action button is hidden when there is no intent. The card listener is
                // left as it is.
                holder.btnActionContainer.setVisibility(View.GONE);
            }
        }

        // customize account item appearance, eg: padding
        if (accountItem.getStatus() == AccountItem.Status.active) {
            // setPadding takes pixels, so an active row gets 25 px above the title and 25 px below
            // the status line. The exact spacing depends on screen density.
            holder.accountTitle.setPadding(0, 25, 0, 0);
            holder.accountStatus.setPadding(0, 0, 0, 25);
            holder.accountDesc.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
        } else {
            // Padding and color are reset for every other status because a recycled holder may
            // still carry the active row's padding and green description.
            holder.accountTitle.setPadding(0, 0, 0, 0);
            holder.accountStatus.setPadding(0, 0, 0, 0);
            holder.accountDesc.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the shared list on every call, so an item added by the caller is
        // counted at the next layout pass.
        return accountList.size();
    }

    /**
     * Looks up each child view once per inflated item, so binding a recycled card does not repeat
     * findViewById.
     */
    static class AccountItemViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final TextView accountTitle, accountDesc, accountStatus, btnActionText;
        private final ConstraintLayout btnActionContainer;
        private final ImageView btnActionImage;

        AccountItemViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.account_card);
            accountTitle = itemView.findViewById(R.id.account_title);
            accountDesc = itemView.findViewById(R.id.account_desc);
            accountStatus = itemView.findViewById(R.id.account_status);
            btnActionContainer = itemView.findViewById(R.id.btn_action_container);
            btnActionImage = itemView.findViewById(R.id.btn_action_image);
            btnActionText = itemView.findViewById(R.id.btn_action_text);
        }
    }
}
