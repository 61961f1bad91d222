/*
 * Hosts the folder browser page of the library pager. It builds a FolderAdapter over a vertical
 * RecyclerView, reloads tracks on swipe-to-refresh, and answers the pager's broadcasts by
 * re-reading the saved folder. The refresh listener and the context menu registration are attached
 * in onResume and removed in onPause, so they act only while the page is resumed. Context-menu
 * actions take the folder's track ids and the long-pressed id from the adapter.
 */
package net.albetix.siesta.ui.library.folders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import net.albetix.siesta.MusicLibrary;
import net.albetix.siesta.R;
import net.albetix.siesta.ui.base.TrackMenuFragment;
import net.albetix.siesta.ui.util.ToolbarIconUtils;

public final class FolderFragment extends TrackMenuFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refresher;
    private RecyclerView container;
    private FolderAdapter adapter;

    @Override
    public void onPause() {
        super.onPause();
        // Both views are set in onViewCreated, which runs before the page is resumed or paused.
        refresher.setOnRefreshListener(null);
        unregisterForContextMenu(container);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresher.setOnRefreshListener(this);
        registerForContextMenu(container);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refresher = view.findViewById(R.id.refresher);
        // The adapter reads the saved folder when it is constructed, so the list is filled from
        // the start.
        adapter = new FolderAdapter(getPlaybackActivity());

        container = view.findViewById(R.id.recycler);
        container.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        container.setAdapter(adapter);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ToolbarIconUtils.instance.setMenuItemVisible(menu, R.id.menu_sort, true);
        ToolbarIconUtils.instance.setMenuItemVisible(menu, R.id.menu_create_play_list, false);
        ToolbarIconUtils.instance.setMenuItemVisible(menu, R.id.menu_repeat, true);
        ToolbarIconUtils.instance.setMenuItemVisible(menu, R.id.menu_about, true);
    }

    @Override
    public void onRefresh() {
        MusicLibrary library = getSiesta();
        if (library != null) {
            // Tracks are reloaded first so that reloadEntries looks up the saved folder in the
            // fresh file tree.
            library.reloadTracks();
            adapter.reloadEntries();
        }
        // Stopped whether or not a library was present.
        refresher.setRefreshing(false);
    }

    @Override
    public void onTrackChanged(long trackId) {
        // Reuses the full reload, which keeps the shown folder as long as its saved path still
        // exists.
        adapter.reloadEntries();
    }

    @Override
    public String getTitle() {
        // No title of its own, so the pager's getFragmentTitle yields null for this page.
        return null;
    }

    @Override
    public boolean handleBack() {
        // Never consumes back; moving up through folders happens only through the parent row.
        return false;
    }

    @Override
    public void reloadPlayLists() {
    }

    @Override
    public void refreshList() {
        adapter.reloadEntries();
    }

    @Override
    protected List<Long> getSelectedTracks() {
        // All track ids in the current folder, not only a selection.
        return adapter.getTrackIds();
    }

    @Override
    protected long getTrackId() {
        // -1 when no row was long-pressed or the index is out of range.
        return adapter.getSelectedId();
    }

}
