/*
 * Starts MainActivity through the Launch helpers under Robolectric and checks the native shell
 * around the web app. The tests cover the plugins registered on the bridge, the secure window, the
 * startup overlay's video, status, error and Retry states, how UPI links leave the WebView,
 * immersive mode, result forwarding to SocialLogin, and back navigation. Most tests call the
 * WebViewClient directly, using the request and error objects built by the helpers at the bottom.
 * barsShown reads system-bar state from the visibility the window has requested.
 */
package com.lorvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import ee.forgr.capacitor.social.login.GoogleProvider;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Job 1, and the README's start command: prints what came up. */
    @Test
    public void start() {
        ActivityController<MainActivity> controller = Launch.mainActivity();
        MainActivity activity = controller.get();
        Bridge bridge = activity.getBridge();
        View overlay = activity.findViewById(R.id.pmlt_startup);
        // The printed lines are the start command's output; the assertions below check the same
        // state.
        System.out.println("Resumed: " + activity.getLocalClassName() + " " + activity.getLifecycle().getCurrentState());
        for (String plugin : new String[] {"UpiPayment", "AppUpdater", "InteractionFeedback", "EbookVault", "ReaderSpeech",
                "ClassroomDisplay", "GoogleIdentity", "PushNotifications", "SocialLogin"}) {
            // Each listed name must be registered on the bridge, or this line fails.
            System.out.println("Plugin " + plugin + ": " + bridge.getPlugin(plugin).getInstance().getClass().getName());
        }
        System.out.println("WebView URL: " + bridge.getWebView().getUrl());
        System.out.println("Startup overlay: " + (overlay.getVisibility() == View.VISIBLE ? "showing" : "gone"));

        assertEquals("RESUMED", activity.getLifecycle().getCurrentState().name());
        // FLAG_SECURE must be set on the window, which keeps its contents out of screenshots and
        // non-secure displays.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertSame(bridge.getWebView(), activity.findViewById(R.id.webview));
        // No page has finished loading yet, so the overlay is still up and the system bars are
        // still hidden.
        assertEquals("https://folio.example", bridge.getWebView().getUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(barsShown(activity));
    }

    /** Job 2: loading, done, connection error with Retry, pause and resume, replay. */
    @Test
    public void startupOverlay() {
        ActivityController<MainActivity> controller = Launch.mainActivity();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View overlay = activity.findViewById(R.id.pmlt_startup);
        ShadowVideoView video = shadowOf((android.widget.VideoView) activity.findViewById(R.id.pmlt_startup_video));

        // A page start together with a prepared intro video is the loading state, so the status
        // text must be showing.
        client.onPageStarted(webView, "https://folio.example/", null);
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pmlt_startup_status).getVisibility());
        // The video URI ends with the raw resource id, which shows the portrait intro is the one
        // chosen under the default qualifiers.
        assertTrue(video.getVideoURIString().endsWith("/" + R.raw.pmlt_intro_portrait));
        // Pausing the activity pauses the intro, and resuming starts it again.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // A load that finishes without an error hides the overlay and brings the system bars back.
        client.onPageFinished(webView, "https://folio.example/");
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(barsShown(activity));

        client.onPageStarted(webView, "https://folio.example/", null);
        // A main-frame host-lookup error between start and finish must outlast onPageFinished. The
        // overlay stays up with the error text and Retry showing.
        client.onReceivedError(webView, request("https://folio.example/", true), hostLookupError());
        client.onPageFinished(webView, "https://folio.example/");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pmlt_startup_error).getVisibility());
        // The intro has stopped: the error shows on the poster, not on the empty video.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pmlt_startup_poster).getVisibility());
        View retry = activity.findViewById(R.id.pmlt_startup_action);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Retry reloads the WebView exactly once and puts the overlay back into its loading
        // status.
        retry.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pmlt_startup_status).getVisibility());
        client.onPageStarted(webView, "https://folio.example/", null);
        client.onPageFinished(webView, "https://folio.example/");
        assertEquals(View.GONE, overlay.getVisibility());

        // An ACTION_VIEW intent delivered while the app is running leaves the overlay hidden, but
        // a launcher intent replays the intro.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/notifications")));
        assertEquals(View.GONE, overlay.getVisibility());
        controller.newIntent(Launch.launcherIntent());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A replay has no page load: the end of the intro closes it.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** Job 2, drawn: the status and the connection error read at 4.5:1 or more on the poster, upright and sideways. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startupOverlayReadable() {
        // Each pass sets the orientation qualifier before launching, so the activity inflates that
        // orientation's resources.
        for (String orientation : new String[] {"port", "land"}) {
            RuntimeEnvironment.setQualifiers(orientation);
            MainActivity activity = Launch.mainActivity().get();
            WebView webView = activity.getBridge().getWebView();
            assertReadable(activity, R.id.pmlt_startup_status);
            // Only onReceivedError is sent here, with no page start or finish, and that alone must
            // bring up the error text.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, request("https://folio.example/", true), hostLookupError());
            assertReadable(activity, R.id.pmlt_startup_error);
        }
    }

    private static void assertReadable(MainActivity activity, int textId) {
        // Idling the main looper first lets pending layout run, so the decor view has a size and
        // the texts have their positions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // GraphicsMode NATIVE lets the decor view really draw into this bitmap, so the background
        // pixel under the text can be read.
        Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(drawn));
        TextView text = activity.findViewById(textId);
        int[] corner = new int[2];
        text.getLocationInWindow(corner);
        // The paper colour is sampled at the text view's top-left corner in window coordinates.
        // The contrast ratio is (lighter + 0.05) / (darker + 0.05) of the two luminances; for
        // example, white on black gives 1.05 / 0.05 = 21, against a threshold of 4.5.
        float ink = Color.luminance(text.getCurrentTextColor()), paper = Color.luminance(drawn.getPixel(corner[0], corner[1]));
        // isShown is also required, so a hidden text cannot pass on its colours alone.
        assertTrue(text.isShown() && (Math.max(ink, paper) + 0.05f) / (Math.min(ink, paper) + 0.05f) >= 4.5f);
    }

    /** Job 3: UPI links in the WebView open the UPI app, the chooser or the toast. */
    @Test
    public void upiHandOff() throws Exception {
        ActivityController<MainActivity> controller = Launch.mainActivity();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // With activity checking on, starting an intent that nothing resolves throws, so only
        // handlers the app actually finds can be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Launch.installChooser(activity);
        // A UPI app is registered with a browsable VIEW filter for the upi scheme, so a plain upi
        // link resolves to it.
        ComponentName upiApp = new ComponentName("in.org.npci.upiapp", "in.org.npci.upiapp.Pay");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(upiApp);
        IntentFilter upi = new IntentFilter(Intent.ACTION_VIEW);
        upi.addCategory(Intent.CATEGORY_DEFAULT);
        upi.addCategory(Intent.CATEGORY_BROWSABLE);
        upi.addDataScheme("upi");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(upiApp, upi);

        // Returning true means the WebView does not load the link itself. Instead, a VIEW intent
        // is started for a result with request code 2001.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("upi://pay?pa=folio@upi&am=499", true)));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("upi://pay?pa=folio@upi&am=499", started.intent.getDataString());
        assertEquals(2001, started.requestCode);

        // This intent URL names a package that is not installed, so the app falls back to the
        // chooser with the package cleared, letting any UPI app take the payment.
        String phonePe = "intent://pay?pa=folio@upi#Intent;scheme=upi;package=com.phonepe.app;end";
        // This call uses the String overload of shouldOverrideUrlLoading, which must behave like
        // the request overload.
        assertTrue(client.shouldOverrideUrlLoading(webView, phonePe));
        started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("Pay with UPI", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertNull(inner.getPackage());
        assertEquals("upi://pay?pa=folio@upi", inner.getDataString());

        // When the named package is installed, the intent is addressed straight to it.
        String bhim = "intent://pay?pa=folio@upi#Intent;scheme=upi;package=in.org.npci.upiapp;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, request(bhim, true)));
        assertEquals("in.org.npci.upiapp", shadow.getNextStartedActivityForResult().intent.getPackage());

        // An intent URL whose scheme is not upi is still consumed, but nothing starts and a toast
        // reports the failure.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://pay#Intent;scheme=https;package=com.example.pay;end", true)));
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open this UPI app"));

        // Ordinary web links are left for the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://folio.example/courses", true)));
        assertNull(shadow.getNextStartedActivityForResult());
    }

    /** Job 9: setImmersive hides the bars, keeps them hidden across resume, and restores them. */
    @Test
    public void classroomDisplay() {
        ActivityController<MainActivity> controller = Launch.mainActivity();
        MainActivity activity = controller.get();
        // Finishing a page load first brings the bars back, so there is a shown state to hide.
        shadowOf(activity.getBridge().getWebView()).getWebViewClient().onPageFinished(activity.getBridge().getWebView(), "https://folio.example/");
        assertTrue(barsShown(activity));

        assertEquals(true, Launch.answer(activity, "ClassroomDisplay", "setImmersive", new JSObject().put("enabled", true)).getBool("success"));
        assertFalse(barsShown(activity));
        // The bars are shown by hand, then the activity is paused and resumed, to check that
        // resume hides them again while immersive mode is on.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        controller.pause().resume();
        assertFalse(barsShown(activity));

        Launch.answer(activity, "ClassroomDisplay", "setImmersive", new JSObject().put("enabled", false));
        assertTrue(barsShown(activity));
        // Leaving immersive mode also restores the light status-bar appearance flag.
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                activity.getWindow().getInsetsController().getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        controller.pause().resume();
        assertTrue(barsShown(activity));
    }

    /** Job 11: Google authorization results in the SocialLogin range reach that plugin, others don't. */
    @Test
    public void socialLoginHandOff() {
        MainActivity activity = Launch.mainActivity().get();
        // The listener call stays open, so every googleLoginResult event the plugin sends is
        // collected in this list.
        List<JSObject> events = Launch.call(activity, "SocialLogin", "addListener", new JSObject().put("eventName", "googleLoginResult"));

        // Request code 2001 is the UPI hand-off's code, and the MAX code lies outside the
        // forwarded range. Only the MIN result may reach the listener, which the size check below
        // confirms.
        activity.onActivityResult(2001, android.app.Activity.RESULT_OK, new Intent("upi-result"));
        Intent google = new Intent("google-authorization");
        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX, android.app.Activity.RESULT_OK, new Intent("max-excluded"));
        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, android.app.Activity.RESULT_OK, google);
        Launch.waitFor(() -> !events.isEmpty());
        assertEquals(1, events.size());
        JSObject result = events.get(0).getJSObject("data");
        assertEquals(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, (int) result.getInteger("requestCode"));
        // The forwarded data is the result intent written out as its URI string.
        assertEquals(google.toUri(0), result.getString("data"));
    }

    /** Job 14: reader pages go to the dispatcher, others back through history, then the default. */
    @Test
    public void back() {
        MainActivity activity = Launch.mainActivity().get();
        WebView webView = activity.getBridge().getWebView();
        boolean[] handled = {false};
        // An enabled dispatcher callback plays the part of a reader page that claims the back
        // press.
        OnBackPressedCallback reader = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handled[0] = true;
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(reader);
        // canGoBack is true, but on a reader URL the dispatcher callback takes the back press and
        // history is left untouched.
        shadowOf(webView).setCanGoBack(true);
        webView.loadUrl("https://folio.example/ebooks/read/12");
        activity.onBackPressed();
        assertTrue(handled[0]);
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        webView.loadUrl("https://folio.example/courses");
        // Off the reader path, back goes through WebView history even though the callback is still
        // enabled.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        reader.setEnabled(false);
        shadowOf(webView).setCanGoBack(false);
        // With the callback disabled and no history left, the default back handling finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The result reflects requested visibility, not what is drawn; it is true only when every
     * system-bar type is requested visible.
     */
    static boolean barsShown(MainActivity activity) {
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        return (visible & WindowInsets.Type.systemBars()) == WindowInsets.Type.systemBars();
    }

    /**
     * A host-lookup failure, as when the page's host name cannot be resolved.
     */
    static WebResourceError hostLookupError() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /**
     * A minimal request for the WebViewClient methods: a GET with a user gesture, never a
     * redirect, using the given main-frame flag.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
