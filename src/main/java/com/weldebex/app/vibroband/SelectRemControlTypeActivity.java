/*
 * Entry screen for choosing how this device is remote-controlled: Wi-Fi Direct opens
 * RemoteWifiActivity and Internet opens RemoteInternetActivity. A banner ad is added unless the
 * bayed preference is true. A Play Store button opens the remote-control app's listing.
 */
package com.weldebex.app.vibroband;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SelectRemControlTypeActivity extends AppCompatActivity {

    private SharedPreferences sPref;
    private AdView adView;
    private InterstitialAd interstitialad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_rem_control_type);

        sPref = getSharedPreferences("vibrobandConf", MODE_PRIVATE);

        // The same vibrobandConf flag that RemoteInternetActivity checks.
        if (!sPref.getBoolean("bayed", false)) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.BANNER);

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
            AdRequest adRequest1 = new AdRequest.Builder().build();
            adView.loadAd(adRequest1);
            linearLayout.addView(adView);
        }
    }

    public void clickWifiDirect(View view) {
        // Starts the chosen screen on top without finishing this one, so back returns here.
        startActivity(new Intent(getBaseContext(), RemoteWifiActivity.class));
    }

    public void clickInternet(View view) {
        startActivity(new Intent(getBaseContext(), RemoteInternetActivity.class));
    }

    public void clickGoToGooglePlay(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.weldebex.app.vibrobandrc")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.weldebex.app.vibrobandrc")));
        }
    }

}
