package cz.dorvezo.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.widget.WebView;

/**
 * Adds previous/next page buttons and a page counter to a layout showing a PDF in a WebView. The
 * controls appear once the PDF viewer reports its pages.
 */
public class PdfControlHandler {
    private LinearLayout mControls;
    private ImageButton mPrevious;
    private ImageButton mNext;
    private TextView mPageCounter;

    /**
     * @param root    layout holding the web view; the controls are added to it when it is a
     *                ViewGroup
     * @param webView the web view showing the PDF
     */
    public void initializePdfViewControls(@NonNull View root, @NonNull WebView webView) {
        // A root that is not a ViewGroup gets no controls and no page listener.
        if (!(root instanceof ViewGroup)) {
            return;
        }
        Context context = root.getContext();
        mPrevious = new ImageButton(context);
        mPrevious.setImageResource(android.R.drawable.ic_media_previous);
        mPrevious.setOnClickListener(v -> webView.moveBack());
        mNext = new ImageButton(context);
        mNext.setImageResource(android.R.drawable.ic_media_next);
        mNext.setOnClickListener(v -> webView.moveNext());
        mPageCounter = new TextView(context);
        mPageCounter.setPadding(Units.dp(16), 0, Units.dp(16), 0);

        mControls = new LinearLayout(context);
        mControls.setGravity(Gravity.CENTER_VERTICAL);
        mControls.addView(mPrevious);
        mControls.addView(mPageCounter);
        mControls.addView(mNext);
        // Stays hidden until the viewer reports at least one page.
        mControls.setVisibility(View.GONE);
        // A FrameLayout gets the controls as an overlay centred at the bottom; other layouts
        // append them after their last child.
        if (root instanceof FrameLayout) {
            ((FrameLayout) root).addView(mControls, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        } else {
            ((ViewGroup) root).addView(mControls);
        }

        // The viewer reports pages from the JavaScript thread, so the controls change on the
        // view's thread.
        webView.setOnPdfPageChangeListener((page, pages) -> mControls.post(() -> onPageChanged(page, pages)));
    }

    private void onPageChanged(int page, int pages) {
        // A report of 0 pages hides the controls again.
        mControls.setVisibility(pages > 0 ? View.VISIBLE : View.GONE);
        mPageCounter.setText(String.format(LocaleUtil.getDefaultFormatLocale(), "%d / %d", page, pages));
        // Pages count from 1: at page 1 of 5 previous is disabled, and at page 5 of 5 next is
        // disabled.
        mPrevious.setEnabled(page > 1);
        mNext.setEnabled(page < pages);
    }
}
