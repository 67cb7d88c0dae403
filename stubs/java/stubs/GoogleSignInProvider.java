// Stand-in for the Google sign-in service behind Credential Manager (not to be had here). A host
// lists it as a service with meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY naming this
// class; it answers a Google ID request with an ID token for the account it was given.
package stubs;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class GoogleSignInProvider implements CredentialProvider {
    /** The signed-in Google account's e-mail, or null when the device has none. */
    public static volatile String account;

    public GoogleSignInProvider(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String clientId = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
            if (option instanceof GetGoogleIdOption) clientId = ((GetGoogleIdOption) option).getServerClientId();
        }
        String email = account;
        if (clientId == null) {
            executor.execute(() -> callback.onError(new GetCredentialUnsupportedException("Only Google ID requests are served")));
        } else if (email == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device")));
        } else {
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(email, clientId)).build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(
                    new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData()))));
        }
    }

    /** An unsigned JWT naming the account and, as its audience, the requesting client. */
    static String idToken(String email, String clientId) {
        try {
            // Google's own service issues ID tokens as JWTs signed by Google with issuer
            // accounts.google.com, plus expiry and issue-time claims. This stub issues an unsigned
            // token instead: its header says alg none, the signature part after the last dot is
            // empty, and the issuer is this class. Only the audience, subject and email claims
            // carry request data.
            String claims = new JSONObject().put("iss", "stubs.GoogleSignInProvider").put("aud", clientId).put("sub", email).put("email", email).toString();
            int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Creating credentials is not served")));
    }
}
