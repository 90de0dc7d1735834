package cz.dorvezo.actionbutton;

/**
 * What an action button does when pressed, as read from its provisioned definition.
 */
public class Action {

  public enum Type {
    /** Sends value as DTMF digits into the running call. */
    Dtmf,
    /** Answers, rejects or hangs up the call; value is one of ActionButtonItem.ACTION_VALUE_*. */
    Call,
    /** Calls the button's web service at its URI. */
    WebService
  }

  /**
   * Which field of the Type documentation applies to value depends on this type.
   */
  public final Type type;
  public final String value;

  /**
   * The value's meaning depends on the type; see the Type constants.
   */
  public Action(Type type, String value) {
    this.type = type;
    this.value = value;
  }
}
