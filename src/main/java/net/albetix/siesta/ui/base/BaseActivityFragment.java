/*
 * Gives dialog fragments their hosting PlaybackActivity and its MusicLibrary. The library is null
 * while the fragment has no activity attached.
 */
package net.albetix.siesta.ui.base;

import androidx.fragment.app.DialogFragment;

import net.albetix.siesta.MusicLibrary;

public class BaseActivityFragment extends DialogFragment {
    public PlaybackActivity getPlaybackActivity() {
        return (PlaybackActivity) super.getActivity();
    }

    public final MusicLibrary getSiesta() {
        PlaybackActivity activity = getPlaybackActivity();
        return activity != null ? activity.getSiesta() : null;
    }
}
