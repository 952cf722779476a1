/*
 * Robolectric tests that take TutorialActivity through its whole setup and check what it leaves
 * behind: shared preferences, started services and activities, toasts, logs and pager state. Each
 * test starts in a fresh sandbox with empty preferences. Firebase storage reads resolve under a
 * temporary folder, and AsyncTasks run inline, so work the activity starts has finished when
 * launch returns. A test that needs a later launch first edits the preferences and then calls
 * launch again. Started services are read back in the order they were started.
 */
package talvizo.facebook.messenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.service.LiteServerConnectionService;
import talvizo.facebook.messenger.service.TestMessageUrlService;
import talvizo.facebook.messenger.util.AppPreferences;
import talvizo.facebook.messenger.util.StringUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // These are the same default preferences AppPreferences reads, so keys written here are
        // what the activity sees.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Storage reads resolve under this folder, which lets
        // remoteStylesheetReplacesTheBundledOne place a bucket file before a launch.
        System.setProperty(FirebaseStorage.ROOT_PROPERTY, storage.getRoot().getPath());
        // Runnable::run makes each AsyncTask execute on the calling thread, so its result exists
        // right after launch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private TutorialActivity launch() {
        // setup takes the activity through create, start and resume, so it is fully shown when
        // returned.
        return Robolectric.buildActivity(TutorialActivity.class).setup().get();
    }

    private static int art(ImageButton dot) {
        // The resource id the drawable was inflated from, which tells the selected dot from the
        // unselected one.
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    private Intent nextStartedService() {
        // Each call removes and returns the oldest service start not yet read, or null when none
        // is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void firstRunShowsTheTutorialPages() {
        TutorialActivity activity = launch();
        // A first launch stores when_first_time as a positive timestamp.
        assertTrue(prefs.getLong("when_first_time", 0) > 0);
        assertEquals(activity.getString(R.string.title1), ((TextView) activity.findViewById(R.id.tutorial_title)).getText().toString());
        assertEquals(R.drawable.selected_dot, art(activity.indicator1));
        assertEquals(View.VISIBLE, activity.skipButton.getVisibility());
        assertEquals(View.GONE, activity.loginButton.getVisibility());

        // Moving to page 1 moves the selected dot from indicator1 to indicator2.
        activity.pager.setCurrentItem(1);
        assertEquals(R.drawable.non_selected_dot, art(activity.indicator1));
        assertEquals(R.drawable.selected_dot, art(activity.indicator2));
        TutorialActivity.IntroPageTransformer transformer = new TutorialActivity.IntroPageTransformer();
        // An offset of 0.5 is halfway through a swipe; nothing is asserted, so this only checks
        // that the transformer runs on every page child.
        for (int i = 0; i < activity.pager.getChildCount(); i++) {
            transformer.transformPage(activity.pager.getChildAt(i), 0.5f);
        }

        // Skip lands on page 2, hides the dots and the skip button, and shows login.
        activity.skipButton.performClick();
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals(View.GONE, activity.viewPagerCountDots.getVisibility());
        assertEquals(View.GONE, activity.skipButton.getVisibility());
        assertEquals(View.VISIBLE, activity.loginButton.getVisibility());

        // A new launch also opens on page 2.
        assertEquals(2, launch().pager.getCurrentItem());
    }

    @Test
    public void laterLaunchRegistersAndGoesToMainActivity() {
        // commit writes synchronously, so the value is stored before the launch reads it.
        prefs.edit().putBoolean("first_time", false).commit();
        TutorialActivity activity = launch();
        // On a later launch, create_lite_notification registration starts first, then
        // TestMessageUrlService.
        assertEquals("create_lite_notification", nextStartedService().getAction());
        assertEquals(TestMessageUrlService.class.getName(), nextStartedService().getComponent().getClassName());
        // Advancing the main looper by one second runs work posted within that time, after which
        // MainActivity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // an upgraded user (set by the test alone: nothing in the app sets it) not yet registered as such
        prefs.edit().putBoolean("register_lite_notification_succeed", true).putBoolean("upgraded", true)
                .putString("user_name", "Ann").commit();
        // With the lite registration recorded, upgraded set and a user name stored, this launch
        // starts only update_upgrade_actions, as the null next start shows.
        launch();
        Intent update = nextStartedService();
        assertEquals(LiteServerConnectionService.class.getName(), update.getComponent().getClassName());
        assertEquals("update_upgrade_actions", update.getAction());
        assertNull(nextStartedService());
    }

    private void answerSignIn(TutorialActivity activity, int resultCode, Intent answer) {
        // Clicking login must start the sign-in activity for a result; its answer is then fed back
        // as if that activity had finished.
        activity.loginButton.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginButton.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(activity).receiveResult(signIn.intent, resultCode, answer);
    }

    @Test
    public void signInStoresTheUserAndOpensMainActivity() {
        TutorialActivity activity = launch();
        // An OK answer with user_id and access_token stores both, starts TestMessageUrlService and
        // sets a notification host.
        answerSignIn(activity, Activity.RESULT_OK, new Intent().putExtra("user_id", "1234").putExtra("access_token", "token-a"));
        assertEquals("1234", AppPreferences.INSTANCE.getUserId());
        assertEquals("token-a", AccessToken.getCurrentAccessToken().getToken());
        assertEquals(TestMessageUrlService.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals("http://203.0.113.10:8282", AppPreferences.INSTANCE.getNotificationHost());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPreferences.INSTANCE.isThisTheFirstTime());

        // A second sign-in as 1235 stores a different host than 1234 received, so the host follows
        // the user id.
        answerSignIn(launch(), Activity.RESULT_OK, new Intent().putExtra("user_id", "1235").putExtra("access_token", "token-b"));
        assertEquals("http://203.0.113.11:8282", AppPreferences.INSTANCE.getNotificationHost());
    }

    @Test
    public void signInCancelAndErrorShowToasts() {
        TutorialActivity activity = launch();
        // Cancel gives one toast; OK without extras gives the connection toast and stores no user
        // id.
        answerSignIn(activity, Activity.RESULT_CANCELED, null);
        assertEquals("Login Facebook to continue", ShadowToast.getTextOfLatestToast());
        answerSignIn(activity, Activity.RESULT_OK, new Intent());
        assertEquals("Please check your Internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(AppPreferences.INSTANCE.getUserId());
    }

    @Test
    public void remoteStylesheetReplacesTheBundledOne() throws Exception {
        TutorialActivity activity = launch();
        assertFalse(AppPreferences.INSTANCE.isDownloadRemoteCssSuccess());
        // Before any download, the bundled raw stylesheet is served, and it mentions user_name.
        assertTrue(StringUtils.readRawFile(R.raw.all_others_style_notop, activity).contains("user_name"));

        // A file in the bucket folder under the stylesheet's name makes the next launch download
        // it.
        File bucket = storage.newFolder("storage-bucket.example");
        Files.write(new File(bucket, "all_others_style_notop.css").toPath(), "body{color:red}".getBytes());
        launch();
        assertTrue(AppPreferences.INSTANCE.isDownloadRemoteCssSuccess());
        // 60_000 ms: the download time must fall within the last minute.
        assertTrue(AppPreferences.INSTANCE.getLastTimeDownloadCss() > System.currentTimeMillis() - 60_000);
        // readRawFile now returns the downloaded text in place of the bundled file.
        assertEquals("body{color:red}", StringUtils.readRawFile(R.raw.all_others_style_notop, activity));
    }

    @Test
    public void getKeyHashLogsEachSignatureOrTheError() throws Exception {
        TutorialActivity activity = launch();
        // A Signature built from hex 0a0b holds the bytes 10 and 11; their SHA digest, Base64
        // encoded with flag 0, is the expected log text.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        activity.getKeyHash();
        String hash = new String(Base64.encode(MessageDigest.getInstance("SHA").digest(new byte[]{10, 11}), 0));
        assertTrue(ShadowLog.getLogsForTag("hash key").stream().anyMatch(log -> log.msg.equals(hash)));

        // With the package gone, the lookup fails and the error is logged under name not found.
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        activity.getKeyHash();
        assertFalse(ShadowLog.getLogsForTag("name not found").isEmpty());
    }
}
