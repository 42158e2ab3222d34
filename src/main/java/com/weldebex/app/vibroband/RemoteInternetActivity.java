/*
 * Screen that lets another device trigger Mi Band vibrations over Firebase Realtime Database,
 * addressed by a nine-digit UID. onCreate reads the UID from the vibrobandConf preferences or
 * creates and stores one. It then resets the vibration, counter and date children under that UID's
 * node and attaches a listener. While the switch is on, each data change vibrates the band for the
 * received duration and runs the radar pulse. When the bayed preference is false, ads load and a
 * one-second countdown runs; at its end this screen closes and PayActivity opens.
 */
package com.weldebex.app.vibroband;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.gigamole.library.PulseView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteInternetActivity extends AppCompatActivity {
    /**
     * Digits 1 to 9 only, so a UID never contains 0; with 9 positions there are 9^9 = 387,420,489
     * possible UIDs.
     */
    private static final String ALLOWED_CHARACTERS = "123456789";
    /**
     * Length of each generated UID; formatStringUID also assumes exactly this many characters.
     */
    private static int MAX_LENGTH_PASSWORD = 9;
    /**
     * Countdown timer toward the pay screen; startPayMessageNewTimer treats null as not running,
     * so it never starts a second one.
     */
    Timer T;
    private SharedPreferences sPref;
    private Switch swOnVibration;
    /**
     * Name of the database node this device listens on; kept under the USER_UID preference key so
     * it survives restarts.
     */
    private String USER_UID;
    private TextView tvUID;
    private TextView tvTest;
    private TextView textViewCounter;
    /**
     * Reference to the node named by USER_UID; generateNewID detaches the old listener only when
     * this is non-null.
     */
    private DatabaseReference myRef;
    /**
     * Kept so the listener can be detached when the UID changes and in onDestroy.
     */
    private ValueEventListener baseListener;
    private PulseView pulseView;
    private MiBand miBand = MiBand.getInstance(this);
    /**
     * Seconds shown by the countdown; starts at 100 and is decremented once per tick, after being
     * displayed.
     */
    private int timerCounter = 100;
    private AdView adView;
    private InterstitialAd interstitialad;
    /**
     * Shared by the pulse listener to end each pulse 800 ms after it starts; cancelled in
     * onDestroy.
     */
    Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_internet);

        tvUID = (TextView) findViewById(R.id.tvID);
        tvTest = (TextView) findViewById(R.id.tvTest);
        textViewCounter = (TextView) findViewById(R.id.tvCounter);
        pulseView = (PulseView) findViewById(R.id.pv);
        swOnVibration = (Switch) findViewById(R.id.switchON);

        sPref = getSharedPreferences("vibrobandConf", MODE_PRIVATE);
        // An empty default marks a first run, when no UID has been stored yet.
        USER_UID = sPref.getString("USER_UID", "");
        if (USER_UID.equals("")) {
            generateNewID();
        } else {
            myRef = FirebaseDatabase.getInstance().getReference(USER_UID);
            tvUID.setText(USER_UID);
            // Resets the node for this session with vibration 99, counter 0 and the current date,
            // the same values generateNewID writes for a new UID.
            myRef.child("vibration").setValue(99);
            myRef.child("counter").setValue(0);
            myRef.child("date").setValue(getCurrentDate());
            createBaseListener();
        }

        configViewPulse();

        // Ads and the countdown to the pay screen run only while the bayed preference is false.
        if (!sPref.getBoolean("bayed", false)) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.BANNER);

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
            AdRequest adRequest1 = new AdRequest.Builder().build();
            adView.loadAd(adRequest1);
            // The banner goes into the layout's linearLayout container.
            linearLayout.addView(adView);
            // Interstitial ad
            interstitialad = new InterstitialAd(this);
            interstitialad.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialad.loadAd(adRequest);

            // Starts the countdown that ends in showPayDialog.
            startPayMessageNewTimer();
        }
    }

    /**
     * Replaces the UID: detaches the listener from the old node, draws a new random UID, shows and
     * stores it, resets the new node's children and attaches a fresh listener. The old node's data
     * is left in place. On first run myRef is still null, so nothing is detached.
     */
    private void generateNewID() {
        if (myRef != null) myRef.removeEventListener(baseListener);
        USER_UID = getRandomString(MAX_LENGTH_PASSWORD);
        tvUID.setText(USER_UID);
        myRef = FirebaseDatabase.getInstance().getReference(USER_UID);
        // Stored so the next onCreate reuses this UID instead of generating another.
        sPref.edit().putString("USER_UID", USER_UID).apply();
        myRef.child("vibration").setValue(99);
        myRef.child("counter").setValue(0);
        myRef.child("date").setValue(getCurrentDate());
        createBaseListener();
    }

    @Override
    protected void onDestroy() {
        // myRef is dropped when the pay screen opens, so the listener is taken off by its UID
        FirebaseDatabase.getInstance().getReference(USER_UID).removeEventListener(baseListener);
        // Drops any pending StopPulseView task; a cancelled Timer cannot be scheduled again.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Cancelling the countdown here keeps its next tick from calling showPayDialog after the
        // user has left.
        if (T != null) {
            T.cancel();
            T = null;
        }
        finish();
        super.onBackPressed();
    }

    /**
     * Splits the first nine characters into three groups of three, so 123456789 becomes
     * 123-456-789; input shorter than nine characters throws StringIndexOutOfBoundsException.
     */
    private String formatStringUID(String preFormattedString) {
        return String.format("%s-%s-%s", preFormattedString.subSequence(0, 3), preFormattedString.subSequence(3, 6), preFormattedString.subSequence(6, 9));
    }

    /**
     * Subscribes to the whole UID node, so a change to any child (vibration, counter or date)
     * delivers the full snapshot. The snapshot is mapped onto RemoteData, and its vibration value
     * is used as the duration in milliseconds. Changes that arrive while swOnVibration is off are
     * dropped, not queued.
     */
    private void createBaseListener() {
        baseListener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // если переключатель коннекта включен
                if (swOnVibration.isChecked()) {
                    RemoteData data = dataSnapshot.getValue(RemoteData.class);
                    int duration = data.getVibration();
                    // обновляем отображение продолжительности вибрации
                    tvTest.setText(getString(R.string.last_vibration) + String.valueOf(duration) + " ms");
                    // запускаем вибрацию по сигналу
                    miBand.startVibrate(duration);
                    // Стартуем анимацию радара
                    pulseView.startPulse();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Copies the plain nine-digit UID without dashes, under the clip label UID.
     */
    public void clickCopyClipboard(View v) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("UID", USER_UID);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "UID: " + USER_UID + getString(R.string.copy_clipboard), Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes the screen; onDestroy then detaches the listener and cancels the pulse timer.
     */
    public void clickBack(View view) {
        finish();
    }

    /**
     * Seven black pulses at alpha 70 around a 200 by 200 band icon, with linear timing.
     * onDataChange only ever starts a pulse, so each start schedules a StopPulseView that ends it
     * about 800 ms later.
     */
    private void configViewPulse() {
        // Задаем цвет пульсации
        pulseView.setPulseColor(Color.BLACK);
        pulseView.setPulseCount(7);
        pulseView.setPulseMeasure(PulseView.PulseMeasure.WIDTH);
        pulseView.setIconHeight(200);
        pulseView.setIconWidth(200);
        pulseView.setIconRes(R.drawable.miband_big);
        pulseView.setPulseAlpha(70);
        pulseView.setInterpolator(new LinearInterpolator());
        pulseView.setPulseListener(new PulseView.PulseListener() {
            @Override
            public void onStartPulse() {
                StopPulseView stopPulseView = new StopPulseView();
                timer.schedule(stopPulseView, 800);
            }

            @Override
            public void onFinishPulse() {
            }
        });
    }

    /**
     * Task scheduled by onStartPulse to end the current pulse.
     */
    class StopPulseView extends TimerTask {
        @Override
        public void run() {
            pulseView.finishPulse();
        }

    }

    /**
     * Picks each character independently and uniformly from ALLOWED_CHARACTERS with SecureRandom;
     * size 9 gives a nine-digit string of digits 1 to 9, and size 0 gives an empty string.
     */
    private static String getRandomString(int sizeOfRandomString) {
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Formats the device's current local time as day-month-year hours:minutes on a 24-hour clock,
     * in the default locale.
     */
    private String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return df.format(c.getTime());
    }

    /**
     * Asks before calling generateNewID; once the listener moves to the new node, writes to the
     * old UID no longer reach this device.
     */
    public void clickRefreshUID(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.renew_uid_mesg);
        builder.setTitle(R.string.renew_uid);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                generateNewID();
            }
        });
        // No only closes the dialog.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Confirms before sharedApp opens the share chooser.
     */
    public void clickShareID(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.send_link_uid);
        builder.setTitle("Send link & UID?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sharedApp();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends a plain-text message with the Play Store link and this device's UID through the system
     * chooser. Any exception is caught and ignored, so a failure leaves the screen as it was.
     */
    private void sharedApp() {
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Vibro Band Remote Control");
            String sAux = "\nControl my Vibro Band\n\n";
            sAux = sAux + "https://play.google.com/store/apps/details?id=com.weldebex.app.vibrobandrc \n";
            sAux = sAux + "My UID : " + USER_UID;
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(shareIntent, "Send link & UID"));
        } catch (Exception e) {
        }
    }

    /**
     * Fires every 1000 ms after a first delay of 1000 ms, on the Timer's own thread. Each tick is
     * posted to the UI thread because views may only be touched there. Ticks show 100, 99 … 0, and
     * the tick that shows 0, about 101 s in, runs showPayDialog.
     */
    private void startPayMessageNewTimer() {
        if (T == null) {
            T = new Timer();
            T.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTextCounter();
                            textViewCounter.setText(String.valueOf(timerCounter));
                            // Checked after the value is set, so 0 is shown before the pay screen
                            // opens.
                            if (timerCounter < 1) {
                                showPayDialog();
                            }
                            timerCounter--;
                        }
                    });
                }
            }, 1000, 1000);
        }

    }

    /**
     * Stops the countdown first so no further tick fires, clears myRef, and replaces this screen
     * with PayActivity; onDestroy detaches the listener later, using USER_UID.
     */
    private void showPayDialog() {
        if (T != null) {
            T.cancel();
            T = null;
        }

        myRef = null;
        finish();
        startActivity(new Intent(this, PayActivity.class));
    }

    /**
     * Plays the alpha animation on the counter each tick and hides the view when the animation
     * ends, so the number flashes once per second.
     */
    private void showTextCounter() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
        textViewCounter.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textViewCounter.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

}
