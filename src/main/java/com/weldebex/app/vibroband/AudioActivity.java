/*
 * Turns microphone loudness into band vibration. A Start tap, once RECORD_AUDIO is granted, runs
 * the shared AudioMeter on a new thread whose readings reach a main-thread Handler. The Handler
 * shows each reading and, above the seek bar threshold, vibrates the band (and the phone if the
 * intent asked) while pulsing the animation. Stop clears isRecord and ends the meter loop. Without
 * the stored purchase flag, ads load and a one-second countdown ends by closing the screen and
 * opening PayActivity. Both back paths stop the meter and cancel the countdown.
 */
package com.weldebex.app.vibroband;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gigamole.library.PulseView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class AudioActivity extends AppCompatActivity {
	 private ImageView buttonBack;
	 
     /**
      * Countdown timer for the unpaid mode; null when not running, and set back to null wherever
      * it is cancelled so startPayMessageNewTimer can tell.
      */
     Timer T;	 
	private Button buttonStart;

	private Button buttonStop;
	private ProgressBar progressBarAmplitude;
    private TextView textViewAmplitude;
    private SeekBar seekBarAmplitude;
    private MiBand miBand;
    /**
     * Gate read by the amplitude Handler: readings that arrive while false are ignored.
     */
    private boolean isRecord;
    private boolean phoneVibrationIsChecked;
	private int amplitude;
    private int threshold;
	/**
	 * Static, so one meter outlives each activity instance; created on the first Start and reused
	 * afterwards.
	 */
	private static AudioMeter audioMeter;
	private PulseView pulseView;
	private SharedPreferences sPrefNew;
	
    /**
     * True once a Start tap has forced the band connection; cleared in onResume so each return to
     * the screen forces it again.
     */
    private boolean isForced = false;
    private TextView textViewCounter;
	ConstraintLayout audioLayout;
	
	PhoneVibration phoneVibration;
	private AdView adView;
	private InterstitialAd interstitialad;
	
	private int timerCounter = 30;

    /**
     * Shared by the permission request and the settings launch, so both results reach the
     * microphone checks.
     */
    private static final int REQUEST_AUDIO_RECORD_STATE = 10001;
    private static final String RECORD_AUDIO_STATE_PERMISSION = "android.permission.RECORD_AUDIO";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        
    	// Preferences are opened first because initUI's applyBrightness reads them; initUI in turn
    	// must precede initHandler and configPulse, which use the views it looks up.
    	sPrefNew = getSharedPreferences( "vibrobandConf", MODE_PRIVATE );
        init();
        initUI();
        initHandler();
        configPulse();
        miBand.forceConnection();
        phoneVibrationIsChecked = getIntent().getBooleanExtra("phoneVibration", false);
		    phoneVibration = new PhoneVibration(AudioActivity.this);

	        // With no stored BAYED flag the screen counts as unpaid, so ads load and the countdown
	        // starts; otherwise T stays null.
	        boolean isPayment = sPrefNew.getBoolean( ConfigParametrs.BAYED, false);
	       
	        if(!isPayment)
	        { //Google ads
	        	adView = new AdView(this);
	        	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	        	adView.setAdSize(AdSize.BANNER);
	        	LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
	        	
	        	AdRequest bannerRequest = new AdRequest.Builder().build();
	        	adView.loadAd(bannerRequest);
	    
	        	layout.addView(adView);
	        	interstitialad = new InterstitialAd(this);
	        	interstitialad.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
	        	AdRequest interstitialRequest = new AdRequest.Builder().build();
	        	interstitialad.loadAd(interstitialRequest);
	        	startPayMessageNewTimer();

	        }
    }
   
    
    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(AudioActivity.this, new String[] {permission}, requestCode);
    }

    private boolean isPermissionGranted(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {


        if (requestCode == REQUEST_AUDIO_RECORD_STATE) {
            // an interrupted request delivers an empty grantResults array
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Разрешения получены", Toast.LENGTH_LONG).show();
            }
            else {
                // A denial also shows a dialog offering the app settings or leaving the screen.
                Toast.makeText(this, "Разрешения не получены", Toast.LENGTH_LONG).show();
                showPermissionDialog(AudioActivity.this);
            }
        }
        else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    private void showPermissionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String appName = getResources().getString(R.string.app_name);
        builder.setTitle(appName);
        builder.setMessage(appName + " требует разрешение на доступ к микрофону");
        builder.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettingsMic();
            }
        });

        builder.setNegativeButton("Выход", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void openAppSettingsMic() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        // Launched for a result with the same request code, so coming back from settings runs
        // onActivityResult's re-check.
        startActivityForResult(intent, REQUEST_AUDIO_RECORD_STATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUDIO_RECORD_STATE) {
            // If the permission is still missing this asks again, which on another denial leads
            // back to the dialog until it is granted or the user exits.
            requestApplicationConfigMicrophone();
        }
    }


    private void requestApplicationConfigMicrophone() {
        if (isPermissionGranted(RECORD_AUDIO_STATE_PERMISSION)) {
            Toast.makeText(AudioActivity.this, getString(R.string.permission_received), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(AudioActivity.this, getString(R.string.permission_not_received), Toast.LENGTH_SHORT).show();

            requestPermission(RECORD_AUDIO_STATE_PERMISSION, REQUEST_AUDIO_RECORD_STATE);
        }
    }



    @Override
    protected void onResume() {
        isForced = false;
        super.onResume();
    }

    private void init() {
    	miBand = MiBand.getInstance(this);
    }
    
    
    
	private void initUI(){
    	buttonStart = (Button) findViewById(R.id.btnPlayPause);
    	buttonStop = (Button) findViewById(R.id.btnStop);
    	textViewAmplitude = (TextView)findViewById(R.id.txtAmplitude);
    	seekBarAmplitude = (SeekBar)findViewById(R.id.sbAmplitude);
    	progressBarAmplitude = (ProgressBar)findViewById(R.id.pbAmplitude);
    	
    	audioLayout = (ConstraintLayout)findViewById(R.id.scrAudio);
    	// Stop is enabled only after a successful Start, which guarantees audioMeter exists when
    	// its listener runs.
    	buttonStop.setEnabled(false);
    	pulseView = (PulseView)findViewById(R.id.pv);
    	applyBrightness();

        textViewCounter = (TextView)findViewById(R.id.textCounter);
        buttonBack = (ImageView) findViewById(R.id.buttonBack);
	}

	private void applyBrightness(){
    	Drawable drawable;
    	// getDrawable with a theme exists from API 21; older releases use the single-argument
    	// form.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		 drawable = getResources().getDrawable(R.drawable.background_gradient, getTheme());
    		}
    		else {
    			drawable = getResources().getDrawable(R.drawable.background_gradient);
            }
    	
    	// DISPLAY_WHITE defaults to true: a white background unless the flag is stored as false,
    	// which selects the gradient.
    	boolean flag = sPrefNew.getBoolean( ConfigParametrs.DISPLAY_WHITE, true);
       if(!flag)
        {
           audioLayout.setBackground(drawable);
           audioLayout.invalidate();
       }
       else {
    	   audioLayout.setBackgroundColor(Color.WHITE);
           audioLayout.invalidate();}
	}

	
	private void configPulse() {
		pulseView.setPulseColor(Color.BLACK);
		pulseView.setPulseCount(5);
		pulseView.setPulseMeasure(PulseView.PulseMeasure.WIDTH);
		pulseView.setIconHeight(200);
		pulseView.setIconWidth(200);
		pulseView.setIconRes(R.drawable.miband_big);
		pulseView.setPulseAlpha(70f);
		pulseView.setInterpolator(new LinearInterpolator());
	}
	
	private void initHandler() {
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Checked on every tap since the permission can be revoked; when missing, the
                // request is made and the user taps Start again after granting.
                if (isPermissionGranted(RECORD_AUDIO_STATE_PERMISSION))
                {
                    if (!isForced) {
                        miBand.forceConnection();
                        isForced = true;
                    }
                    if (audioMeter == null) {
                        audioMeter = new AudioMeter();

                    }
                    // The handler must be set before the thread starts, because run posts to it on
                    // every reading.
                    initAudioHandler(); // Listener новой пачки данных от микрофона
                    // A new thread per Start; AudioMeter.run is synchronized, so a run started
                    // right after Stop waits until the previous one has released the recorder.
                    Thread am = new Thread(audioMeter);
                    am.start(); // audiometer.run
                    // Setting isRecord after the thread starts is harmless because run sleeps a
                    // second before its first reading.
                    startAudioRecord();
                    buttonStart.setEnabled(false);
                    buttonStop.setEnabled(true);
                }
                else{
                    requestPermission(RECORD_AUDIO_STATE_PERMISSION, REQUEST_AUDIO_RECORD_STATE);
                }
			}
		});
		buttonStop.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// isRecord goes false first so readings still queued on the Handler are ignored;
				// audioMeter.stop then lets the polling loop end within about 100 ms.
				stopAudioAmplitude();
				textViewAmplitude.setText("0");
				buttonStop.setEnabled(false);
				buttonStart.setEnabled(true);

				audioMeter.stop();
			}
		});

        buttonBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(audioMeter!= null) audioMeter.stop();
                // Cancelling the timer keeps a pending tick from opening PayActivity after this
                // screen has closed.
                if(T!=null) {
                T.cancel();
                T = null;
                }
                finish();
            }
        });

	};

    @Override
    public void onBackPressed() {
    
    	if(audioMeter!= null) audioMeter.stop();
    	if(T!=null) {
        T.cancel();
        T = null;}
    
       finish();
        super.onBackPressed();
    }
	
	private void initAudioHandler(){
		// The no-argument Handler binds to the creating thread's looper, here the main thread from
		// the click listener, so handleMessage may touch views; the amplitude is read back from
		// the meter rather than from msg.what.
		audioMeter.setOnChangeAmplitudeHandler(new Handler(){
				@Override
			    public void handleMessage(Message msg){
					if(isRecord){
						amplitude = audioMeter.getAmplitude();
						// Read on each message, so moving the seek bar changes the threshold at
						// once.
						threshold = seekBarAmplitude.getProgress();
						textViewAmplitude.setText(String.valueOf(amplitude));
						progressBarAmplitude.setProgress(amplitude);
                    if(amplitude > threshold) {
                    	// Strength grows by one per 30 units above the threshold, from a floor of
                    	// 2: amplitude 1000 with threshold 400 gives 600 / 30 + 2 = 22; integer
                    	// division makes 401 give 0 + 2 = 2.
                    	miBand.startVibrate((amplitude - threshold) / 30 + 2);
                    	if (phoneVibrationIsChecked)  phoneVibration.vibrate((amplitude - threshold) / 30 + 2);;
                    	pulseView.startPulse();
                    }else{
                    	pulseView.finishPulse();
                    }
			}
		}});
	};
	
	private void startAudioRecord(){
		isRecord = true;

	};
	
	private void stopAudioAmplitude(){
		isRecord = false;
	};
    /**
     * Shows no dialog: it cancels the countdown so no further tick fires, closes this screen and
     * opens PayActivity.
     */
    private void showPayDialog(){
        if (T!= null)
        {
            T.cancel();
            T=null;
        }
        finish();
       
        Intent payIntent = new Intent(AudioActivity.this, PayActivity.class);
		startActivity(payIntent);
			            
              
    }

    private void startPayMessageNewTimer(){
    	// The null check keeps a second call from starting a second timer.
    	if (T==null){
    	T=new Timer();
    	// TimerTask runs on the timer's own thread, so each tick posts its view work to the main
    	// thread with runOnUiThread.
    	T.scheduleAtFixedRate(new TimerTask() {
	        @Override
	        public void run() {
	        	AudioActivity.this.runOnUiThread(new Runnable() { @Override public void run()
	        		{ 
	        			
	        			showTextCounter();
	        				        			
	        			textViewCounter.setText(String.valueOf(timerCounter));
	        			// The check precedes the decrement: ticks show 30 down to 0, one per
	        			// second after a one-second delay, and the 31st tick, showing 0, opens
	        			// PayActivity.
	        			if(timerCounter<1)	showPayDialog();
	        			timerCounter--;}});
	        }
	    },1000,1000);}; //Время в мс

    }
    
  private void showTextCounter(){
  	  	
	Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
	textViewCounter.startAnimation(animation);
	
	animation.setAnimationListener(new Animation.AnimationListener() {
	    @Override
	    public void onAnimationStart(Animation animation) {}
	    @Override
	    public void onAnimationRepeat(Animation animation) {}
	    @Override
	    public void onAnimationEnd(Animation animation) {
	    	textViewCounter.setVisibility(View.INVISIBLE);
	    }
	});
  }
}
