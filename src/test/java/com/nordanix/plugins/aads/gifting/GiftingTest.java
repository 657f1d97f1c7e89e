/*
 * Drives the gifting flow the way Unity does, against a CampaignServer that runs inside the test.
 * setUp builds the installer activity that hosts Unity, gives its phone a US SIM and points
 * UnityGifting at the server. launch calls Gifting.launch, builds GiftingActivity from the intent
 * the host started, and polls until banners or an alert are drawn. redeem clicks a banner, enters
 * a code and submits it. Results are read from the UnityMessages rule, toasts, views and the
 * server's state. tearDown destroys the screen, then Gifting, and stops the server last.
 */
package com.nordanix.plugins.aads.gifting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.UnityMessages;
import com.nordanix.plugins.aads.gifting.server.CampaignServer;
import com.nordanix.plugins.aads.unity.UnityGifting;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Gifting as Unity drives it: UnityGifting.init, Gifting.launch, then the screen against the stub campaign server. */
@RunWith(RobolectricTestRunner.class)
public class GiftingTest {
    /**
     * Campaign end time in seconds; the list test multiplies it by 1000 to format it, and the
     * second campaign ends 86400 seconds, one day, later.
     */
    private static final long END = 1798761600L;

    /**
     * Collects what is sent to Unity as "object method argument" strings, for example "Gifts
     * OnGiftingClosed " with an empty argument, so a test can compare the whole sequence.
     */
    @Rule
    public UnityMessages unity = new UnityMessages();

    /**
     * JUnit makes a new instance for each test, so every test gets its own server, with no
     * campaigns or codes until it adds them.
     */
    private final CampaignServer server = new CampaignServer();
    private Activity unityActivity;
    /**
     * Null until launch builds the screen; tests that destroy the screen themselves set this back
     * to null so tearDown does not destroy it a second time.
     */
    private ActivityController<GiftingActivity> gifting;

