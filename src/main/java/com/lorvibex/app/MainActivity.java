/*
 * Hosts the app's web content in the bridge's WebView, registers the app's native plugins, and
 * keeps the window protected from screen capture and overlays at each lifecycle step that touches
 * the window. A custom WebView client feeds page-load and error events to the startup screen and
 * opens the offline reader once after a main-frame failure when the offline manifest can be read.
 * The same client purges stored ebook pages on reaching the login path and diverts UPI-style URLs
 * to external payment apps. Results from payment launches and Google sign-in both return through
 * onActivityResult, which forwards only the sign-in range to the social login plugin. Classroom
 * immersive mode is a flag that the resume and focus handlers reapply.
 */
package com.lorvibex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import java.util.Locale;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {
    /**
     * Request code for payment app launches; if it fell inside the Google sign-in range checked in
     * onActivityResult, payment results would be forwarded to the sign-in plugin.
     */
    private static final int UPI_REQUEST_CODE = 2001;

    /**
     * Created only when the bridge has a WebView; lifecycle handlers null-check it, while the
     * WebView client callbacks use it directly because that client is installed only in the same
     * branch.
     */
    private StartupScreen startupScreen;
    /**
     * Remembered so onResume and onWindowFocusChanged can re-hide the system bars;
     * configureSystemBars resets it to false.
     */
    private boolean classroomImmersive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen and the plugin registrations must come before super.onCreate, which
        // creates the bridge that exposes these plugins to the web layer.
        SplashScreen.installSplashScreen(this);
        registerPlugin(UpiPaymentPlugin.class);
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(InteractionFeedbackPlugin.class);
        registerPlugin(EbookVaultPlugin.class);
        registerPlugin(ReaderSpeechPlugin.class);
        registerPlugin(ClassroomDisplayPlugin.class);
        registerPlugin(GoogleIdentityPlugin.class);
        // Applied once before super.onCreate, so no content is drawn unprotected, and again after
        // the bridge has set up the window.
        enforceScreenCaptureProtection();
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust media volume rather than ringer volume while this activity
        // is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        enforceScreenCaptureProtection();
        configureSystemBars();
        // On Android 12 and later, non-system overlay windows are hidden while this window is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getWindow().setHideOverlayWindows(true);

        WebView webView = getBridge().getWebView();
        if (webView != null) {
            // Painting the launch background colour behind the WebView avoids a differently
            // coloured flash before the first page renders.
            webView.setBackgroundColor(getColor(R.color.pmltLaunchBackground));
            // configureSystemBars is handed over as a callback that returns the bars to the
            // normal, non-immersive state.
            startupScreen = new StartupScreen(this, webView, this::configureSystemBars);
            // Overrides the visible bars set by configureSystemBars just above, so the startup
            // phase runs edge to edge with bars hidden until configureSystemBars runs again.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).hide(WindowInsetsCompat.Type.systemBars());
            webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                // Set only after the manifest reads successfully, so the reader opens at most once
                // per client while a failed check is retried on the next main-frame error.
                private boolean offeredOffline;
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Only main-frame failures change the startup screen; failed subresources such
                    // as images leave it alone.
                    if (request.isForMainFrame()) startupScreen.showConnectionError();
                    // Offer the offline reader once, only when a valid offline manifest exists
                    if (request.isForMainFrame() && !offeredOffline) try {
                        // Called only for its exception: if reading the manifest throws, the catch
                        // skips the launch and offeredOffline stays false.
                        EbookVault.get(MainActivity.this).manifest();
                        offeredOffline = true;
                        startActivity(new Intent(MainActivity.this, OfflineReaderActivity.class));
                    } catch (Exception ignored) {}
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    startupScreen.onPageStarted();
                    // The purge needs https, one of the two exact hosts, and a path of /login or
                    // one under /login/, so /loginx or an http URL keeps the pages; getPath
                    // returns null for opaque URLs such as about:blank, which the null check
                    // covers.
                    Uri target = Uri.parse(url);
                    String path = target.getPath();
                    // Reaching the login page clears any stored offline ebook pages
                    if ("https".equals(target.getScheme()) && ("folio.example".equals(target.getHost()) || "www.folio.example".equals(target.getHost())) && path != null && ("/login".equals(path) || path.startsWith("/login/"))) EbookVaultPlugin.purge(MainActivity.this);
                }
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    // Both commit-visible and finished events are forwarded, so the startup screen
                    // hears of the page at whichever arrives first and usually receives two calls
                    // per load.
                    startupScreen.onPageFinished();
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    startupScreen.onPageFinished();
                }
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // An HTTP error status on the main document, such as a 500 for the page
                    // itself, is treated like a connection error.
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (request.isForMainFrame()) startupScreen.showConnectionError();
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (launchRazorpayUpiIntent(Uri.parse(url))) return true;
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (launchRazorpayUpiIntent(request.getUrl())) return true;
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
            WebSettings settings = webView.getSettings();
            // Lets pages start audio or video without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
            // Download requests from pages are accepted and dropped.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {});
            // On API 36 and later, marks the WebView content as sensitive for accessibility data;
            // any failure is ignored so startup continues.
            if (Build.VERSION.SDK_INT >= 36) try { webView.setAccessibilityDataSensitive(WebView.ACCESSIBILITY_DATA_SENSITIVE_YES); } catch (Exception ignored) {}
        }
    }

    private boolean launchRazorpayUpiIntent(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if (!isSupportedUpiScheme(scheme)) return false;
        try {
            Uri launchUri = uri;
            String packageName = null;
            if ("intent".equalsIgnoreCase(scheme)) {
                Intent parsed = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                Uri data = parsed.getData();
                packageName = parsed.getPackage();
                // Only plain upi: data, or a known UPI app package, may be launched from an intent: URL
                if (data == null || !isSupportedUpiScheme(data.getScheme()) || "intent".equalsIgnoreCase(data.getScheme()) || (!"upi".equalsIgnoreCase(data.getScheme()) && !isSupportedUpiPackage(packageName))) {
                    showUpiUnavailable();
                    return true;
                }
                launchUri = data;
            }
            Intent upiIntent = new Intent(Intent.ACTION_VIEW, launchUri);
            // BROWSABLE limits the match to activities that accept links opened from a browser.
            upiIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // A package named in an intent: URL pins the launch to that app.
            if (packageName != null) upiIntent.setPackage(packageName);
            try {
                startActivityForResult(upiIntent, UPI_REQUEST_CODE);
            } catch (ActivityNotFoundException error) {
                // Falls back to a chooser only for upi: data whose pinned package is not
                // installed; any other failure is rethrown to the outer catch and its toast.
                if (packageName == null || !"upi".equalsIgnoreCase(launchUri.getScheme())) throw error;
                upiIntent.setPackage(null);
                startActivityForResult(Intent.createChooser(upiIntent, "Pay with UPI"), UPI_REQUEST_CODE);
            }
        } catch (ActivityNotFoundException | SecurityException | java.net.URISyntaxException error) {
            showUpiUnavailable();
        }
        return true;
    }

    private void showUpiUnavailable() {
        Toast.makeText(this, "Could not open this UPI app. Choose another installed UPI app or payment method.", Toast.LENGTH_LONG).show();
    }

    /**
     * Lower-casing with Locale.ROOT makes UPI: or Tez: match on any device language; intent is
     * listed so intent: URLs reach the parsing branch.
     */
    private boolean isSupportedUpiScheme(String scheme) {
        if (scheme == null) return false;
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "upi":
            case "tez":
            case "phonepe":
            case "paytmmp":
            case "gpay":
            case "bhim":
            case "intent":
                return true;
            default:
                return false;
        }
    }

    /**
     * Exact, case-sensitive package names; a null package never matches.
     */
    private boolean isSupportedUpiPackage(String packageName) {
        return "com.google.android.apps.nbu.paisa.user".equals(packageName) || "com.phonepe.app".equals(packageName) || "net.one97.paytm".equals(packageName) || "in.org.npci.upiapp".equals(packageName);
    }

    /**
     * Empty body; the result forwarding this interface stands for is done in onActivityResult.
     */
    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes from MIN inclusive up to MAX exclusive belong to Google sign-in; a missing plugin
        // handle or an instance of the wrong type is logged and the result dropped.
        if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN && requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
            PluginHandle handle = getBridge().getPlugin("SocialLogin");
            if (handle == null) {
                Log.e("FolioGoogleLogin", "SocialLogin plugin handle is unavailable");
                return;
            }
            Plugin plugin = handle.getInstance();
            if (!(plugin instanceof SocialLoginPlugin)) {
                Log.e("FolioGoogleLogin", "SocialLogin plugin instance is unavailable");
                return;
            }
            ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
        }
    }

    /**
     * Restores normal, visible bars; also used as the startup screen's callback.
     */
    private void configureSystemBars() {
        setClassroomImmersive(false);
    }

    /**
     * Immersive draws edge to edge with bars hidden and revealed only briefly by a swipe; normal
     * mode lays content inside shown bars of one fixed colour, with light appearance so their
     * icons are dark.
     */
    public void setClassroomImmersive(boolean enabled) {
        classroomImmersive = enabled;
        Window window = getWindow();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        if (enabled) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(window, true);
        controller.show(WindowInsetsCompat.Type.systemBars());
        window.setStatusBarColor(Color.rgb(253, 246, 227));
        window.setNavigationBarColor(Color.rgb(253, 246, 227));
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a launcher tap (MAIN plus LAUNCHER) replays the startup screen; other intents
        // delivered to the running activity do not.
        if (startupScreen != null && Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) startupScreen.replay();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reasserted on start, resume and focus change, so the flag is set at each point the
        // window becomes visible again.
        enforceScreenCaptureProtection();
    }

    @Override
    public void onResume() {
        super.onResume();
        enforceScreenCaptureProtection();
        if (classroomImmersive) setClassroomImmersive(true);
        if (startupScreen != null) startupScreen.onResume();
    }

    @Override
    public void onPause() {
        // The startup screen is paused before super.onPause and destroyed before super.onDestroy,
        // while the activity is still fully alive.
        if (startupScreen != null) startupScreen.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (startupScreen != null) startupScreen.destroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        enforceScreenCaptureProtection();
        // Immersive mode is reapplied only when focus is gained, e.g. after a dialog closes.
        if (hasFocus && classroomImmersive) setClassroomImmersive(true);
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of this window; on Android 13 and later
     * the recents thumbnail is suppressed too.
     */
    private void enforceScreenCaptureProtection() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false);
    }

    @Override
    public void onBackPressed() {
        WebView webView = getBridge().getWebView();
        String url = webView.getUrl();
        String path = url == null ? null : Uri.parse(url).getPath();
        if (path != null && path.startsWith("/ebooks/read/")) getOnBackPressedDispatcher().onBackPressed();
        else if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
