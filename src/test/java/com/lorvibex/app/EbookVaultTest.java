/*
 * Signs a well-formed, unexpired lease with a freshly generated EC key and checks that the
 * EbookVault plugin refuses both the lease and a page. A lease written straight into the vault's
 * files still leaves OfflineReaderActivity locked with both controls disabled. A host lookup error
 * shows the startup error without starting another activity, and only a login URL in onPageStarted
 * deletes the vault directory.
 */
package com.lorvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: with no lease key, no lease verifies, so the offline reader stays locked. */
@RunWith(RobolectricTestRunner.class)
public class EbookVaultTest {
    @Test
    public void leasesAreRefusedAndTheReaderStaysLocked() throws Exception {
        MainActivity activity = Launch.mainActivity().get();
        // A lease signed by some key: with BuildConfig.EBOOK_LEASE_PUBLIC_KEY empty, none verifies.
        String lease = new JSONObject().put("title", "Organic Chemistry").put("start", 0).put("end", 3)
                .put("expires", System.currentTimeMillis() + 86_400_000L).toString();
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(lease.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        JSObject kept = Launch.answer(activity, "EbookVault", "keepLease", new JSObject().put("lease", lease).put("signature", signature));
        assertFalse(kept.getBool("success"));
        // With no lease kept, a page is refused as well.
        assertFalse(Launch.answer(activity, "EbookVault", "keepPage", new JSObject().put("page", 0).put("data", "AAAA")).getBool("success"));

        // Even a lease that reached storage some other way opens nothing.
        File vault = new File(activity.getFilesDir(), "ebook-vault");
        // mkdirs returning true shows that the refused keepLease left no vault directory.
        assertTrue(vault.mkdirs());
        Files.writeString(new File(vault, "lease.json").toPath(), new JSONObject().put("lease", lease).put("signature", signature).toString());
        Files.write(new File(vault, "page-0").toPath(), new byte[] {1, 2, 3});
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A main-frame host lookup error shows the startup error, and no reader is launched even
        // though a lease and a page sit in storage.
        client.onReceivedError(webView, MainActivityTest.request("https://folio.example/", true), MainActivityTest.hostLookupError());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pmlt_startup_error).getVisibility());

        OfflineReaderActivity reader = Robolectric.buildActivity(OfflineReaderActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        // The reader's second child shows the unavailable message, and the fourth holds the two
        // disabled controls.
        assertEquals("Offline access unavailable. Connect to Folio and prepare pages again.", ((TextView) root.getChildAt(1)).getText().toString());
        ViewGroup controls = (ViewGroup) root.getChildAt(3);
        assertFalse(controls.getChildAt(0).isEnabled());
        assertFalse(controls.getChildAt(1).isEnabled());

        // Reaching the login page clears whatever the vault held.
        client.onPageStarted(webView, "https://folio.example/courses", null);
        // A non-login page leaves the vault in place.
        assertTrue(vault.exists());
        client.onPageStarted(webView, "https://folio.example/login?next=/ebooks", null);
        assertFalse(vault.exists());
    }
}
