package cz.dorvezo.actionbutton;

/**
 * One rule that must hold for an action button to be shown; see ActionButtonItem.canShowActionItem.
 */
public class Condition {

  public enum Type {
    /** value is "wifi", "cellular", "any" or anything else for no network. */
    NetworkType,
    /** value is a comma-separated list of Call.State names. */
    CallState
  }

  /**
   * The value's format depends on the type; see the Type constants.
   */
  public final Type type;
  public final String value;

  public Condition(Type type, String value) {
    this.type = type;
    this.value = value;
  }
}
