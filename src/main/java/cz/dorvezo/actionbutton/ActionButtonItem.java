/*
 * Wraps a natively backed action-button definition: native getters supply its conditions, colours,
 * action and downloaded image, and the Java code turns these into a yes/no visibility answer for a
 * call state and into a drawable file. The public constructor initialises the object through the
 * native construct call.
 */
package cz.dorvezo.actionbutton;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.libsoftphone.network.Network;

import java.io.File;

public class ActionButtonItem extends MergeableXml {

  public static final String ACTION_VALUE_ANSWER = "answer";
  public static final String ACTION_VALUE_REJECT = "reject";
  public static final String ACTION_VALUE_HANGUP = "hangup";

  public ActionButtonItem(@Nullable MergeableNodeAttributes attrs) {
    construct(attrs);
  }

  /**
   * Skips the native construct call that the public constructor makes.
   */
  protected ActionButtonItem(Void v) {}

  /**
   * Returns true only when every condition passes, and true when there are none. Each result is
   * ANDed in without stopping early, so every condition is evaluated.
   */
  public boolean canShowActionItem(Call.State callState) {
    Condition[] conditions = getConditions();
    boolean allConditionsPassed = true;

    for (Condition condition : conditions) {
      switch (condition.type) {
        case NetworkType:
          Network currentNetwork = Instance.Network.get();
          // Values are compared with the enum names case-insensitively, so "wifi" and "WIFI" both
          // require Wi-Fi. "any" accepts Wi-Fi or cellular, and any other value requires no
          // network.
          if (Network.Wifi.name().equalsIgnoreCase(condition.value)) {
            allConditionsPassed &= currentNetwork == Network.Wifi;
          }
          else if (Network.Cellular.name().equalsIgnoreCase(condition.value)) {
            allConditionsPassed &= currentNetwork == Network.Cellular;
          }
          else if ("any".equalsIgnoreCase(condition.value)) {
            allConditionsPassed &= currentNetwork == Network.Wifi || currentNetwork == Network.Cellular;
          }
          else {
            allConditionsPassed &= currentNetwork == Network.None;
          }
          break;
        case CallState:
          // The comma-separated list is matched exactly against callState.name(): "A,B" passes for
          // A or B, but not for "a", nor for " B" with a leading space.
          String[] states = condition.value.split(",");
          boolean oneOfStatesPassed = states.length == 0;
          for (String state : states) {
            if (callState.name().equals(state)) {
              oneOfStatesPassed = true;
              break;
            }
          }
          allConditionsPassed &= oneOfStatesPassed;
        default:
          break;
      }
    }

    return allConditionsPassed;
  }

  @Nullable
  public File getDrawableFile() {
    // With no downloaded portrait id there is no image, so null is returned instead of a resolved
    // path.
    if (TextUtils.isEmpty(getDownloadedPortrait())) {
      return null;
    } else {
      return GuiContext.instance().pathFromId(getDownloadedPortrait(), getDownloadedPortraitExt());
    }
  }

  WebServiceResponseCallback callback = new WebServiceResponseCallback() {
    @Override
    public void onHttpResponse(@NonNull String responseText) {
    }
  };

  /**
   * Passes the callback field, whose handler ignores the response text.
   */
  public boolean startWebService() {
    return startWebService(callback);
  }

  public native boolean startWebService(WebServiceResponseCallback callback);

  @Override public native ActionButtonItem clone();

  private native void construct(@Nullable MergeableNodeAttributes attrs);

  public native String getTextColor(Style style);

  public native String getDisplayName();

  @Override public native String getId();

  public native String getBackgroundColor(Style style);

  public native String getDownloadedPortraitExt();

  public native String getDownloadedPortrait();

  public native Action getAction();

  public native Condition[] getConditions();

  public native String getUri();
}
