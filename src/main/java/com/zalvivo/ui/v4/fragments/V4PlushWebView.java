/*
 * Shows a web page inside the activity's content view and watches where it navigates, to tell when
 * the flow is over. createView stores the delegate and both URLs with setUrls before show adds the
 * fragment, so the start URL is already set when viewsPopulated loads it. Every URL seen by the
 * WebViewClient, through shouldOverrideUrlLoading or onPageStarted, goes to
 * checkIfConfirmationReached, which tells the delegate once and removes the fragment. The load
 * callbacks keep _isLoading, the progress view and the navigation buttons in step.
 */
package com.zalvivo.ui.v4.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.AspectRatioImageButton;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.v4_plush_webview)
public class V4PlushWebView extends BaseFragment {

	/**
	 * Told when the flow ends, with the matched URL or null; it is called without a null check, so
	 * it must be set before a page loads or Done is tapped.
	 */
	private V4PlushWebViewDelegate _delegate;
	private String _urlString;
	private String _confirmationUrl;
	/**
	 * True from onPageStarted until onPageFinished or onReceivedError; it is read only to enable
	 * the stop button.
	 */
	private boolean _isLoading = false;
	/**
	 * Set by the first match so later URLs cannot report again.
	 */
	private boolean _finished = false;
	
	@ViewById
	WebView webview;
	
	@ViewById
	AspectRatioImageButton webviewBack;
	
	@ViewById
	AspectRatioImageButton webviewForward;
	
	@ViewById
	AspectRatioImageButton webviewRefreshButton;
	
	@ViewById
	AspectRatioImageButton webviewStop;
	
	@ViewById
	Button doneButton;
	
	@ViewById
	ProgressBar progressView;
	
	interface V4PlushWebViewDelegate {
		void webviewDoneWithUrl(String confirmationUrl);
	}
	
	public static V4PlushWebView createView(V4PlushWebViewDelegate dele, String url, String confirmationUrl) 
	{
		V4PlushWebView fragment =  new V4PlushWebView_();
		fragment.setUrls(dele, url, confirmationUrl);
		fragment.show();
		return fragment;
	}
	
	 @Override
	 @AfterViews
	 public void viewsPopulated (){
		 super.viewsPopulated();
		 
		 doneButton.setTypeface(ZalvivoActivity.getInstance().helveticaNeueLTStd);
		 doneButton.setText(ZalvivoUtil.getLocalizedString(R.string.done));
		 
		 webview.getSettings().setJavaScriptEnabled(true);
		 webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		 webview.setWebViewClient(new WebViewClient() {
			 	@Override
			 	public boolean shouldOverrideUrlLoading (WebView view, String url) {
			 		Log.e("PlushWebView", "shoulf load url = " + url);
			 		checkIfConfirmationReached(url);
			 		// Loads the URL in this same view and returns true, so navigation stays inside
			 		// this fragment.
			 		view.loadUrl(url);
			 		return true;
			 	}
			 	
		        @Override
		        public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        	Log.e("PlushWebView", "start loading URL: " + url);
		        	// Checked here as well because a page can start without passing through
		        	// shouldOverrideUrlLoading, as with the first loadUrl and with back, forward
		        	// and reload.
		        	checkIfConfirmationReached(url);
		        	_isLoading = true;
		        	progressView.setVisibility(View.VISIBLE);
		        	updateWebviewButtons();
		        }

		        @Override
		        public void onPageFinished(WebView view, String url) {
		        	Log.e("PlushWebView", "Finished loading URL: " + url);
		            _isLoading = false;
		            progressView.setVisibility(View.INVISIBLE);
		            updateWebviewButtons();
		        }

		        @Override
		        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		            Log.e("PlushWebView", "Error: " + description);
		            // An error ends the load the same way onPageFinished does, so the progress
		            // view and stop button do not stay on.
		            _isLoading = false;
		            progressView.setVisibility(View.INVISIBLE);
		            updateWebviewButtons();
		        }
		    });
		 webview.loadUrl(_urlString);
	 }
	 
	 public void setUrls(V4PlushWebViewDelegate dele, final String url, String confirmationUrl) 
	 {
		 _delegate = dele;
		 _urlString = url;
		 _confirmationUrl = confirmationUrl;
	 }
    public void show() {

        FragmentManager manager = ZalvivoActivity.getInstance().getSupportFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(R.id.content_view, this, "V4PlushWebView");

        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, though the change is then lost if that state is restored.
        ft.commitAllowingStateLoss();
    }

    public void removeFromParent() {
        FragmentManager manager = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.remove(this);
        ft.commitAllowingStateLoss();
    }
    
    private void checkIfConfirmationReached(String url) 
    {
    	// Reported once: a URL seen in shouldOverrideUrlLoading comes again in onPageStarted.
    	if (_finished) return;
    	// Matches by substring: with a confirmation URL of "/done", a page at ".../done?id=7"
    	// counts, and its full URL, query included, is passed on.
    	if (url.contains(_confirmationUrl)) {
    		_finished = true;
    		_delegate.webviewDoneWithUrl(url);
    		removeFromParent();
    	} else if (url.contains("toycompany.example")) {
    		_finished = true;
    		_delegate.webviewDoneWithUrl(null);
    		removeFromParent();
    	}
    }
    
    private void updateWebviewButtons() 
    {
    	// Back and forward follow the WebView's own history; the refresh button is never disabled
    	// here.
    	webviewForward.setEnabled(webview.canGoForward());
    	webviewBack.setEnabled(webview.canGoBack());
    	webviewStop.setEnabled(_isLoading);
    }
    
    @Click
    public void webviewForward() {
    	webview.goForward();
    	updateWebviewButtons();
    }
    @Click
    public void webviewBack() {
    	webview.goBack();
    	updateWebviewButtons();
    }
    @Click
    public void webviewRefreshButton() {
    	webview.reload();
    	updateWebviewButtons();
    }
    @Click
    public void webviewStop() {
    	webview.stopLoading();
    	updateWebviewButtons();
    }
    
    @Click
    public void doneButton() {
    	// Ends the flow without a confirmation URL, so the delegate gets null.
    	_delegate.webviewDoneWithUrl(null);
		removeFromParent();
    }
}
