/*
 * A plan step that only waits for its duration in milliseconds: MiBand's plan thread sleeps for it
 * without writing any level.
 */
package com.weldebex.app.vibroband;

public class Pause extends VibroTask {
    public int duration;

    public Pause(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
