/*
 * Robolectric tests of screen-to-screen navigation: each button is pressed through TestApp.click,
 * and each opened screen is checked with TestApp.open. The first test follows the start screen's
 * buttons and shows how its two switches carry over, one as an intent extra and one through the
 * stored preference. The second covers the remote-type screen, including the store link and its
 * web fallback.
 */
package com.weldebex.app.vibroband;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.weldebex.app.vibroband.TestApp.click;
import static com.weldebex.app.vibroband.TestApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void startScreenOpensTheScreensWithItsSwitches() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((Switch) main.findViewById(R.id.switchPhoneVibration)).setChecked(true);
        click(main, "Audio");
        // The checked phone-vibration switch must arrive as the phoneVibration extra; the false
        // default passed here makes a missing extra fail the test.
        assertTrue(open(main, AudioActivity.class).getIntent().getBooleanExtra("phoneVibration", false));

        click(main, "Presets");
        // With the display-white preference at its default of true, the preset screen's background
        // is plain white.
        assertEquals(Color.WHITE, ((ColorDrawable) open(main, PresetActivity.class).findViewById(R.id.activPreset).getBackground()).getColor());
        ((Switch) main.findViewById(R.id.switchDisplayWhite)).setChecked(false);
        click(main, "Presets");
        // Unchecking the switch stores false at once, so the next preset screen gets a gradient
        // background instead.
        assertTrue(open(main, PresetActivity.class).findViewById(R.id.activPreset).getBackground() instanceof GradientDrawable);

        click(main, "Remote control");
        open(main, SelectRemControlTypeActivity.class);
    }

    @Test
    public void remoteTypeScreenOpensWifiInternetAndTheStorePage() {
        SelectRemControlTypeActivity select = Robolectric.setupActivity(SelectRemControlTypeActivity.class);
        click(select, "Wi-Fi Direct");
        open(select, RemoteWifiActivity.class);
        click(select, "Internet");
        open(select, RemoteInternetActivity.class);

        click(select, "Remote control app");
        // The first attempt starts the store app's market URI for the companion package.
        assertEquals("market://details?id=com.weldebex.app.vibrobandrc", shadowOf(select).getNextStartedActivity().getDataString());

        String page = "https://play.google.com/store/apps/details?id=com.weldebex.app.vibrobandrc";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Browser";
        // Only a browser is registered, and only for the web page, and Robolectric is told to
        // check that started activities resolve; the market URI then cannot resolve, so the second
        // click must fall back to the web page.
        shadowOf(select.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(select, "Remote control app");
        assertEquals(page, shadowOf(select).getNextStartedActivity().getDataString());
    }
}
