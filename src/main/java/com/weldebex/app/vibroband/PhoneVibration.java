/*
 * Wraps the system Vibrator: 0 cancels, 1 vibrates continuously, and any other value goes to
 * Vibrator.vibrate(long), which the platform reads as milliseconds.
 */
package com.weldebex.app.vibroband;

import android.content.Context;
import android.os.Vibrator;

public class PhoneVibration
{
    private Vibrator phoneVibrator;

	public PhoneVibration(Context cntx){
		phoneVibrator=(Vibrator) cntx.getSystemService(Context.VIBRATOR_SERVICE);
	}

    public  void vibrate(int microseconds){

        if(microseconds==0)
            phoneVibrator.cancel();

        else if(microseconds==1) //the pattern repeats from index 1, so it vibrates until cancelled
            phoneVibrator.vibrate(new long[] { 0, 1000000, 1 }, 1);
        else
            phoneVibrator.vibrate(microseconds);

    }
}
