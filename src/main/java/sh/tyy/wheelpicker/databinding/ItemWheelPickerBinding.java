/*
 * Wraps the single TextView that forms the whole item_wheel_picker layout, giving callers a typed
 * handle without a lookup. Both inflate overloads end in bind, and the one-argument overload
 * inflates with no parent.
 */
package sh.tyy.wheelpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import sh.tyy.wheelpicker.R;

public final class ItemWheelPickerBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemWheelPickerBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWheelPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWheelPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view itself; when attachToParent is true it is added here, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.item_wheel_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWheelPickerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the layout's root view to be a TextView, otherwise it throws
    // ClassCastException.
    return new ItemWheelPickerBinding((TextView) rootView);
  }
}
