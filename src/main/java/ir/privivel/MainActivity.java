/*
 * Starts the Capacitor bridge activity with a splash screen, registers the app's native plugins,
 * then tunes the web view and fades the splash out. The splash screen and plugin registration come
 * before super.onCreate, so the bridge already knows the plugins when it builds its web view.
 */
package ir.privivel;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.getcapacitor.BridgeActivity;

import ir.privivel.sms.SmsOtpPlugin;
import ir.privivel.store.HamyarStorePlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // باید قبل از super.onCreate فراخوانی شود
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        // Register SMS OTP plugin
        registerPlugin(SmsOtpPlugin.class);

        // Register SystemBarColor plugin for native system bar color
        registerPlugin(SystemBarColorPlugin.class);

        // Register store plugin
        registerPlugin(HamyarStorePlugin.class);

        // super.onCreate creates the bridge and its web view, so getBridge() is only usable from
        // this line on.
        super.onCreate(savedInstanceState);
        WebSettings settings = getBridge().getWebView().getSettings();
        if (settings != null) {
            // A fixed 100 percent text zoom keeps page text at its CSS sizes whatever the system
            // font scale is; the page can still read that scale through
            // SystemBarColorPlugin.getFontScale.
            settings.setTextZoom(100);
        }
        // انیمیشن خروج از splash screen
        splashScreen.setOnExitAnimationListener((SplashScreenViewProvider splashScreenViewProvider) -> {
            View splashView = splashScreenViewProvider.getView();
            // The splash view is removed only in the end action, after its 400 ms fade to
            // transparent has finished.
            splashView.animate()
                    .alpha(0f)
                    .setDuration(400L)
                    .withEndAction(splashScreenViewProvider::remove)
                    .start();
        });
    }
}
