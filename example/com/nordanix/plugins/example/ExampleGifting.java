/*
 * Runs the gifting flow against a local CampaignServer seeded with two campaigns and one
 * redeemable code. It sets the SIM country, points UnityGifting at the server's URL and launches
 * the gifting screen from Unity's activity. It waits until the list has laid out, prints it, then
 * enters the code and clicks the view with id 79, as the "redeem" line says, and waits for the
 * screen to finish. run wraps any exception from show in an IllegalStateException.
 */
package com.nordanix.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordanix.plugins.aads.gifting.Gifting;
import com.nordanix.plugins.aads.gifting.GiftingActivity;
import com.nordanix.plugins.aads.gifting.server.CampaignServer;
import com.nordanix.plugins.aads.unity.UnityGifting;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** aads/gifting: the campaign list from the campaign server, then one code redeemed in it. */
public class ExampleGifting {
    public static void run(Activity unity) {
        try {
            show(unity);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity unity) throws Exception {
        System.out.println("== aads/gifting: campaign list and one redeemed code");
        CampaignServer server = new CampaignServer();
        server.addCampaign(7, "Winter Gems", 1798761600L);
        server.addCampaign(8, "Spring Coins", 1806537600L);
        server.addCode("WINTER-7Q2K", "gems", "250");
        // The device's SIM country, which getCurrentCountryISO reads first.
        shadowOf((TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("US");

        UnityGifting.init("GiftingListener", server.getUrl(), "release");
        System.out.println("getCurrentCountryISO: " + Gifting.getCurrentCountryISO());
        Gifting.setGWalletID("g-5521-0042");
        Gifting.launch();
        // Gifting.launch only records a start on Unity's activity; the screen is built from that
        // recorded intent.
        ActivityController<GiftingActivity> screen = Robolectric.buildActivity(GiftingActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        final GiftingActivity gifting = screen.get();
        // print shows each banner's id as its campaign id, so view 8 is campaign 8's banner. It
        // appears and gets a width only after the list arrives and a layout pass runs, so the wait
        // is for width > 0 before sizes are printed.
        waitFor(() -> gifting.findViewById(8) != null && gifting.findViewById(8).getWidth() > 0);
        print(gifting.findViewById(android.R.id.content));

        gifting.findViewById(7).performClick();
        ((EditText) gifting.findViewById(69)).setText("WINTER-7Q2K");
        System.out.println("redeem WINTER-7Q2K");
        gifting.findViewById(79).performClick();
        waitFor(gifting::isFinishing);
        screen.destroy();
        Gifting.destroy();
        server.stop();
    }

    /** Runs the screen's posted work until the condition holds, for 10 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep bound the wait at about 10 s. Each round drains the
        // main looper and sleeps, giving background work time to post more.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked again after the loop, so a condition met on the last round does
        // not count as a timeout.
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("timed out");
        }
    }

    /** The list as a player sees it: the title, then each banner and its end date. */
    private static void print(View view) {
        // The walk is depth-first in child order, so lines come out in view-tree order; TextViews
        // with no text print nothing.
        if (view instanceof ImageButton) {
            System.out.println("  banner of campaign " + view.getId() + ", " + view.getWidth() + "x" + view.getHeight() + " px");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Putting the instanceof test in the loop condition makes leaf views end the recursion
        // with no separate check.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
