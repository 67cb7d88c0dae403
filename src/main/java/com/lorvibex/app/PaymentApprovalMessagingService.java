/*
 * Handles Firebase Cloud Messaging for the app by forwarding every incoming message and new token
 * to Capacitor's push plugin, and also posting its own notifications. A message whose data type is
 * "payment_approval" becomes a notification with Approve and Deny buttons. Those buttons broadcast
 * to PaymentApprovalReceiver, carrying the action URL, token and deep link. Any other message gets
 * a plain notification, but only while the app is neither foreground nor visible. Each path
 * creates its channel before posting, and tapping a notification opens MainActivity with the deep
 * link turned into a web URL by toWebUrl. The receiver reuses CHANNEL_ID, ACTION_REVIEW, toWebUrl
 * and notificationId, so its result lands on the same channel and notification slot.
 */
package com.lorvibex.app;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PaymentApprovalMessagingService extends FirebaseMessagingService {
    /**
     * Channel for approval prompts and also for the result notifications that
     * PaymentApprovalReceiver posts; it is package-visible so the receiver can share it.
     */
    static final String CHANNEL_ID = "payment_approvals";
    static final String DEFAULT_CHANNEL_ID = "default";
    /**
     * Action carried by the Approve and Deny broadcasts; PaymentApprovalReceiver ignores any
     * intent without exactly this action.
     */
    static final String ACTION_REVIEW = "com.lorvibex.app.PAYMENT_REVIEW";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");

        // Any type other than exactly "payment_approval", including a missing type, takes the
        // standard path.
        if (!"payment_approval".equals(type)) {
            // Keep Capacitor's regular push listeners working for all messages.
            PushNotificationsPlugin.sendRemoteMessage(message);
            // While the app is not visible, post the notification ourselves.
            if (!isAppVisible()) {
                showStandardNotification(message, data);
            }
            return;
        }

        // Approval messages are forwarded to Capacitor too, and their notification is posted
        // whether or not the app is visible.
        PushNotificationsPlugin.sendRemoteMessage(message);
        showApprovalNotification(data);
    }

    @Override
    public void onNewToken(String token) {
        // Hands the refreshed FCM token to Capacitor so its registration listeners receive it.
        PushNotificationsPlugin.onNewToken(token);
    }

    private void showStandardNotification(RemoteMessage message, Map<String, String> data) {
        String title = valueOr(data.get("title"), "PMLT");
        String body = valueOr(data.get("body"), "You have a new notification.");
        String deepLink = valueOr(data.get("deepLink"), "/notifications");
        // The tag falls back first to the message type and then to a fixed name. It labels the
        // notification, and its hash becomes the PendingIntent request code.
        String tag = valueOr(data.get("notificationTag"), valueOr(data.get("type"), "pmlt-notification"));

        // Make sure the high-importance default channel exists (Android 8+).
        createDefaultChannel();

        // The explicit component plus ACTION_VIEW and the web URL route the tap to MainActivity.
        // CLEAR_TOP with SINGLE_TOP lets an existing instance receive the intent instead of
        // stacking a new one.
        Intent openApp = new Intent(Intent.ACTION_VIEW, Uri.parse(toWebUrl(deepLink)), this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the tag, so messages with the same tag share one
        // PendingIntent, and FLAG_UPDATE_CURRENT makes the latest deep link win.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                tag.hashCode(),
                openApp,
                pendingFlags()
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_pmlt)
                .setColor(Color.rgb(0, 174, 239))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            String messageId = message.getMessageId();
            // The notification ID is the message ID's hash, so distinct messages with one tag
            // appear as separate notifications. Without a message ID the tag's hash is used, and a
            // later message with the same tag replaces the earlier one.
            manager.notify(tag, messageId == null ? tag.hashCode() : messageId.hashCode(), builder.build());
        }
    }

    /**
     * Reads this process's own importance; only FOREGROUND or VISIBLE count, so a background or
     * cached process reports not visible.
     */
    private boolean isAppVisible() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    private void createDefaultChannel() {
        // Channels exist only from API 26; below that the builder's channel ID is ignored and the
        // priority setting applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                DEFAULT_CHANNEL_ID,
                "PMLT Notifications",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Courses, tests, e-books, support replies, and live class alerts");
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
        // Re-creating an existing channel only refreshes its name and description, so calling this
        // for each message keeps the user's channel settings.
        manager.createNotificationChannel(channel);
    }

    private void showApprovalNotification(Map<String, String> data) {
        int requestId;
        try {
            // Integer.parseInt throws on null or non-numeric text, so a missing or malformed
            // requestId drops the message with no notification.
            requestId = Integer.parseInt(data.get("requestId"));
        } catch (Exception ignored) {
            return;
        }

        String title = valueOr(data.get("title"), "Payment approval requested");
        String body = valueOr(data.get("body"), "A student submitted a UTR for verification.");
        String actionUrl = data.get("actionUrl");
        String actionToken = data.get("actionToken");
        // Example: requestId 42 with no deepLink gives "/admin/payment-requests?focus=42".
        String deepLink = valueOr(data.get("deepLink"), "/admin/payment-requests?focus=" + requestId);

        // Without both the endpoint and the token the buttons could not act, so nothing is shown
        // and no channel is created.
        if (actionUrl == null || actionToken == null) return;
        createChannel();

        // The three PendingIntents get distinct request codes: the content intent uses requestId,
        // while Approve and Deny use requestId*10+1 and +2.
        PendingIntent openFallback = buildContentIntent(requestId, deepLink);
        PendingIntent approve = buildActionIntent(requestId, "approve", actionUrl, actionToken, deepLink);
        PendingIntent deny = buildActionIntent(requestId, "deny", actionUrl, actionToken, deepLink);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_pmlt)
                .setColor(Color.rgb(0, 174, 239))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(openFallback)
                .addAction(R.drawable.ic_stat_pmlt, "Approve", approve)
                .addAction(android.R.drawable.ic_delete, "Deny", deny);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // ID 70000 + requestId (70042 for request 42) lets PaymentApprovalReceiver replace this
        // notification with its result.
        if (manager != null) manager.notify(notificationId(requestId), builder.build());
    }

    private PendingIntent buildContentIntent(int requestId, String deepLink) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(toWebUrl(deepLink)), this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, requestId, open, pendingFlags());
    }

    private PendingIntent buildActionIntent(
        int requestId,
        String decision,
        String actionUrl,
        String actionToken,
        String deepLink
    ) {
        Intent intent = new Intent(this, PaymentApprovalReceiver.class);
        intent.setAction(ACTION_REVIEW);
        // A data URI per request and decision keeps the two broadcast intents unequal under
        // Intent.filterEquals, so Approve and Deny never collapse into one PendingIntent.
        intent.setData(Uri.parse("pmlt://payment-review/" + requestId + "/" + decision));
        intent.putExtra("requestId", requestId);
        intent.putExtra("decision", decision);
        intent.putExtra("actionUrl", actionUrl);
        intent.putExtra("actionToken", actionToken);
        intent.putExtra("deepLink", deepLink);

        // Example: request 42 gives 421 for approve and 422 for deny.
        int requestCode = requestId * 10 + ("approve".equals(decision) ? 1 : 2);
        return PendingIntent.getBroadcast(this, requestCode, intent, pendingFlags());
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Payment approvals",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Approve or deny course payment verification requests");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    static String toWebUrl(String deepLink) {
        // Only links starting with "/" are appended to the portal origin, so "/admin/x" becomes
        // that origin plus "/admin/x". Null, empty or relative links fall back to the
        // notifications page.
        if (deepLink != null && deepLink.startsWith("/")) return "https://portal.example" + deepLink;
        return "https://portal.example/notifications";
    }

    private static String valueOr(String value, String fallback) {
        // Blank or whitespace-only values count as missing, but non-blank values are returned
        // untrimmed.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    static int notificationId(int requestId) {
        return 70000 + requestId;
    }

    private static int pendingFlags() {
        // Android 12+ requires each PendingIntent to declare mutability. FLAG_UPDATE_CURRENT
        // refreshes the extras when the same request code is reused.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
