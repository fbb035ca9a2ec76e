/*
 * Starts the Cordova activity and swaps in a WebView client so each resource request goes to
 * ResProxy. ResProxy gets the URL, the response Cordova's own client would give, and the
 * X-Requested-With header, and its return value is what the WebView receives.
 */
package com.evrivio.lobby;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.evrivio.resproxy.ResProxy;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init() creates appView, so the client can only be replaced after it. Doing so before
        // loadUrl means the very first page load already goes through ResProxy.
        init();
        // Cordova's client serves only https://localhost/: hand the WebView's requests on to ResProxy
        ((SystemWebView) appView.getView()).setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return ResProxy.shouldInterceptRequest(request.getUrl().toString(),
                        super.shouldInterceptRequest(view, request), request.getRequestHeaders().get("X-Requested-With"));
            }
        });
        loadUrl(launchUrl);
    }
}
