package cz.dorvezo.forms.activity;

/**
 * Editor of number rewriting rules. Started for a result with the extras
 * "INTENT_EXTRA_REWRITING_TYPE", "INTENT_EXTRA_REWRITING_DATA" (the rules) and "LABEL"; returns the
 * edited rules under "INTENT_EXTRA_REWRITING_DATA".
 */
public class NumberRewritingActivity extends Activity {
}
