/*
 * Inflates or binds the item_wheel_picker_custom layout and exposes its ConstraintLayout root and
 * its desc and title text views as fields. inflate passes the new view to bind. bind looks up desc
 * and then title by ID and throws if either is absent, so a returned binding has both fields set.
 */
package sh.tyy.wheelpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.tyy.wheelpicker.R;

public final class ItemWheelPickerCustomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView desc;

  @NonNull
  public final TextView title;

  private ItemWheelPickerCustomBinding(@NonNull ConstraintLayout rootView, @NonNull TextView desc,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.desc = desc;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWheelPickerCustomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWheelPickerCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is attached only in the check below, so attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.item_wheel_picker_custom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWheelPickerCustomBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block sends any failed lookup to one shared error path. id keeps the ID that was
    // being searched, for example title's ID when desc was found but title was not.
    missingId: {
      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemWheelPickerCustomBinding((ConstraintLayout) rootView, desc, title);
    }
    // getResourceName turns that ID into its resource name, so the exception message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
