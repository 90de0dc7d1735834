package cz.dorvezo.actionbutton;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The provisioned action buttons shown during a call, in display order.
 */
public class ActionButtonStorage {

  private final List<ActionButtonItem> mItems = new ArrayList<>();

  /**
   * @return number of buttons
   */
  public int getItemCount() {
    return mItems.size();
  }

  /**
   * @return the button at the index
   */
  @NonNull
  public ActionButtonItem getItem(@IntRange(from = 0) int index) {
    return mItems.get(index);
  }
}
