package com.melsavik.caller.name.speaker.listener;

import com.squareup.seismic.ShakeDetector;

/**
 * Shake detection for the announcement services; seismic's ShakeDetector does the counting and
 * calls hearShake of the listener it was given.
 */
public abstract class Shake_Listner extends ShakeDetector implements ShakeDetector.Listener {

    /**
     * seismic reports shakes to this listener, not to the subclass's own hearShake.
     */
    public Shake_Listner(Listener listener) {
        super(listener);
    }
}
