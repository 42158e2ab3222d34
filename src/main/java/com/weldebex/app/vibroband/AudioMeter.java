/*
 * Polls the microphone level on its own thread: run configures a shared MediaRecorder, starts it,
 * then reads the peak amplitude every 100 ms and posts each to the registered Handler until stop
 * clears the active flag.
 */
package com.weldebex.app.vibroband;

import android.media.MediaRecorder;
import android.os.Handler;

import java.io.IOException;

public class AudioMeter implements Runnable {

	private static MediaRecorder recorder = null;
	private volatile int amplitude;
	private Handler handler;
	private volatile boolean isActive;
	
	public AudioMeter(){
		if (recorder == null) recorder = new MediaRecorder();
		isActive = true;
	};
	
	public void stop(){
		isActive = false;
	};
	
	public void setOnChangeAmplitudeHandler(Handler handler){
		this.handler = handler;
	};
	
	public int getAmplitude(){
		return amplitude;
	};

	// one reader at a time: a new run waits until the one before has stopped the recorder
	public synchronized void run() {
		// Set again here because stop clears the flag on a reused instance.
		isActive = true;
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Encoded audio is discarded; only the level readings are used.
		recorder.setOutputFile("/dev/null");
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			System.err.println("Error 332: Нет доступа к микрофону");
			e.printStackTrace();
			// reset returns the recorder to its idle state so a later run can configure it again.
			recorder.reset();
			return;
		}
		 
		try {
			Thread.sleep(1 * 1000);
			while (isActive) {
				amplitude = recorder.getMaxAmplitude();
				handler.sendEmptyMessage(amplitude);
				System.err.println("current amplitude is:" + amplitude);
				Thread.sleep(100);
			}
			recorder.stop();
			recorder.reset();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
