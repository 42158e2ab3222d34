/*
 * Start screen: on creation it opens the band link and binds the white-display switch to a stored
 * preference, and its three click handlers open the audio, preset and remote-control screens. The
 * phone-vibration switch is never stored. Its state is read only when the audio screen opens, and
 * it is passed along as an intent extra.
 */
package com.weldebex.app.vibroband;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences sPref;
    private Switch switchPhoneVibration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // the link to the band stays open for every screen, the remote ones too
        MiBand.getInstance(this).forceConnection();

        sPref = getSharedPreferences("vibrobandConf", MODE_PRIVATE);
        switchPhoneVibration = (Switch) findViewById(R.id.switchPhoneVibration);
        Switch switchDisplayWhite = (Switch) findViewById(R.id.switchDisplayWhite);
        // Defaults to true when nothing has been stored yet, so a first run shows the white
        // display.
        switchDisplayWhite.setChecked(sPref.getBoolean(ConfigParametrs.DISPLAY_WHITE, true));
        switchDisplayWhite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() stores the change asynchronously, so each toggle is saved without
                // blocking the UI thread, and the next preset screen reads the new value.
                sPref.edit().putBoolean(ConfigParametrs.DISPLAY_WHITE, isChecked).apply();
            }
        });
    }

    public void clickAudio(View view) {
        Intent intent = new Intent(this, AudioActivity.class);
        // The key phoneVibration is the extra the audio screen receives; a reader that finds no
        // extra gets its own default instead.
        intent.putExtra("phoneVibration", switchPhoneVibration.isChecked());
        startActivity(intent);
    }

    public void clickPresets(View view) {
        startActivity(new Intent(this, PresetActivity.class));
    }

    public void clickRemote(View view) {
        startActivity(new Intent(this, SelectRemControlTypeActivity.class));
    }
}
