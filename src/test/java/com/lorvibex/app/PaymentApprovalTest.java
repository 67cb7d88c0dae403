/*
 * Runs the portal server on port 443 with a keystore and a known request-to-token map, hands push
 * messages straight to PaymentApprovalMessagingService, and reads back the posted notifications
 * and the PushNotifications listener events. A payment_approval message produces a notification
 * with Approve and Deny actions. Sending an action posts the decision to the portal and rewrites
 * that notification's text with the outcome. Other messages and new tokens reach the
 * PushNotifications listeners, and the service posts a message's notification itself once the app
 * process is reported as cached. The server is started before and stopped after each test, so each
 * test gets its own instance on the port.
 */
package com.lorvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PortalServer;

/** Jobs 12 and 13: push messages, and Approve/Deny decisions posted to the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentApprovalTest {
    private PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        // The map pairs request 42 with token-42, the token that the messages and broadcasts below
        // carry.
        portal = new PortalServer(443, Path.of("target/stubs/server.p12"), Path.of("target"), Map.of(42, "token-42"));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void approvalNotificationAndDecision() throws Exception {
        MainActivity activity = Launch.mainActivity().get();
        List<JSObject> received = Launch.call(activity, "PushNotifications", "addListener", new JSObject().put("eventName", "pushNotificationReceived"));
        PaymentApprovalMessagingService service = Robolectric.buildService(PaymentApprovalMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The data payload carries what the actions need: the request id, its token and the review
        // URL.
        service.onMessageReceived(new RemoteMessage.Builder("admin@fcm.googleapis.com").setMessageId("m-42").setData(Map.of(
                "type", "payment_approval", "requestId", "42", "actionToken", "token-42",
                "actionUrl", "https://portal.example/api/admin/payment-requests/42/review")).build());
        // The approval message also reaches the pushNotificationReceived listener.
        Launch.waitFor(() -> received.size() == 1);
        // The same notification id is reused for each outcome below, so its text is what changes.
        Notification approval = shadowOf(notifications).getNotification(70042);
        assertEquals("Approve", approval.actions[0].title);
        assertEquals("Deny", approval.actions[1].title);

        // The decision is posted to the portal without blocking, so the test waits for the text to
        // move off the initial message before checking it.
        approval.actions[0].actionIntent.send();
        Launch.waitFor(() -> !"A student submitted a UTR for verification.".equals(text(notifications, 70042)));
        assertEquals("Course access approved successfully", text(notifications, 70042));
        assertEquals("approve", portal.decision(42));

        // A second decision on the same request is refused, and the decision the portal recorded
        // stays approve.
        approval.actions[1].actionIntent.send();
        Launch.waitFor(() -> !"Course access approved successfully".equals(text(notifications, 70042)));
        assertEquals("This payment request was already approved", text(notifications, 70042));
        assertEquals("approve", portal.decision(42));

        // A review URL whose host only begins with the portal's host name must be rejected before
        // anything is posted.
        Intent offPortal = new Intent(PaymentApprovalMessagingService.ACTION_REVIEW).setClass(activity, PaymentApprovalReceiver.class)
                .putExtra("requestId", 42).putExtra("decision", "deny").putExtra("actionToken", "token-42")
                .putExtra("actionUrl", "https://portal.example.attacker.test/api/admin/payment-requests/42/review");
        activity.sendBroadcast(offPortal);
        Launch.waitFor(() -> !"This payment request was already approved".equals(text(notifications, 70042)));
        assertEquals("Invalid payment action", text(notifications, 70042));
    }

    @Test
    public void otherMessagesAndTokensReachPushNotifications() {
        MainActivity activity = Launch.mainActivity().get();
        List<JSObject> received = Launch.call(activity, "PushNotifications", "addListener", new JSObject().put("eventName", "pushNotificationReceived"));
        List<JSObject> tokens = Launch.call(activity, "PushNotifications", "addListener", new JSObject().put("eventName", "registration"));
        PaymentApprovalMessagingService service = Robolectric.buildService(PaymentApprovalMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteMessage message = new RemoteMessage.Builder("admin@fcm.googleapis.com").setMessageId("m-7").setData(Map.of(
                "type", "live_class", "title", "Live class", "body", "Physics starts now", "notificationTag", "live-7")).build();

        service.onMessageReceived(message);
        Launch.waitFor(() -> received.size() == 1);
        assertEquals("m-7", received.get(0).getJSObject("data").getString("id"));
        // While the activity is in the foreground, the service posts nothing under the message's
        // tag and id.
        assertNull("visible app: Capacitor shows it", shadowOf(notifications).getNotification("live-7", "m-7".hashCode()));

        // Reporting the app's own process as cached puts the app in the background. The service
        // then posts the notification, tagged with notificationTag and keyed by the message id's
        // hash code.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        background.uid = Process.myUid();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        service.onMessageReceived(message);
        Notification posted = shadowOf(notifications).getNotification("live-7", "m-7".hashCode());
        assertNotNull(posted);
        assertEquals("Physics starts now", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A new messaging token reaches the registration listener as its value field.
        service.onNewToken("fcm-token-1");
        Launch.waitFor(() -> tokens.size() == 1);
        assertEquals("fcm-token-1", tokens.get(0).getJSObject("data").getString("value"));
    }

    /**
     * Returns null when the notification has no text, and throws if no notification with that id
     * is posted.
     */
    static String text(NotificationManager notifications, int id) {
        CharSequence text = shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }
}
