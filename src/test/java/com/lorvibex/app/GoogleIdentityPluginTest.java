/*
 * Drives the GoogleIdentity plugin's signIn through the bridge with a credential provider
 * registered in the package manager, then checks the ID token's claims, the configuration errors,
 * the refusal of a second call made while one is pending, and the failure when the provider has no
 * account. The @Before method registers the provider service before the activity is launched, so
 * the credential request can find it. The provider class's static account field is shared state:
 * each signIn outcome depends on what that field holds when the provider answers.
 */
package com.lorvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.GoogleSignInProvider;

/** Job 10: signIn through Credential Manager, answered by the Google sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleIdentityPluginTest {
    private static final String CLIENT = "1234-web.apps.googleusercontent.com";

    /** The host's part: no framework credential service, and the stand-in listed as the provider. */
    @Before
    public void googleOnDevice() {
        // Marks the framework credential service as unavailable, which leaves the request to the
        // provider service registered below.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.packageName = RuntimeEnvironment.getApplication().getPackageName();
        service.name = GoogleSignInProvider.class.getName();
        service.metaData = new Bundle();
        // The provider class name is listed in the service's metadata under the credentials
        // library's provider key.
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInProvider.class.getName());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(service);
    }

    @Test
    public void signIn() throws Exception {
        MainActivity activity = Launch.mainActivity().get();
        GoogleSignInProvider.account = "student@example.com";
        JSObject signedIn = Launch.answer(activity, "GoogleIdentity", "signIn", new JSObject().put("webClientId", CLIENT));
        String token = signedIn.getJSObject("data").getString("idToken");
        // The ID token is a JWT. Its second dot-separated segment is URL-safe Base64 JSON holding
        // the claims, so decoding it shows the email and audience the provider put in.
        JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("student@example.com", claims.getString("email"));
        assertEquals(CLIENT, claims.getString("aud"));

        // A client ID without the web-client suffix and a missing client ID are both rejected as
        // configuration errors.
        assertEquals("CONFIGURATION_ERROR", code(Launch.answer(activity, "GoogleIdentity", "signIn", new JSObject().put("webClientId", "1234-web"))));
        assertEquals("CONFIGURATION_ERROR", code(Launch.answer(activity, "GoogleIdentity", "signIn", new JSObject())));

        // Two calls reach the main thread before the provider answers the first.
        List<JSObject> first = Launch.call(activity, "GoogleIdentity", "signIn", new JSObject().put("webClientId", CLIENT));
        List<JSObject> second = Launch.call(activity, "GoogleIdentity", "signIn", new JSObject().put("webClientId", CLIENT));
        // callPluginMethod queues its work on the bridge's thread, and this marker task runs after
        // both calls. Once it has run, both calls have started before waitFor lets the main looper
        // run and the provider answer.
        CountDownLatch queued = new CountDownLatch(1);
        activity.getBridge().execute(queued::countDown);
        assertTrue(queued.await(10, TimeUnit.SECONDS));
        Launch.waitFor(() -> !first.isEmpty() && !second.isEmpty());
        assertTrue(first.get(0).getBool("success"));
        assertEquals("SIGN_IN_IN_PROGRESS", code(second.get(0)));

        // With the account cleared, the same valid request now ends in CREDENTIAL_ERROR.
        GoogleSignInProvider.account = null;
        assertEquals("CREDENTIAL_ERROR", code(Launch.answer(activity, "GoogleIdentity", "signIn", new JSObject().put("webClientId", CLIENT))));
    }

    /**
     * Asserts that the answer is a failure and returns its error code, so a success answer fails
     * here rather than yielding a null code.
     */
    static String code(JSObject answer) {
        assertFalse(answer.getBool("success"));
        return answer.getJSObject("error").getString("code");
    }
}
