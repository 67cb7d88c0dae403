/*
 * Turns a JavaScript sign-in request into a Google ID token through Android Credential Manager.
 * signIn checks the client ID, then on the UI thread records one pending call, a shared
 * CancellationSignal and a 90-second timeout before handing off to openAccountPicker. The picker
 * first tries the Sign in with Google button flow. It falls back to the Google ID option when that
 * finds no credential or is unsupported, and it can clear credential state and retry once after a
 * reauthentication error. The success path and fail both clear pendingCall, cancellation and the
 * timeout, which lets a later signIn start.
 */
package com.lorvibex.app;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "GoogleIdentity")
public class GoogleIdentityPlugin extends Plugin {
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The single in-flight call. Every callback compares against it by identity, so results from an
   * attempt that has already timed out, failed or been destroyed are ignored.
   */
  private PluginCall pendingCall;
  private CancellationSignal cancellation;
  private Runnable timeout;

  @PluginMethod
  public void signIn(final PluginCall call) {
    // A missing webClientId becomes an empty string, which fails the suffix check and is rejected
    // before any UI work is done.
    final String webClientId = call.getString("webClientId", "").trim();
    if (!webClientId.endsWith(".apps.googleusercontent.com")) {
      call.reject("Google client ID is not configured", "CONFIGURATION_ERROR");
      return;
    }

    final AppCompatActivity activity = getActivity();
    // State changes run on the UI thread, the same thread that receives Credential Manager
    // callbacks through the main executor, so they never interleave.
    activity.runOnUiThread(
        () -> {
          // A second signIn while one is open is rejected without disturbing the first call.
          if (pendingCall != null) {
            call.reject("Google sign-in is already open", "SIGN_IN_IN_PROGRESS");
            return;
          }
          pendingCall = call;
          cancellation = new CancellationSignal();
          timeout =
              () -> {
                // The timeout does nothing if this call has already finished or been replaced.
                if (pendingCall == call) {
                  // The signal is saved first because fail nulls the field. Cancelling after the
                  // reject means any late callback finds pendingCall changed and returns.
                  CancellationSignal activeCancellation = cancellation;
                  fail(call, "Google sign-in timed out. Please try again.", "TIMEOUT");
                  if (activeCancellation != null) {
                    activeCancellation.cancel();
                  }
                }
              };
          handler.postDelayed(timeout, 90_000);
          // The first attempt uses the button flow and has not yet used the reauthentication
          // retry.
          openAccountPicker(call, webClientId, false, false);
        });
  }

