/*
 * Carries out the Approve or Deny decision tapped on an approval notification, accepting a
 * broadcast only when it has ACTION_REVIEW. goAsync keeps the broadcast alive while a shared
 * single-thread executor does the work off the main thread. executeReview validates the extras,
 * POSTs a JSON body with the decision and token to the action URL, and reports the outcome through
 * showResult. The result uses the approval prompt's channel and notification ID, so a success or
 * failure message replaces the buttons and opens the deep link.
 */
package com.lorvibex.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PaymentApprovalReceiver extends BroadcastReceiver {
    /**
     * One static thread serves all receiver instances, so reviews run one at a time in arrival
     * order; receiver objects themselves do not outlive onReceive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PaymentApprovalMessagingService.ACTION_REVIEW.equals(intent.getAction())) return;

        // goAsync lets the work continue after onReceive returns. finish() in the finally block
        // must run on every path, or the broadcast stays pending until the system times it out.
        final PendingResult result = goAsync();
        EXECUTOR.execute(() -> {
            try {
                executeReview(context, intent);
            } finally {
                result.finish();
            }
        });
    }

    private void executeReview(Context context, Intent intent) {
        // A missing extra defaults to -1, which fails the positive-ID check below.
        int requestId = intent.getIntExtra("requestId", -1);
        String decision = intent.getStringExtra("decision");
        String actionUrl = intent.getStringExtra("actionUrl");
        String actionToken = intent.getStringExtra("actionToken");
        String deepLink = intent.getStringExtra("deepLink");

        // Only a positive ID, exactly "approve" or "deny", a URL accepted by isAllowedUrl and a
        // non-null token proceed to the network call.
        if (
            requestId <= 0
            || (!"approve".equals(decision) && !"deny".equals(decision))
            || !isAllowedUrl(actionUrl)
            || actionToken == null
        ) {
            // Invalid input still gets a failure notification; showResult clamps a non-positive ID
            // to 1.
            showResult(context, requestId, false, "Invalid payment action", deepLink);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(actionUrl).openConnection();
            connection.setRequestMethod("POST");
            // Timeouts of 15 s to connect and 20 s to read bound the background work; a timeout
            // throws into the generic failure branch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            JSONObject payload = new JSONObject();
            payload.put("decision", decision);
            payload.put("token", actionToken);

            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // Non-2xx responses are read from getErrorStream, which may be null; readBody then
            // returns an empty string.
            String body = readBody(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 200 && status < 300) {
                String message = "approve".equals(decision)
                    ? "Course access approved successfully"
                    : "Payment denied and support chat created";
                showResult(context, requestId, true, message, deepLink);
            } else {
                String message = "Tap to review this request in the app";
                try {
                    // Uses the server's "error" field when the body is JSON. A missing key keeps
                    // the default through optString, and an empty or non-JSON body throws and
                    // keeps it too.
                    message = new JSONObject(body).optString("error", message);
                } catch (Exception ignored) {}
                showResult(context, requestId, false, message, deepLink);
            }
        } catch (Exception ignored) {
            showResult(context, requestId, false, "Could not complete the action. Tap to retry in the app.", deepLink);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void showResult(Context context, int requestId, boolean success, String message, String deepLink) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(PaymentApprovalMessagingService.toWebUrl(deepLink)), context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // max(requestId, 1) puts every invalid ID in slot 1 (notification 70001). A valid ID
        // matches the approval notification's ID and content request code, so the approval entry
        // is replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, Math.max(requestId, 1), open, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PaymentApprovalMessagingService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_pmlt)
            .setColor(success ? Color.rgb(140, 198, 63) : Color.rgb(237, 28, 36))
            .setContentTitle(success ? "Payment request updated" : "Payment action failed")
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(PaymentApprovalMessagingService.notificationId(Math.max(requestId, 1)), builder.build());
        }
    }

    private static boolean isAllowedUrl(String value) {
        if (value == null) return false;
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            // Requires https, one of two exact hosts compared case-insensitively, and a path under
            // the admin payment-requests API. An http URL or any other host fails and is reported
            // as an invalid action.
            return "https".equalsIgnoreCase(uri.getScheme())
                && ("www.portal.example".equalsIgnoreCase(host) || "portal.example".equalsIgnoreCase(host))
                && uri.getPath() != null
                && uri.getPath().startsWith("/api/admin/payment-requests/");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String readBody(InputStream stream) throws Exception {
        // A null stream yields an empty body.
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }
}
