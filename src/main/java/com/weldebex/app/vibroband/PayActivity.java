/*
 * Screen for buying the pro upgrade or a donation through Google Play billing, with ads shown
 * until a pro purchase is recorded. onCreate wires the buttons and starts a BillingProcessor with
 * this activity as its handler. It then reads the "bayed" flag from the "vibrobandConf"
 * preferences to choose between adding a banner and disabling the pay button. Purchase results
 * come back through onActivityResult into the processor and on to onProductPurchased, which writes
 * that flag; PresetActivity reads the same flag.
 */
package com.weldebex.app.vibroband;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.weldebex.app.vibroband.Utils.Toaster;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class PayActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler
{

    /**
     * Play product IDs: the three donate products are consumed after purchase, while the pro
     * product is kept as the unlock.
     */
    private static final String PRODUCT_DONATE2 = "donate2";
    private static final String PRODUCT_DONATE5 = "donate5";
    private static final String PRODUCT_DONATE10 = "donate10";
    private static final String PRODUCT_PRO = "vibro_band_pro";
    private BillingProcessor bp;
    private Button buttonPay;
    private Button buttonClose;
    private SharedPreferences sPref ;
    private AdView adView;
    private InterstitialAd interstitialad;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

		buttonPay = (Button)findViewById(R.id.btnPay);
		buttonClose = (Button)findViewById(R.id.btnClose);

		buttonInitListener();

		  // The processor must exist before any purchase call; initialize starts its connection,
		  // which is reported through onBillingInitialized.
		  bp = BillingProcessor.newBillingProcessor(this,          "YOUR_GOOGLE_PLAY_LICENSE_KEY",this);
             bp.initialize();

        sPref = getSharedPreferences("vibrobandConf",MODE_PRIVATE);


        boolean isPayment=sPref.getBoolean("bayed",false);

        // Unpaid users get a banner appended to linearLayout; paid users get no banner and a
        // disabled pay button, so that button cannot start a second pro purchase.
        if(isPayment==false){

            adView = new AdView(this);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adView.setAdSize(AdSize.BANNER);
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            layout.addView(adView);
        }

        else
        {
            buttonPay.setEnabled(false);
        }

        // The interstitial is loaded whatever the flag says, but the close button only shows it to
        // unpaid users.
        interstitialad = new InterstitialAd(this);
        interstitialad.setAdUnitId("YOUR_PAY_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequestInter = new AdRequest.Builder().build();
        interstitialad.loadAd(adRequestInter);



	}
	private void buttonInitListener(){

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finish only schedules the activity's end, so the code below still runs and the
                // interstitial can appear as the screen closes.
                PayActivity.this.finish();

                boolean isPayment=sPref.getBoolean("bayed",false);
                if(isPayment==false){

                    // If the ad has not finished loading, closing only logs and no ad is shown.
                    if (interstitialad.isLoaded()) {
                        interstitialad.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                }
            }
        });

        buttonPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bp.purchase(PayActivity.this,PRODUCT_PRO);


            }
        });
	}




    @Override
    public void onBillingInitialized()
    {
        Log.d("Vibroband.Biling", "On Billing Initialaized");
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details)
    {
        // A pro purchase unlocks the app; any other product is handled as a donation.
        boolean pr_pro=productId.equals(PRODUCT_PRO);

        if(pr_pro) {

            // apply writes the flag asynchronously, then the launcher activity is restarted with
            // FLAG_ACTIVITY_CLEAR_TOP so screens above it are cleared and the flag is read again.
            sPref.edit().putBoolean("bayed", true).apply();
            Toaster.showMessage(this, getString(R.string.thank_your_purchase));

            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(mStartActivity);
        }

        else{
                // Consuming the donation product lets the user buy it again later.
                bp.consumePurchase(productId);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.thanks), Toast.LENGTH_LONG).show();
            }
    }

    @Override
    public void onPurchaseHistoryRestored()
    {

    }

    /**
     * Billing errors are ignored, so a failed purchase shows the user no message.
     */
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error)
    {

    }

    @Override
    public void onDestroy()
    {
        if (bp != null)
        {
            // Releases the billing connection before the activity is torn down.
            bp.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase flow returns here; the processor handles its own request codes (calling
        // onProductPurchased on success), and any other result falls through to the default
        // handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each donate method is public and takes one View, the signature that an android:onClick
     * layout attribute calls.
     */
    public void clickDonate2(View view) {
        bp.purchase(PayActivity.this, PRODUCT_DONATE2);
    }

    public void clickDonate5(View view) {
        bp.purchase(PayActivity.this, PRODUCT_DONATE5);
    }

    public void clickDonate10(View view) {
        bp.purchase(PayActivity.this, PRODUCT_DONATE10);
    }

    /**
     * Back is swallowed, so the screen is left only through the close button or the relaunch after
     * a pro purchase.
     */
    @Override
    public void onBackPressed() {}


}
