package com.lorvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Job 1, and the README's start command: prints what came up. */
    @Test
    public void start() {
        ActivityController<MainActivity> controller = Launch.mainActivity();
        MainActivity activity = controller.get();
        Bridge bridge = activity.getBridge();
        View overlay = activity.findViewById(R.id.pmlt_startup);
        System.out.println("Resumed: " + activity.getLocalClassName() + " " + controller.get().getLifecycle().getCurrentState());
        for (String plugin : new String[] {"UpiPayment", "AppUpdater", "InteractionFeedback", "EbookVault", "ReaderSpeech",
                "ClassroomDisplay", "GoogleIdentity", "PushNotifications", "SocialLogin"}) {
            System.out.println("Plugin " + plugin + ": " + bridge.getPlugin(plugin).getInstance().getClass().getName());
        }
        System.out.println("WebView URL: " + bridge.getWebView().getUrl());
        System.out.println("Startup overlay: " + (overlay.getVisibility() == View.VISIBLE ? "showing" : "gone"));

        assertEquals("RESUMED", activity.getLifecycle().getCurrentState().name());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertSame(bridge.getWebView(), activity.findViewById(R.id.webview));
        assertEquals("https://folio.example", bridge.getWebView().getUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(bridge.getPlugin("SocialLogin").getInstance() instanceof ee.forgr.capacitor.social.login.SocialLoginPlugin);
    }
}
