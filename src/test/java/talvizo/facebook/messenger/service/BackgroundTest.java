/*
 * Robolectric tests for the background pieces: the boot receiver's alarm and ongoing notification,
 * registration with the notification host, the feed reader and the user-name lookup. The feed and
 * registration test runs a NotificationServer built with port 0 and reads its port back. The real
 * services then reach it through the stored notification host. Services are built with
 * Robolectric, and their onHandleIntent is called directly on the test thread, so each call has
 * finished when the next line runs.
 */
package talvizo.facebook.messenger.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

import notificationserver.NotificationServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.util.AppPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public TemporaryFolder feeds = new TemporaryFolder();
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // Clears the receiver's static alarm manager so that no test starts with one kept from an
        // earlier test.
        BootDeviceBroadcastReceiver.alarmMgr = null;
        // The feed file written below, 100.xml, is named after this id.
        AppPreferences.INSTANCE.setUserId("100");
    }

    private void register(String action) {
        // onHandleIntent is called directly, bypassing the service's own worker thread.
        Robolectric.buildService(LiteServerConnectionService.class).create().get().onHandleIntent(new Intent(action));
    }

    private void readFeed() {
        Robolectric.buildService(ReadRssService.class).create().get().onHandleIntent(new Intent());
    }

    @Test
    public void bootSetsTheAlarmAndTheQuickBar() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Screen-on schedules nothing; only boot completed sets the alarm.
        new BootDeviceBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        new BootDeviceBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The repeat interval equals the fifteen-minute default of getSyncInterval, and the
        // alarm's intent starts ReadRssService.
        assertEquals(15 * 60 * 1000L, alarm.interval);
        assertEquals(ReadRssService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Notification quickBar = notifications.getActiveNotifications()[0].getNotification();
        // FLAG_ONGOING_EVENT marks the quick-bar notification as one the user cannot swipe away.
        assertTrue((quickBar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("talvizo.facebook.messenger.activity.MainActivity",
                shadowOf(quickBar.contentIntent).getSavedIntent().getComponent().getClassName());
        // cancelAlarm removes the scheduled alarm again.
        BootDeviceBroadcastReceiver.cancelAlarm(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void registrationAndFeedNotifications() throws Exception {
        // &amp; in the XML reaches the service as &, so each link ends with &refid=1.
        String item = "<item><title>%s</title><link>https://m.facebook.com/%s&amp;refid=1</link></item>";
        Files.write(new File(feeds.getRoot(), "100.xml").toPath(), ("<rss version=\"2.0\"><channel>"
                + String.format(item, "Ann wrote", "messages/read/?tid=1") + String.format(item, "Ann wrote again", "messages/read/?tid=1")
                + String.format(item, "Bob liked", "story.php?id=2") + "</channel></rss>").getBytes());
        NotificationServer server = new NotificationServer(0, feeds.getRoot());
        AppPreferences.INSTANCE.setNotificationHost("http://127.0.0.1:" + server.getPort());
        // Before registration, the read posts nothing.
        readFeed();
        assertEquals(0, notifications.getActiveNotifications().length);

        register("create_lite_notification");
        register("update_upgrade_actions");
        assertTrue(AppPreferences.INSTANCE.isRegisterLiteNotificationSucceed() && AppPreferences.INSTANCE.isRegisterUpgradedUserSucceed());
        // The two Ann items share the id of messages/read/?tid=1, so three items give two
        // notifications: one message id and one other id.
        readFeed();
        assertEquals(2, notifications.getActiveNotifications().length);
        assertEquals(1, FacebookLightApplication.messageCount);
        assertEquals(1, FacebookLightApplication.notificationCount);
        String link = "https://m.facebook.com/messages/read/?tid=1&refid=1";
        // Its PendingIntent carries the full link, &refid=1 included, not just the hashed part.
        Intent open = shadowOf(shadowOf(notifications).getNotification(link.split("&")[0].hashCode()).contentIntent).getSavedIntent();
        assertEquals("from_notification", open.getAction());
        assertEquals(link, open.getStringExtra("url_from_notification"));

        notifications.cancelAll();
        // A feed cut off inside a title makes parsing fail, and the stopped server makes the next
        // request fail. Both reads leave no notification and keep the counts from the last good
        // read.
        Files.write(new File(feeds.getRoot(), "100.xml").toPath(), "<rss><channel><item><title>x".getBytes());
        readFeed();
        server.stop();
        readFeed();
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(1, FacebookLightApplication.messageCount);

        AppPreferences.INSTANCE.setRegisterLiteNotificationSucceed(false);
        // With the server stopped, registration fails, so the flag stays false.
        register("create_lite_notification");
        assertFalse(AppPreferences.INSTANCE.isRegisterLiteNotificationSucceed());
    }

    @Test
    public void userNameIsReadWithTheAccessToken() throws Exception {
        MockWebServer graph = new MockWebServer();
        // The first answer gives the user; the second is a 500 error.
        graph.enqueue(new MockResponse().setBody("{\"id\":\"100\",\"name\":\"Ann Lee\"}"));
        graph.enqueue(new MockResponse().setResponseCode(500));
        // The url is stored without its trailing slash, since the request path is joined as /me.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("graph_host", graph.url("").toString().replaceAll("/$", "")).commit();
        TestMessageUrlService service = Robolectric.buildService(TestMessageUrlService.class).create().get();
        AccessToken.setCurrentAccessToken(null);
        // With no access token, no request reaches the graph host.
        service.onHandleIntent(new Intent());
        assertEquals(0, graph.getRequestCount());

        AccessToken.setCurrentAccessToken(new AccessToken("tok", "100"));
        service.onHandleIntent(new Intent());
        // The token travels as the access_token query parameter of /me.
        assertEquals("/me?access_token=tok", graph.takeRequest().getPath());
        assertEquals("Ann Lee", AppPreferences.INSTANCE.getUserName());
        AppPreferences.INSTANCE.setUserName(null);
        // A 500 answer leaves the cleared user name null.
        service.onHandleIntent(new Intent());
        assertNull(AppPreferences.INSTANCE.getUserName());
        graph.shutdown();
    }
}
