/*
 * Wizard step that shows the license text in a WebView and records the user's agreement. The HTML
 * comes from the theme, with the %appname% token replaced by the application name. A progress bar
 * stays visible until shortly after the page finishes loading. The step is shown while the
 * eulaAgreed flag in GuiContext is false; agreeing sets the flag, notifies GuiContext and returns
 * true without starting any request.
 */
package cz.dorvezo.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Util;

public class EulaFragmentBase extends WizardFragment {

    public interface Factory {
        EulaFragmentBase newEulaFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class's view is discarded; the EULA layout is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);

        return getEulaView();
    }

    @Override
    public boolean wantsToBeShown() {
        return !GuiContext.instance().eulaAgreed.get();
    }

    @Override
    protected boolean onAgree() {
        GuiContext.instance().eulaAgreed.set(true);
        // The flag is stored before eulaProcessed is called, so whatever that call triggers
        // already sees the agreement.
        GuiContext.instance().eulaProcessed();

        // Returns true at once, unlike the permission and battery steps, which return false after
        // starting a system request.
        return true;
    }

    protected View getEulaView() {
        // getActivity is dereferenced here, so the fragment must be attached; the layout is
        // inflated without a parent.
        View view = getActivity().getLayoutInflater().inflate(R.layout.eula_layout, null);
        final WebView webView = view.findViewById(R.id.eula_web_web);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The shared handler hides the progress bar 100 ms after the page reports it has
                // finished.
                AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);
            }
        });
        // Only the literal %appname% token is substituted; loadData then renders the result as
        // UTF-8 HTML.
        String eula = Util.getEulaFromTheme().replace("%appname%", AndroidUtil.getString(R.string.app_name));
        webView.loadData(eula, "text/html", "UTF-8");
        return view;
    }

    @Override
    public String getNextButtonText(){
        return AndroidUtil.getString(R.string.agree);
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "eula";
    }
}
