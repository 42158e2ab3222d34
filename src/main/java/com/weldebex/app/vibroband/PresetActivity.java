/*
 * Screen of vibration presets sent to the band through MiBand, with a pulsing icon that plays
 * while a preset runs. Five preset buttons each build a list of Vibration and Pause tasks for
 * startVibroPlan; the sixth calls startVibrate(1) instead. The stop button, the back button,
 * system back and the pay redirect all halt both the plan and the vibration. Users without the
 * "bayed" flag in "vibrobandConf" get ads and a countdown that, about 31 seconds later, closes
 * this screen and opens PayActivity.
 */
package com.weldebex.app.vibroband;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gigamole.library.PulseView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PresetActivity extends AppCompatActivity
{

	private Button buttonPreset1,
			buttonPreset2,
			buttonPreset3,
			buttonPreset4,
			buttonPreset5,
			buttonPreset6,
			buttonStop;

	private ImageView buttonBack;

	/**
	 * Obtained while the activity object is constructed, before onCreate runs, with the activity
	 * passed as the argument.
	 */
	MiBand miBand = MiBand.getInstance(this);

	private ConstraintLayout layout;
	private SharedPreferences sPrefNew;
	private AdView adView;
	private InterstitialAd interstitialad;
	private TextView textViewCounter;
	/**
	 * Seconds left on the free countdown; it is shown and decremented once per timer tick.
	 */
	private int timerCounter=30;

	private PulseView pulseView;

	/**
	 * Non-null only while the countdown runs; the back button, system back and the pay redirect
	 * each cancel it and reset it to null.
	 */
	Timer payTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preset);

		 sPrefNew= getSharedPreferences("vibrobandConf",MODE_PRIVATE);

		// initUI must run first, because the three calls after it use the views it looks up.
		initUI();
		initHandler();
		configPulse();
		applyBrightness();

		boolean isPayment=sPrefNew.getBoolean("bayed",false);

		// Ads and the countdown are set up only for unpaid users, so for paid users interstitialad
		// and payTimer stay null.
		if(isPayment==false) {

			adView = new AdView(this);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			adView.setAdSize(AdSize.BANNER);
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			layout.addView(adView);

			interstitialad = new InterstitialAd(this);
			interstitialad.setAdUnitId("YOUR_PRESET_INTERSTITIAL_AD_UNIT_ID");
			AdRequest adRequestInter = new AdRequest.Builder().build();
			interstitialad.loadAd(adRequestInter);

			startPayMessageNewTimer();
		}

	}




	@Override
	protected void onResume()
	{
		// Called before super here and again in onPostResume, so each return to this screen
		// requests the connection twice.
		miBand.forceConnection();
		super.onResume();
	}



	@Override
	protected void onPostResume()
	{
		miBand.forceConnection();
		super.onPostResume();
	}




	private void applyBrightness(){


		Drawable backgroundGradient ;

		// The getDrawable overload that takes a theme exists from Lollipop on; older versions use
		// the one-argument form.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){

			backgroundGradient = getResources().getDrawable(R.drawable.background_gradient,getTheme());

		}
		else{

			backgroundGradient = getResources().getDrawable(R.drawable.background_gradient);
		}
		// DISPLAY_WHITE defaults to true, so with no saved choice the screen is white; a saved
		// false selects the gradient.
		boolean brightness=sPrefNew.getBoolean(ConfigParametrs.DISPLAY_WHITE,true);


		if (!brightness) {

			layout.setBackground(backgroundGradient);
			layout.invalidate();
		} else {

			layout.setBackgroundColor(Color.WHITE);
			layout.invalidate();
		}

	}

	private void initUI(){

		buttonPreset1 = (Button)findViewById(R.id.buttonPreset1);
		buttonPreset2 = (Button)findViewById(R.id.buttonPreset2);
		buttonPreset3 = (Button)findViewById(R.id.buttonPreset3);
		buttonPreset4 = (Button)findViewById(R.id.buttonPreset4);
		buttonPreset5 = (Button)findViewById(R.id.buttonPreset5);
		buttonPreset6 = (Button)findViewById(R.id.buttonPreset6);

		buttonStop = (Button)findViewById(R.id.buttonStop);

		pulseView=(PulseView)findViewById(R.id.pv);

		buttonBack=(ImageView)findViewById(R.id.buttonBack);
		layout = (ConstraintLayout) findViewById(R.id.activPreset);
		textViewCounter=(TextView) findViewById(R.id.textCounter);

	}



	private void configPulse(){

		pulseView.setPulseColor(Color.BLACK);
		pulseView.setPulseCount(5);
		pulseView.setPulseMeasure(PulseView.PulseMeasure.WIDTH);
		pulseView.setIconHeight(200);
		pulseView.setIconWidth(200);
		pulseView.setIconRes(R.drawable.miband_little);
		pulseView.setPulseAlpha(70f);
		pulseView.setInterpolator(new LinearInterpolator());


	}
	
	private void initHandler(){

		buttonStop.setOnClickListener(new View.OnClickListener() 
		{
				@Override
				public void onClick(View p1)
				{
					// Stops the task plan, sends 0 to halt any current vibration, then stops the
					// pulse animation.
					miBand.stopVibroPlan();
					miBand.startVibrate(0);
					pulseView.finishPulse();

				}
			});
			
			buttonPreset1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1)
					{
						// Each preset is a Vibration/Pause cycle passed to startVibroPlan. Preset
						// 1 is Vibration(30) then Pause(200), presets 2 to 4 change the lengths,
						// and preset 5 uses two pairs.
						List<VibroTask> tasks = new ArrayList<>();
						tasks.add(new Vibration(30));
						tasks.add(new Pause(200));
						miBand.startVibroPlan(tasks);
						pulseView.startPulse();

						
					}
				});
				
				buttonPreset2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View p1)
					{
						List<VibroTask> tasks = new ArrayList<>();
						tasks.add(new Vibration(30));
						tasks.add(new Pause(100));
						miBand.startVibroPlan(tasks);
						pulseView.startPulse();
						
					}
				});
				
				buttonPreset3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View p1)
					{
						List<VibroTask> tasks = new ArrayList<>();
						tasks.add(new Vibration(150));
						tasks.add(new Pause(150));
						miBand.startVibroPlan(tasks);
						pulseView.startPulse();
						
					}
				});

				buttonPreset4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View p1)
					{
						List<VibroTask> tasks = new ArrayList<>();
						tasks.add(new Vibration(150));
						tasks.add(new Pause(70));
						miBand.startVibroPlan(tasks);
						pulseView.startPulse();

					}
				});
				
				buttonPreset5.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View p1)
						{
							List<VibroTask> tasks = new ArrayList<>();
							tasks.add(new Vibration(70));
							tasks.add(new Pause(150));
							tasks.add(new Vibration(200));
							tasks.add(new Pause(150));
							miBand.startVibroPlan(tasks);
							pulseView.startPulse();
							
						}
					});
				
				buttonPreset6.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View p1)
						{
							// Unlike the other presets, this sends 1 straight to startVibrate
							// instead of building a plan; the stop button's startVibrate(0) ends
							// it.
							miBand.startVibrate(1);
							pulseView.startPulse();
						}
					});
					

				buttonBack.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View p1)
						{
							miBand.startVibrate(0);
							miBand.stopVibroPlan();

							// Without this cancel, the timer thread would keep ticking after
							// finish and could still open PayActivity.
							if(payTimer!=null){

								payTimer.cancel();
								payTimer=null;
							}
							PresetActivity.this.finish();
						}
					});
	}

	@Override
	public void onBackPressed() {

		miBand.startVibrate(0);
		miBand.stopVibroPlan();
		if(payTimer!=null){

			payTimer.cancel();
			payTimer=null;
		}

		PresetActivity.this.finish();
		super.onBackPressed();
	}

	/**
	 * Ends the countdown, stops vibration and the pulse, closes this screen and opens PayActivity;
	 * the timer is cancelled first so no later tick calls this again.
	 */
	private void showPayDialog(){

		if(payTimer!=null){

			payTimer.cancel();
			payTimer=null;
		}

		miBand.stopVibroPlan();
		miBand.startVibrate(0);
		pulseView.finishPulse();

		this.finish();
		startActivity(new Intent(this,PayActivity.class));
	}

	private void startPayMessageNewTimer(){

		// The null check stops a second call from starting another timer.
		if (payTimer==null){
			payTimer = new Timer();
			// Ticks run on the Timer's own thread, so each tick posts to the UI thread before
			// touching views. The first tick comes after 1000 ms and then every 1000 ms after
			// that.
			payTimer.scheduleAtFixedRate(new TimerTask() {

				public void run() {


					PresetActivity.this.runOnUiThread(new Runnable() {
						public void run() {

							showTextCounter();
							textViewCounter.setText(String.valueOf(timerCounter));


							if(timerCounter<1){

								showPayDialog();

							}

							// Decremented after the check, so ticks show 30, 29, down to 0, and
							// the tick that shows 0 triggers showPayDialog, roughly 31 seconds
							// after the start.
							timerCounter--;

						}
					});
				}

			}, 1000, 1000);
		}
	}

	private void showTextCounter(){

		// Runs the alpha animation on the counter at each tick; the listener sets the view
		// INVISIBLE when the animation ends.
		Animation anim = AnimationUtils.loadAnimation(PresetActivity.this, R.anim.alpha);
		textViewCounter.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				textViewCounter.setVisibility(View.INVISIBLE);
			}
		});
	}


}
