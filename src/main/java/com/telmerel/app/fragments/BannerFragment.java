/*
 * Shows a web page in a WebView and lets the page send commands back through its console output.
 * The page address comes from the "form" argument, and after each finished load the
 * update_game_flow string resource is loaded into the same WebView. Console messages that start
 * with the SchemeProxy scheme and "://" go to handleUrl, which hides, minimizes or scans through
 * IntentManager and then pops the back stack. The shared closing flag and isAdded() stop both
 * clients from acting once the fragment is leaving.
 */
package com.telmerel.app.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmerel.app.R;
import com.telmerel.app.managers.IntentManager;
import com.telmerel.app.proxy.SchemeProxy;

@SuppressLint("SetJavaScriptEnabled")
public class BannerFragment extends Fragment {
    public static final String TAG = BannerFragment.class.getName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.banner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle holding "form".
        String url = getArguments().getString("form");
        WebView webView = (WebView) view.findViewById(R.id.banner_webView);
        // The class-level SuppressLint annotation silences the lint warning raised by this call.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl(url);
    }

    /**
     * Set just before each back-stack pop in handleUrl and never cleared, so after one command all
     * later page loads and console messages are ignored.
     */
    private boolean closing = false;
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            if(!closing && isAdded()) {
                // After every finished page load, unless closing or no longer added (e.g. left by
                // back), this loads the update_game_flow string into the page.
                view.loadUrl(getString(R.string.update_game_flow));
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // While closing or no longer added, all console messages are swallowed
            boolean handled = true;
            if(!closing && isAdded()) {
                // Only messages with the scheme prefix reach handleUrl, for example SCHEME +
                // "://HideView". Any other message returns false, so the WebView applies its
                // default console handling.
                if (consoleMessage.message().startsWith(SchemeProxy.SCHEME + "://")) {
                    handleUrl(consoleMessage.message());
                } else {
                    handled = false;
                }
            }

            return handled;
        }
    };

    /**
     * Checks run in order: HideView, then MinimizeView, then any URL SchemeProxy accepts. The
     * first match wins, so a URL containing both words counts as HideView. A URL that matches none
     * leaves the fragment open and closing false.
     */
    private void handleUrl(String url){
        if(url.startsWith(SchemeProxy.SCHEME) && url.contains("HideView")){
            IntentManager.hideView(getActivity());
            closing = true;
            getFragmentManager().popBackStack();
        }else if(url.startsWith(SchemeProxy.SCHEME) && url.contains("MinimizeView")){
            IntentManager.minimizeView(getActivity());
            closing = true;
            getFragmentManager().popBackStack();
        }else if(SchemeProxy.isValid(url)){
            IntentManager.scan(getActivity(), url);
            closing = true;
            getFragmentManager().popBackStack();
        }
    }
}
