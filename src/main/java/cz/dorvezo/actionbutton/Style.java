package cz.dorvezo.actionbutton;

/**
 * Button state whose colours an action button item provides.
 */
public enum Style {
  /**
   * Normal is the resting state; Pressed applies while the button is held.
   */
  Normal,
  Pressed
}
