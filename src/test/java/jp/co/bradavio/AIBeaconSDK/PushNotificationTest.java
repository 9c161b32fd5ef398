/*
 * Checks both halves of the push path. A GCM message from the configured sender becomes a system
 * notification when no activity has been started, or starts AINotificationService with
 * ACTION_SHOW_DETAIL when the activity is up. That service asks the listener through
 * willReceiveNotification and shows the detail in an AlertDialog only if the listener agrees. The
 * global-notification tests check two things: stopping keeps a contact report from bringing back a
 * dialog and restarting lets it through, and the stop and restart calls report the server's answer
 * as a result flag. The static helpers build a message and check the single notification or the
 * latest dialog.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends AIBeaconTestSupport {
    /**
     * Sender ID given at setup; the first test shows that a message from any other sender posts
     * nothing.
     */
    static final String kSenderId = "123456789";

    /**
     * Every extra goes in as a string, num too; the foreground test shows that "2" arrives in the
     * detail intent as the int 2.
     */
    static Bundle gcmMessage(String placeId, String num, String message) {
        Bundle data = new Bundle();
        data.putString("placeId", placeId);
        data.putString("num", num);
        data.putString("message", message);
        return data;
    }

    /**
     * Fails unless exactly one notification was posted. After one dropped message and one kept
     * message, this proves that only the kept one posted.
     */
    static Notification onlyNotification() {
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    /**
     * The wait passes as soon as any dialog exists, and the title and message are then checked on
     * the latest one, which must also be showing.
     */
    static void waitForDialog(String title, String message) {
        waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void gcmMessageInTheBackgroundShowsANotification() {
        setupApp(options(AIBeaconManagerInitOption.Keys.GcmSenderId, kSenderId, AIBeaconManagerInitOption.Keys.PushNotificationEnabled, true));
        GCMReceiverService service = Robolectric.buildService(GCMReceiverService.class).create().get();

        // Checked before the matching message is sent, so that the later count of one can only
        // come from the matching message.
        service.onMessageReceived("another-sender", gcmMessage("P100", "1", "Not for this app"));
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());

        // No activity has been started in this test, so the message becomes a notification titled
        // AIBeacon whose text is the message extra.
        service.onMessageReceived(kSenderId, gcmMessage("P100", "1", "Welcome to the shop"));
        Notification notification = onlyNotification();
        assertEquals("AIBeacon", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome to the shop", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
        // A tap opens the app's launch activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("jp.co.bradavio.AIBeaconUnity.AIBeaconUnityPlayerActivity", tap.getComponent().getClassName());
    }

    @Test
    public void gcmMessageInTheForegroundStartsTheDetailService() {
        setupApp(options(AIBeaconManagerInitOption.Keys.GcmSenderId, kSenderId, AIBeaconManagerInitOption.Keys.PushNotificationEnabled, true));
        // With the activity started, the test looks at the next started service rather than at
        // notifications, and expects ACTION_SHOW_DETAIL with placeId and num.
        startActivity();
        Robolectric.buildService(GCMReceiverService.class).create().get().onMessageReceived(kSenderId, gcmMessage("P100", "2", "Coupon"));

        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AINotificationService.ACTION_SHOW_DETAIL, started.getAction());
        assertEquals("P100", started.getStringExtra("placeId"));
        assertEquals(2, started.getIntExtra("num", 0));
    }

    @Test
    public void detailServiceShowsTheDetailInADialog() {
        registerDevice(null);
        startActivity();
        RecordingListener listener = new RecordingListener();
        manager.setListener(listener);
        // The intent is built the same way the foreground path builds it, so the detail service
        // runs here without GCM.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AINotificationService.class)
                .setAction(AINotificationService.ACTION_SHOW_DETAIL).putExtra("placeId", "P100").putExtra("num", 1);
        // startCommand(0, 1) passes flags 0 and start ID 1, which drives onStartCommand with the
        // intent.
        Robolectric.buildService(AINotificationService.class, intent).create().startCommand(0, 1);

        // The listener is asked before the dialog appears; RecordingListener's default answer lets
        // the dialog through.
        waitForDialog("Welcome", "Thank you for visiting the shop.");
        assertTrue(listener.events.contains("willReceiveNotification Welcome: Thank you for visiting the shop."));
    }

    @Test
    public void detailRefusedByTheListenerShowsNoDialog() {
        registerDevice(null);
        startActivity();
        RecordingListener listener = new RecordingListener();
        // With the answer set to false, the question is still asked and recorded, but the detail
        // must not be shown.
        listener.answer = false;
        manager.setListener(listener);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AINotificationService.class)
                .setAction(AINotificationService.ACTION_SHOW_DETAIL).putExtra("placeId", "P100").putExtra("num", 2);
        Robolectric.buildService(AINotificationService.class, intent).create().startCommand(0, 1);

        waitFor("question", () -> listener.events.contains("willReceiveNotification Coupon: Show this message at the counter for 10% off."));
        // Asserted only after the question has been recorded, so the refusal has already been
        // given when the missing dialog is checked.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void globalNotificationStopsAndRestartsThePushesOfAContact() {
        // Push is enabled so that a contact report can come back as a dialog; deviceUuid is the
        // name under which the server logs this device.
        String deviceUuid = registerDevice(options(AIBeaconManagerInitOption.Keys.PushNotificationEnabled, true));
        startActivity();
        HashMap<String, Object> contact = new HashMap<>();
        contact.put("unitId", "00020014");

        // Server lines from before this point are skipped. The false argument selects the server's
        // lines; UnityPluginTest passes true for the native side's lines.
        int before = serverLines().size();
        // The expected line shows that 3600 is a number of seconds.
        manager.stopGlobalNotification(3600);
        waitForLine("stop", false, before, "global notification of " + deviceUuid + " stopped for 3600 s");
        AIBeaconAPI.sendContactInfoApi(contact, null);
        // While notifications are stopped, the contact API answers 200 with an empty list, so
        // nothing is left to show.
        waitForLine("contact while stopped", false, before, "/Ab/ -> 200 []");

        manager.restartGlobalNotification();
        waitForLine("restart", false, before, "global notification of " + deviceUuid + " restarted");
        // After the restart, the same contact brings back the Gallery dialog.
        AIBeaconAPI.sendContactInfoApi(contact, null);
        waitForDialog("Gallery", "The gallery is open until 18:00.");
    }

    @Test
    public void globalNotificationCallsReportTheServersAnswer() {
        registerDevice(null);
        // Each call reports a map through into(outcome). The map is cleared to null before the
        // next call so that await picks up only the new answer.
        AtomicReference<Object> outcome = new AtomicReference<>();
        AIBeaconAPI.stopGrobalNotification(60, into(outcome));
        assertEquals(Boolean.TRUE, await("stop", outcome).get("result"));
        outcome.set(null);
        AIBeaconAPI.restartGrobalNotification(into(outcome));
        assertEquals(Boolean.TRUE, await("restart", outcome).get("result"));

        // Setting up again with a wrong API key makes the server refuse, and the restart then
        // reports result false instead of true.
        manager.setup(kAppId, "wrong-api-key", null);
        outcome.set(null);
        AIBeaconAPI.restartGrobalNotification(into(outcome));
        assertEquals(Boolean.FALSE, await("refused restart", outcome).get("result"));
    }
}
