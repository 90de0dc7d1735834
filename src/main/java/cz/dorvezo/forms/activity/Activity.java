package cz.dorvezo.forms.activity;

/**
 * Base of the form screens (settings-like editors and the wizard); they share the injection and
 * activity tracking of {@link cz.dorvezo.app.Activity}.
 */
public class Activity extends cz.dorvezo.app.Activity {
}
