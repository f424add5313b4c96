/*
 * Lets JavaScript set the window background colour and the bar icon appearance, and read the
 * system font scale. set validates the request, stores it in two fields, then applies it on the
 * main thread. applyLast reads only those fields, so resume and configuration changes can apply
 * the same state again without any call from JS. Nothing is applied until one set call has
 * succeeded.
 */
package ir.privivel;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Sets the system-bar appearance from JS.
 *
 * The plugin re-applies the last color on activity resume / configuration change.
 */
@CapacitorPlugin(name = "SystemBarColor")
public class SystemBarColorPlugin extends Plugin {

    /**
     * Stays null until a set call parses a colour; while it is null, applyLast and reapplyLater do
     * nothing.
     */
    private Integer lastColor = null;
    private boolean lastDarkIcons = true;

    @PluginMethod
    public void set(PluginCall call) {
        String colorStr = call.getString("color");
        if (colorStr == null) {
            call.reject("color لازم است");
            return;
        }
        final int color;
        try {
            // parseColor accepts "#RRGGBB", "#AARRGGBB" and some colour names; "#FF0000" gives
            // 0xFFFF0000, and anything else throws and is rejected below.
            color = Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            call.reject("رنگ ناخوانا: " + colorStr);
            return;
        }
        lastColor = color;
        // A missing darkIcons value defaults to true, and Boolean.TRUE.equals turns a null result
        // into false instead of failing on unboxing.
        lastDarkIcons = Boolean.TRUE.equals(call.getBoolean("darkIcons", true));

        // Window changes must run on the UI thread, and the call resolves only after they have
        // been applied.
        getBridge().executeOnMainThread(() -> {
            applyLast();
            call.resolve();
        });
    }

    @PluginMethod
    public void getFontScale(PluginCall call) {
        // The scale is 1.0 at the default system text size and larger when the user enlarges text,
        // for example 1.3.
        float fontScale = getBridge().getContext().getResources().getConfiguration().fontScale;
        JSObject result = new JSObject();
        result.put("scale", fontScale);
        call.resolve(result);
    }

    private void applyLast() {
        if (lastColor == null || getActivity() == null) return;
        Window window = getActivity().getWindow();
        View decor = window.getDecorView();
        decor.setBackgroundColor(lastColor);
        // The status bar color is only set below SDK 35.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(lastColor);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);
        // Passing true asks for a light bar appearance, meaning dark icons that suit a light
        // background colour.
        controller.setAppearanceLightStatusBars(lastDarkIcons);
        // Navigation-bar icon appearance is set only on SDK 35+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            controller.setAppearanceLightNavigationBars(lastDarkIcons);
        }
    }

    /** Re-assert the last color/appearance on a later pass of the UI thread. */
    private void reapplyLater() {
        if (lastColor == null || getActivity() == null) return;
        // Posting to the decor view queues the update behind the UI-thread work already pending
        // for this resume or configuration change.
        getActivity().getWindow().getDecorView().post(this::applyLast);
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        reapplyLater();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        reapplyLater();
    }
}
