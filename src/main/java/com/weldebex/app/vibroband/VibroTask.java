/*
 * Base type with a duration and a getter but no way to set it, so a plain VibroTask reports 0.
 */
package com.weldebex.app.vibroband;

class VibroTask {
    private int duration;

    public int getDuration() {
        return duration;
    }
}
