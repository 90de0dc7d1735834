package cz.dorvezo.actionbutton;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

/**
 * The provisioned action buttons shown during a call, in display order.
 */
public class ActionButtonStorage {

  /**
   * @return number of buttons
   */
  public int getItemCount() {
    // Read from the library's storage on every call; nothing is cached here.
    return Instance.Storage.ActionButton.getItems().size();
  }

  /**
   * @return the button at the index
   */
  @NonNull
  public ActionButtonItem getItem(@IntRange(from = 0) int index) {
    // Each call builds a new ActionButtonItem from the stored one. The index must be below
    // getItemCount(), or List.get throws IndexOutOfBoundsException.
    return Instance.Storage.ActionButton.getItems().get(index).copyTo(new ActionButtonItem((MergeableNodeAttributes) null));
  }
}