    @Before
    public void setUp() throws Exception {
        unityActivity = Robolectric.buildActivity(AUnityInstallerActivity.class).setup().get();
        // The SIM country is "US", while the success and failure messages expected below end with
        // "us" in lowercase.
        shadowOf((TelephonyManager) unityActivity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("US");
        // "Gifts" is the object name that every expected message starts with, and the server's URL
        // is where campaigns and code results come from.
        UnityGifting.init("Gifts", server.getUrl(), "release");
        Gifting.getCurrentCountryISO();
    }

    @After
    public void tearDown() {
        if (gifting != null) {
            gifting.destroy();
        }
        Gifting.destroy();
        server.stop();
    }

    /** Launches the screen and waits for the list, or the alert, to be drawn. */
    private GiftingActivity launch(final int banners) throws Exception {
        Gifting.launch();
        // The screen is built from the very intent Gifting.launch started on the host, so its
        // extras reach GiftingActivity; setup runs it through create, start and resume.
        gifting = Robolectric.buildActivity(GiftingActivity.class, shadowOf(unityActivity).getNextStartedActivity()).setup();
        final GiftingActivity activity = gifting.get();
        // Loading counts as done when the expected number of banners is drawn and no progress bar
        // is left; the alert case covers launches that have no usable campaign.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || (views(activity, ImageButton.class).size() == banners && views(activity, ProgressBar.class).isEmpty()));
        return activity;
    }

    private void redeem(final GiftingActivity activity, long campaignId, String code) throws Exception {
        // Banner ids equal campaign ids, as the list test checks, so the long id is cast to find
        // the banner; view 69 is then the code field and view 79 the submit button.
        activity.findViewById((int) campaignId).performClick();
        ((EditText) activity.findViewById(69)).setText(code);
        final View button = activity.findViewById(79);
        button.performClick();
        // The wait ends at once if the button is enabled right after the click, so it only waits
        // out a request while the click leaves the button disabled; a success ends with the screen
        // finishing.
        waitFor(() -> activity.isFinishing() || button.isEnabled());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, about ten seconds of sleep, with the condition checked before each
        // round; each round idles the main looper to run what was posted to it, then sleeps 20 ms
        // so other threads can progress.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If the condition still fails after the last round, the test fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /**
     * Gathers every view of the type in the activity's window by depth-first pre-order from the
     * decor view, so views come in layout order; the list test relies on this for banner 7 to come
     * before banner 8.
     */
    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The loop condition checks instanceof on every pass, so a plain View adds only itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    @Test
    public void showsTheCampaignListWithBannersAndEndDates() throws Exception {
        // Two campaigns end a day apart, so each gets its own "Ends" line.
        server.addCampaign(7, "Winter Gems", END);
        server.addCampaign(8, "Spring Coins", END + 86400);

        GiftingActivity activity = launch(2);

        List<ImageButton> banners = views(activity, ImageButton.class);
        assertEquals(7, banners.get(0).getId());
        assertEquals(8, banners.get(1).getId());
        List<String> texts = new ArrayList<String>();
        for (TextView view : views(activity, TextView.class)) {
            texts.add(view.getText().toString());
        }
        // The expected lines are built here from END in milliseconds with this pattern and the
        // default time zone, so the screen's text has to match both.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Choose a gift campaign",
                "Ends " + format.format(END * 1000L), "Ends " + format.format((END + 86400) * 1000L))));
    }

    @Test
    public void redeemsAGoodCodeAndReportsItToUnity() throws Exception {
        server.addCampaign(7, "Winter Gems", END);
        // The code carries reward type "gems" and amount "250", which come back in the success
        // message after the code and campaign id 7.
        server.addCode("WINTER-7Q2K", "gems", "250");
        GiftingActivity activity = launch(1);

        redeem(activity, 7, "WINTER-7Q2K");
        assertTrue(activity.isFinishing());
        // OnGiftingClosed, with an empty argument, is expected as the last message, after the
        // screen is destroyed here.
        gifting.destroy();
        gifting = null;

        assertEquals(Arrays.asList("Gifts OnGiftingCampaignClicked Winter Gems", "Gifts OnGiftingSuccess WINTER-7Q2K|7|gems|250|us",
                "Gifts OnGiftingClosed "), unity.messages());
    }

    @Test
    public void reportsABadCodeAsFailureAndReturnsToTheList() throws Exception {
        server.addCampaign(7, "Winter Gems", END);
        GiftingActivity activity = launch(1);

        // No codes were added to the server, so "NOPE" is refused with error 1; the failure
        // message carries the code, that number, a reason text and the country.
        redeem(activity, 7, "NOPE");

        assertFalse(activity.isFinishing());
        assertEquals("This code cannot be redeemed (error 1).", ShadowToast.getTextOfLatestToast());
        // A banner that is still drawn shows the screen went back to its list instead of closing.
        assertEquals(1, views(activity, ImageButton.class).size());
        assertEquals(Arrays.asList("Gifts OnGiftingCampaignClicked Winter Gems", "Gifts OnGiftingFailure NOPE|1|Code NOPE is not valid|us"),
                unity.messages());
    }

    @Test
    public void aCodeThatDoesNotReachTheServerCanBeTriedAgain() throws Exception {
        server.addCampaign(7, "Winter Gems", END);
        GiftingActivity activity = launch(1);
        // The server is stopped only after the list has loaded, so only the redeem request fails
        // to connect.
        server.stop();

        redeem(activity, 7, "AUTUMN-3X");

        assertFalse(activity.isFinishing());
        assertEquals("The gift server cannot be reached. Please try again.", ShadowToast.getTextOfLatestToast());
        // The typed code stays in the field for another try, and Unity gets no failure message,
        // only the earlier click.
        assertEquals("AUTUMN-3X", ((EditText) activity.findViewById(69)).getText().toString());
        assertEquals(Arrays.asList("Gifts OnGiftingCampaignClicked Winter Gems"), unity.messages());
    }

    @Test
    public void markUsedAndPingsReachTheServer() throws Exception {
        server.addCode("SPRING-K7", "coins", "40");
        server.addCode("ALEX39AXK2", "coins", "1");

        // A code is expected to leave the server once it is marked used; ALEX39AXK2 is never
        // marked, and massPingServer alone is expected to remove it.
        Gifting.markUsed("SPRING-K7");
        waitFor(() -> !server.hasCode("SPRING-K7"));
        Gifting.massPingServer();
        waitFor(() -> !server.hasCode("ALEX39AXK2"));
    }

    @Test
    public void noCampaignsOrABadOneShowTheClosingAlert() throws Exception {
        // Round 0 has no campaign at all and round 1 has one campaign with a null name; both must
        // end in the same alert.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                // A campaign without a name, which the parser refuses.
                server.addCampaign(9, null, END);
            }
            GiftingActivity activity = launch(0);

            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("No gift campaigns are running right now.", shadowOf(alert).getMessage().toString());
            // Idling after the neutral button's click runs its handling before isFinishing is
            // checked.
            alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // Without the reset, the next round's launch would find this round's dialog as the
            // latest and stop waiting at once.
            ShadowAlertDialog.reset();
            gifting.destroy();
            gifting = null;
        }
    }

    @Test
    public void cacheKeepsOnlyCurrentBannersOfTheRightSize() throws Exception {
        server.addCampaign(7, "Winter Gems", END);
        // Banner files in this cache directory are named by the Base64, without padding or line
        // breaks, of a key such as "http/7-small.png".
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.nordanix.plugins/files/tmp");
        cache.mkdirs();
        // Campaign 6 is not on the server, so its file counts as stale.
        File stale = new File(cache, Base64.encodeToString("http/6-small.png".getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
        // Campaign 7 is on the server, but its file holds only three bytes, far fewer than a
        // banner.
        File truncated = new File(cache, Base64.encodeToString("http/7-small.png".getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
        // A name that is not such a key, which the cleanup must leave alone.
        File other = new File(cache, "notes.txt");
        for (File file : new File[] { stale, truncated, other }) {
            Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        }

        launch(1);

        // The stale file is deleted and the unrelated one kept, and campaign 7's file is rewritten
        // with a real banner whose first four bytes are the PNG signature, 0x89 followed by "PNG".
        assertFalse(stale.exists());
        assertTrue(other.exists());
        byte[] banner = Files.readAllBytes(truncated.toPath());
        assertEquals((byte) 0x89, banner[0]);
        assertArrayEquals("PNG".getBytes(), Arrays.copyOfRange(banner, 1, 4));
    }
}
