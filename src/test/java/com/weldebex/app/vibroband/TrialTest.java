/*
 * Checks the trial and purchase rules of the app's screens. checkTrialScreens opens the
 * remote-type screen and three timed screens, expects an AdView in each one's R.id.linearLayout
 * exactly when unpaid, and sets each countdown field to 0. When the wait ends, unpaid screens must
 * have started PayActivity and paid ones nothing. The purchase test records the pro purchase
 * before its paid pass, and the donation test checks that a donation leaves the paid flag false.
 */
package com.weldebex.app.vibroband;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.weldebex.app.vibroband.TestApp.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    /**
     * Looks only at direct children of that container; the cast assumes the view is a ViewGroup.
     */
    private static boolean showsBanner(Activity screen) {
        ViewGroup banner = (ViewGroup) screen.findViewById(R.id.linearLayout);
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof AdView) return true;
        }
        return false;
    }

    /** Opens the trial screens with their countdowns at the last second and checks the banner and where each goes. */
    private static void checkTrialScreens(boolean paid) throws Exception {
        assertEquals(!paid, showsBanner(Robolectric.setupActivity(SelectRemControlTypeActivity.class)));
        List<Activity> screens = new ArrayList<>();
        for (Class<? extends Activity> type : List.of(PresetActivity.class, AudioActivity.class, RemoteInternetActivity.class)) {
            Activity screen = Robolectric.setupActivity(type);
            assertEquals(!paid, showsBanner(screen));
            // getDeclaredField finds timerCounter only if the screen class itself declares it; an
            // inherited field makes it throw NoSuchFieldException.
            Field counter = type.getDeclaredField("timerCounter");
            counter.setAccessible(true);
            counter.set(screen, 0);
            screens.add(screen);
        }
        // Waits 1.5 s of wall-clock time, then runs the main looper's due tasks without moving its
        // clock, and only after that reads each screen's next started intent.
        Thread.sleep(1500);
        TestApp.idle(0);
        for (Activity screen : screens) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (paid) {
                assertNull(next);
            } else {
                assertEquals(PayActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }

    @Test
    public void unpaidScreensShowTheBannerAndCountDownToThePayScreen() throws Exception {
        checkTrialScreens(false);
    }

    @Test
    public void boughtProSetsTheFlagRestartsTheAppAndEndsTheTrial() throws Exception {
        PayActivity pay = Robolectric.setupActivity(PayActivity.class);
        assertTrue(pay.findViewById(R.id.btnPay).isEnabled());
        // Calls the purchase callback directly with null details, so no billing flow runs; the
        // asserts expect a thank-you toast and a restart of MainActivity.
        pay.onProductPurchased("vibro_band_pro", null);
        assertEquals(pay.getString(R.string.thank_your_purchase), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        // A new PayActivity with btnPay disabled shows the purchase outlived the first screen,
        // which the paid pass below depends on.
        assertFalse(Robolectric.setupActivity(PayActivity.class).findViewById(R.id.btnPay).isEnabled());
        checkTrialScreens(true);
    }

    @Test
    public void donationIsConsumedWithThanksAndCloseLeaves() {
        PayActivity pay = Robolectric.setupActivity(PayActivity.class);
        pay.onProductPurchased("donate5", null);
        assertEquals(pay.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pay).getNextStartedActivity());
        // Mode 0 is private mode; a donation must not set BAYED.
        assertFalse(pay.getSharedPreferences("vibrobandConf", 0).getBoolean(ConfigParametrs.BAYED, false));
        // click presses the first view whose text contains "Close", ignoring case.
        click(pay, "Close");
        assertTrue(pay.isFinishing());
    }
}
