// Stand-in for the wheel picker library's sh.tyy.wheelpicker.WheelPickerView, which can't be had
// here: the wheel of BaseWheelPickerView filled from a list of items, each a title with an optional
// description in the item's colour, shown with the library's item layouts (a title-only row, or
// title and description).
package sh.tyy.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sh.tyy.wheelpicker.core.BaseWheelPickerView;
import sh.tyy.wheelpicker.databinding.ItemWheelPickerBinding;
import sh.tyy.wheelpicker.databinding.ItemWheelPickerCustomBinding;

public class WheelPickerView extends BaseWheelPickerView {

    public static class Item {
        private final String id;
        private final String title;
        private final String description;
        private final int color;

        public Item(String id, String title, @Nullable String description, int color) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.color = color;
        }

        public String getTitle() {
            return title;
        }

        @NonNull
        @Override
        public String toString() {
            return "Item(id=" + id + ", title=" + title + ", description=" + description + ", color=" + color + ")";
        }
    }

    public static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Item> values = new ArrayList<>();

        public List<Item> getValues() {
            return values;
        }

        public void setValues(List<Item> values) {
            this.values = values;
            notifyDataSetChanged();
        }

        public int getValueCount() {
            return values.size();
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        /** 0: title only; 1: title and description. */
        @Override
        public int getItemViewType(int position) {
            return values.get(position).description == null ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new RecyclerView.ViewHolder(viewType == 0
                    ? ItemWheelPickerBinding.inflate(inflater, parent, false).getRoot()
                    : ItemWheelPickerCustomBinding.inflate(inflater, parent, false).getRoot()) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Item item = values.get(position);
            if (item.description == null) {
                ItemWheelPickerBinding binding = ItemWheelPickerBinding.bind(holder.itemView);
                binding.getRoot().setText(item.title);
                binding.getRoot().setTextColor(item.color);
            } else {
                ItemWheelPickerCustomBinding binding = ItemWheelPickerCustomBinding.bind(holder.itemView);
                binding.title.setText(item.title);
                binding.title.setTextColor(item.color);
                binding.desc.setText(item.description);
                binding.desc.setTextColor(item.color);
            }
        }
    }

    private final Adapter adapter = new Adapter();

    public WheelPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    public Adapter getAdapter() {
        return adapter;
    }
}
