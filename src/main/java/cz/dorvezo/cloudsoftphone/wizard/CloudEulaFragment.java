/*
 * Supplies the EULA view for EulaFragmentBase. It inflates the eula_web layout and attaches PDF
 * controls to its web view. It then loads the URL returned by mCallback and hides the progress bar
 * shortly after the page finishes loading.
 */
package cz.dorvezo.cloudsoftphone.wizard;

import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.common.R;
import cz.dorvezo.util.PdfControlHandler;
import cz.dorvezo.widget.WebView;
import cz.dorvezo.wizard.EulaFragmentBase;

/**
 * Shows the EULA page in a web view.
 * */
public class CloudEulaFragment extends EulaFragmentBase{
	/**
	 * Must be set before getEulaView runs, because the URL to load is read from it there.
	 */
	public Callback mCallback;

	@Override protected View getEulaView() {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.eula_web, null);
		final WebView webView = view.findViewById(R.id.eula_web_web);
		final PdfControlHandler pdfControlHandler = new PdfControlHandler();
		pdfControlHandler.initializePdfViewControls(view, webView);

		final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
		// The client is set before loadUrl so that onPageFinished fires for this load.
		webView.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(final android.webkit.WebView webView, final String url) {
				super.onPageFinished(webView, url);
				// The bar is hidden 100 ms after the page finishes, posted on the shared
				// AndroidUtil handler.
				AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100L);
			}

		});
		webView.loadUrl(mCallback.getUrlToLoad());
		return view;
	}

	public interface Callback{
		String getUrlToLoad();
	}
}
