package com.lorvibex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: starts MainActivity as the launcher does and calls its plugins as the web layer does. */
final class Launch {
    private Launch() {}

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    static ActivityController<MainActivity> mainActivity() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Install-time permission from the manifest, which a device grants on install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
    }

    /** The device's part: the system chooser, so that ACTION_CHOOSER resolves when activities are checked. */
    static void installChooser(MainActivity activity) {
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, choose);
    }

    /**
     * Sends a call to a plugin through the activity's bridge, as its message handler does; each
     * answer (one, or several for a kept listener call) is {success, data} or {success, error}.
     */
    static List<JSObject> call(MainActivity activity, String plugin, String method, JSObject data) {
        List<JSObject> answers = new CopyOnWriteArrayList<>();
        MessageHandler handler = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                try {
                    JSObject answer = new JSObject().put("success", error == null);
                    if (error != null) answer.put("error", new JSObject(error.toString()));
                    else if (success != null) answer.put("data", new JSObject(success.toString()));
                    answers.add(answer);
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            }
        };
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(handler, plugin, "test-" + method, method, data));
        return answers;
    }

    /** The first answer to a plugin call, waiting for it while the main looper runs. */
    static JSObject answer(MainActivity activity, String plugin, String method, JSObject data) {
        List<JSObject> answers = call(activity, plugin, method, data);
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }
}
