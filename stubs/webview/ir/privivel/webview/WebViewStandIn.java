// Stand-in for the device's WebView provider, which Robolectric (the host here) lacks: it reports an
// installed WebView package, and it keeps every script the bridge evaluates, in order, as a page's
// JavaScript would receive them. No page is rendered and no script runs.
package ir.privivel.webview;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

    private final List<String> evaluated = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        // This package is fixed, while Android reports the WebView package in use, or null when
        // none is loaded.
        info.packageName = "com.google.android.webview";
        info.versionName = "124.0";
        return info;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        evaluated.add(script);
    }

    /** Every script evaluated so far, oldest first. */
    public List<String> getEvaluatedJavascript() {
        return evaluated;
    }
}
