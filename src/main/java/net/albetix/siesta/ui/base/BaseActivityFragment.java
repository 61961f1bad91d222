package net.albetix.siesta.ui.base;

import androidx.fragment.app.DialogFragment;

import net.albetix.siesta.MusicLibrary;

public class BaseActivityFragment extends DialogFragment {
    @Override
    public PlaybackActivity getActivity() {
        return (PlaybackActivity) super.getActivity();
    }

    public final MusicLibrary getSiesta() {
        PlaybackActivity activity = getActivity();
        return activity != null ? activity.getSiesta() : null;
    }
}
