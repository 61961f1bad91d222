/*
 * Maps the service's three player states to android.media.session.PlaybackState codes, which
 * SiestaService passes to the media session through stateCode.
 */
package net.albetix.siesta.service;

public enum PlaybackState {
    STOPPED(android.media.session.PlaybackState.STATE_STOPPED),
    PLAYING(android.media.session.PlaybackState.STATE_PLAYING),
    PAUSED(android.media.session.PlaybackState.STATE_PAUSED);

    public final int stateCode;

    PlaybackState(int stateCode) {
        this.stateCode = stateCode;
    }
}