  /**
   * The two flags bound the retries. The fallback branch only runs while compatiblePicker is
   * false, and the clear-and-retry only runs while reauthenticationDone is false. For example:
   * button flow hits error 16, state is cleared, the button flow runs again with
   * reauthenticationDone true, it finds no credential, and the Google ID picker runs with both
   * flags true.
   */
  private void openAccountPicker(
      final PluginCall call,
      final String webClientId,
      final boolean reauthenticationDone,
      final boolean compatiblePicker) {
    // Retries arrive asynchronously and may come after a timeout or destroy has already settled
    // the call.
    if (pendingCall != call) {
      return;
    }

    try {
      final CredentialManager credentialManager = CredentialManager.create(getActivity());

      GetCredentialRequest.Builder builder = new GetCredentialRequest.Builder();
      if (compatiblePicker) {
        builder.addCredentialOption(
            new GetGoogleIdOption.Builder()
                .setServerClientId(webClientId)
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build());
      } else {
        builder.addCredentialOption(new GetSignInWithGoogleOption.Builder(webClientId).build());
      }

      // Passing the shared signal lets the timeout and handleOnDestroy cancel the request.
      credentialManager.getCredentialAsync(
          getActivity(),
          builder.build(),
          cancellation,
          ContextCompat.getMainExecutor(getActivity()),
          new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse response) {
              if (pendingCall != call) {
                return;
              }

              try {
                // Only a CustomCredential of the Google ID token type is accepted. Anything else
                // throws, is caught below, and becomes INVALID_CREDENTIAL.
                if (!(response.getCredential() instanceof CustomCredential)
                    || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                        response.getCredential().getType())) {
                  throw new IllegalStateException("Google did not return an identity credential");
                }
                GoogleIdTokenCredential credential =
                    GoogleIdTokenCredential.createFrom(response.getCredential().getData());
                if (credential.getIdToken().isEmpty()) {
                  throw new IllegalStateException("Empty Google identity");
                }
                JSObject result = new JSObject();
                result.put("idToken", credential.getIdToken());
                // Clears the same state as fail, before resolving, so the timeout cannot fire
                // afterwards.
                clearTimeout();
                pendingCall = null;
                cancellation = null;
                call.resolve(result);
              } catch (Exception error) {
                fail(call, "Google identity could not be read", "INVALID_CREDENTIAL");
              }
            }

            @Override
            public void onError(GetCredentialException error) {
              if (pendingCall != call) {
                return;
              }
              // A user cancellation is final and does not trigger the fallback or the retry.
              if (error instanceof GetCredentialCancellationException) {
                fail(call, "Google sign-in was cancelled", "CANCELLED");
                return;
              }

              // String.valueOf turns a null message into the text "null", so the regex checks
              // below always have a string.
              String message = String.valueOf(error.getMessage());
              // Fall back to the Google ID picker when the sign-in button flow finds nothing.
              if (!compatiblePicker
                  && (error instanceof NoCredentialException
                      || error instanceof GetCredentialUnsupportedException)) {
                openAccountPicker(call, webClientId, reauthenticationDone, true);
                return;
              }

              // Error 16 / reauth failure: clear the stored credential state and retry once.
              if (!reauthenticationDone
                  && message.matches("(?is).*(?:\\[\\s*16\\s*\\]|\\(\\s*16\\s*\\)|account reauth failed).*$")) {
                // The regex matches, ignoring case and across lines, "[16]" or "(16)" with
                // optional spaces, or "account reauth failed". Clearing uses the same cancellation
                // signal, so a timeout also stops it.
                try {
                  credentialManager.clearCredentialStateAsync(
                      new ClearCredentialStateRequest(),
                      cancellation,
                      ContextCompat.getMainExecutor(getActivity()),
                      new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void ignored) {
                          // Retries the same picker kind with the retry used up. openAccountPicker
                          // re-checks that the call is still pending.
                          openAccountPicker(call, webClientId, true, compatiblePicker);
                        }

                        @Override
                        public void onError(ClearCredentialException ignored) {
                          fail(call, "Google account reauthentication failed", "CREDENTIAL_ERROR");
                        }
                      });
                  // Returns only if the clear request started. A synchronous throw falls through
                  // to the rejection below.
                  return;
                } catch (Exception ignored) {}
                fail(call, "Google account reauthentication failed", "CREDENTIAL_ERROR");
                return;
              }

              // Matches DEVELOPER_ERROR, a standalone 10, "client" followed by at most one
              // character and "id" (e.g. "client_id", "clientid"), or "configuration".
              boolean configurationError =
                  message.matches("(?is).*(?:DEVELOPER_ERROR|\\b10\\b|client.?id|configuration).*$");
              fail(
                  call,
                  configurationError
                      ? "Google Android client configuration is invalid"
                      : "Google account credential could not be verified. Please retry.",
                  configurationError ? "CONFIGURATION_ERROR" : "CREDENTIAL_ERROR");
            }
          });
    } catch (Exception error) {
      // Catches synchronous failures from creating the manager, building options or starting the
      // request.
      fail(
          call,
          "Google account picker could not open. Update Google Play services and retry.",
          "CREDENTIAL_ERROR");
    }
  }

  private void clearTimeout() {
    if (timeout != null) {
      handler.removeCallbacks(timeout);
    }
    timeout = null;
  }

  /**
   * Rejects only the current pending call. If a timeout races with onError, the call is rejected
   * once and the second attempt returns.
   */
  private void fail(final PluginCall call, final String message, final String code) {
    if (pendingCall != call) {
      return;
    }
    clearTimeout();
    pendingCall = null;
    cancellation = null;
    call.reject(message, code);
  }

  @Override
  protected void handleOnDestroy() {
    // Cancels any running request first, then rejects the pending call as CANCELLED.
    PluginCall call = pendingCall;
    CancellationSignal activeCancellation = cancellation;
    if (activeCancellation != null) {
      activeCancellation.cancel();
    }
    if (call != null) {
      fail(call, "Google sign-in was cancelled", "CANCELLED");
    }
  }
}
