/*
 * Carries a vibration duration as a VibroTask.
 */
package com.weldebex.app.vibroband;

public class Vibration extends VibroTask {
    /**
     * Public field that hides VibroTask's private duration; the getter below returns this one.
     */
    public int duration;

    public Vibration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
