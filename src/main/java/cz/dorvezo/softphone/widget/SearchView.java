/*
 * Wraps an inflated search bar layout (back icon, text input, clear button, voice button) in a
 * FrameLayout and forwards user actions to two optional callbacks. Every text change switches
 * between the clear and voice buttons and passes the new query to the Listener. The voice button
 * asks the Listener to start recognition, and the back icon hides the keyboard before notifying
 * the BackPressListener. Listeners may be set or replaced at any time and are null-checked before
 * each use, so events arriving with no listener are dropped. startInput can be called from outside
 * to focus the field and raise the keyboard.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;

import lombok.NonNull;

/**
 * An alternative for android.widget.SearchView.
 */
public class SearchView extends FrameLayout {
    /**
     * Child views looked up once in the constructor and used by every handler, so the inflated
     * layout must contain these ids.
     */
    private EditText mEditText;
    private ImageView mClearView;
    private ImageView mVoiceInputView;
    public static final int REQUEST_CODE_SPEECH_RECOGNITION = 100;

    /**
     * Package-private so the anonymous TextWatcher reads the current value on each change; null
     * means query updates and voice requests go nowhere.
     */
    Listener mSearchViewListener;
    private BackPressListener mBackPressListener;

    public void setSearchViewListener(Listener listener) {
        this.mSearchViewListener = listener;
    }

    public void setBackPressListener(BackPressListener listener) {
        this.mBackPressListener = listener;
    }

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without attaching so the root can get wrap-content params before addView; the
        // findViewById calls below then search this view's new subtree.
        View root = LayoutInflater.from(context).inflate(R.layout.contact_searchview, this, false);
        root.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(root);
        // Tapping anywhere on the bar focuses the input and shows the keyboard, not only a tap on
        // the text field itself.
        root.setOnClickListener(v -> startInput());
        mClearView = findViewById(R.id.clear_btn);
        mVoiceInputView = findViewById(R.id.voice_search);
        mEditText = findViewById(R.id.search_input);

        ImageView backImage = findViewById(R.id.back_icon);
        backImage.setOnClickListener(this::onBackPressed);
        // Clearing goes through setText, so the TextWatcher still fires with an empty string: the
        // voice button comes back and the listener receives an empty query.
        mClearView.setOnClickListener(v -> mEditText.setText(""));
        mVoiceInputView.setOnClickListener(this::startVoiceSearch);
        mEditText.addTextChangedListener(new TextWatcher() {
                                             @Override
                                             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                 // none
                                             }

                                             @Override
                                             public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                 String queryText = s.toString();
                                                 // Empty text shows the voice button and anything
                                                 // else shows clear, so typing "a" swaps to clear and
                                                 // deleting that last character swaps back.
                                                 if (queryText.isEmpty()) {
                                                     updateClearIcon(false);
                                                 } else {
                                                     updateClearIcon(true);
                                                 }
                                                 // Fires for every edit, including clear() and
                                                 // setText() calls made by code, not only typing.
                                                 if (mSearchViewListener != null) {
                                                     mSearchViewListener.updateQueryString(queryText);
                                                 }
                                             }

                                             @Override
                                             public void afterTextChanged(Editable s) {
                                                 // none
                                             }
                                         }
        );

        CheatSheet.setup(this, AndroidUtil.getString(android.R.string.search_go));
        CheatSheet.setup(mClearView, mClearView.getContentDescription());
        CheatSheet.setup(mVoiceInputView, mVoiceInputView.getContentDescription());

        // One color tints all three icons, the typed text and the hint.
        int color = AndroidUtil.getColor(R.color.contact_detail_number_color);
        DrawableUtil.setDrawableColor(mClearView.getDrawable(), color);
        DrawableUtil.setDrawableColor(mVoiceInputView.getDrawable(), color);
        DrawableUtil.setDrawableColor(backImage.getDrawable(), color);
        mEditText.setTextColor(color);
        mEditText.setHintTextColor(color);
        mEditText.setSingleLine();
    }

    /**
     * Posted through the input's message queue rather than run at once, so focus and the keyboard
     * request happen on a later pass; a null InputMethodManager just skips showing the keyboard.
     */
    private final Runnable mShowImeRunnable = () -> {
        mEditText.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager) AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditText, 0);
        }
    };

    final void updateClearIcon(boolean showClear) {
        if (showClear) {
            mClearView.setVisibility(View.VISIBLE);
            mVoiceInputView.setVisibility(View.GONE);
        } else {
            mClearView.setVisibility(View.GONE);
            mVoiceInputView.setVisibility(View.VISIBLE);
        }
    }

    private void startVoiceSearch(View view) {
        if (mSearchViewListener != null) {
            mSearchViewListener.startVoiceSearch();
        }
    }

    private void onBackPressed(View view) {
        mEditText.clearFocus();
        // The keyboard is hidden using the input's window token after focus is dropped, and only
        // then is the back listener called.
        InputMethodManager manager = (InputMethodManager) AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        if (mBackPressListener != null) {
            mBackPressListener.onBackPressed();
        }
    }

    public void clear() {
        mEditText.setText("");
    }

    public void setText(@NonNull String text) {
        // Null is rejected with a NullPointerException naming the argument; any accepted text,
        // even empty, triggers the TextWatcher and so the listener.
        if (text == null) throw new NullPointerException("text");
        mEditText.setText(text);
    }

    public void startInput() {
        mEditText.post(mShowImeRunnable);
    }

    public interface BackPressListener {
        void onBackPressed();
    }

    /**
     * Receives each query string as it changes and a request to start voice input; the view itself
     * does not launch recognition.
     */
    public interface Listener {
        void updateQueryString(String queryText);

        void startVoiceSearch();

    }
}
