/*
 * Supplies the library screen's pages, one per LibraryTab constant in declaration order. getItem
 * creates a new tab fragment and caches it by position so that later calls can reach live pages.
 * destroyItem clears the slot again. The broadcast methods (track change, playlist reload, list
 * refresh) and the per-position title and back queries act only on pages that are currently cached
 * and skip the rest.
 */
package net.albetix.siesta.ui.library;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;

import kotlin.NoWhenBranchMatchedException;

import net.albetix.siesta.ui.base.BaseFragment;
import net.albetix.siesta.ui.library.folders.FolderFragment;
import net.albetix.siesta.ui.playlist.PlayListFragment;
import net.albetix.siesta.ui.track.TracksFragment;

public final class LibraryPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held weakly so the adapter does not keep the context alive; once it has been collected,
     * getPageTitle returns null.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Indexed by page position, which equals the LibraryTab ordinal; a slot is null until getItem
     * fills it and null again after destroyItem.
     */
    private final BaseFragment[] fragments;

    public LibraryPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        contextRef = new WeakReference<>(context);
        fragments = new BaseFragment[LibraryTab.values().length];
    }

    @Override
    public int getCount() {
        return LibraryTab.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        } else {
            // Position maps straight to the enum ordinal, e.g. position 2 gives FOLDERS and its
            // folder label string.
            LibraryTab tab = LibraryTab.values()[position];
            return context.getString(tab.getLabelResId());
        }
    }

    /**
     * Passes the new track id to each cached page; empty slots are skipped.
     */
    public final void onTrackChanged(long trackId) {
        for (BaseFragment fragment : fragments) {
            if (fragment != null) {
                fragment.onTrackChanged(trackId);
            }
        }
    }

    // Drops the cached fragment of the released page.
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments[position] = null;
    }

    @Override
    public Fragment getItem(int position) {
        LibraryTab tab = LibraryTab.values()[position];
        BaseFragment fragment;
        switch (tab) {
            case TRACKS:
                fragment = new TracksFragment();
                break;
            case PLAY_LISTS:
                fragment = new PlayListFragment();
                break;
            case FOLDERS:
                fragment = new FolderFragment();
                break;
            default:
                // Unreachable with the three current constants; a constant added to LibraryTab
                // without a case here ends in this throw.
                throw new NoWhenBranchMatchedException();
        }
        // Stored before returning so that the broadcast methods reach the new page.
        fragments[position] = fragment;
        return fragment;
    }

    public final void reloadPlayLists() {
        for (BaseFragment fragment : fragments) {
            if (fragment != null) {
                fragment.reloadPlayLists();
            }
        }
    }

    public final void refreshLists() {
        for (BaseFragment fragment : fragments) {
            if (fragment != null) {
                fragment.refreshList();
            }
        }
    }

    /**
     * Returns null both for a page that is not cached and for a page whose own title is null.
     */
    public final String getFragmentTitle(int position) {
        BaseFragment fragment = fragments[position];
        return fragment != null ? fragment.getTitle() : null;
    }

    /**
     * False when the page is not cached, so the caller treats the back press as unhandled.
     */
    public final boolean handleBackAt(int position) {
        BaseFragment fragment = fragments[position];
        return fragment != null && fragment.handleBack();
    }

}
