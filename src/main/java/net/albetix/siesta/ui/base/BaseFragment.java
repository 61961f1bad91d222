/*
 * Base for screen fragments hosted by a PlaybackActivity. It exposes that activity and its
 * MusicLibrary, turns on the options menu when the fragment is created, and declares the hooks
 * each subclass must supply: title, list refresh, back handling, play list reload and track
 * changes.
 */
package net.albetix.siesta.ui.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.albetix.siesta.MusicLibrary;

public abstract class BaseFragment extends Fragment {

    public PlaybackActivity getPlaybackActivity() {
        return (PlaybackActivity) super.getActivity();
    }

    public final MusicLibrary getSiesta() {
        PlaybackActivity activity = getPlaybackActivity();
        return activity != null ? activity.getSiesta() : null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        setHasOptionsMenu(true);
    }

    public abstract String getTitle();

    public abstract void refreshList();

    public abstract boolean handleBack();

    public abstract void reloadPlayLists();

    public abstract void onTrackChanged(long trackId);
}
