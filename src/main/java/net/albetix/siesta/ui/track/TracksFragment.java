/*
 * Screen listing every library track through TrackAdapter inside a pull-to-refresh layout.
 * onViewCreated wires the list and loads the ids without reading tags, and a pull to refresh loads
 * them again with readTags set to true. The refresh listener and context-menu registration are
 * added in onResume and removed in onPause, so both work only while the fragment is resumed. The
 * base TrackMenuFragment gets the long-pressed track through getTrackId and the whole shown list
 * through getSelectedTracks.
 */
package net.albetix.siesta.ui.track;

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

public final class TracksFragment extends TrackMenuFragment implements SwipeRefreshLayout.OnRefreshListener {
    private TrackAdapter trackAdapter;

    private RecyclerView recycler;
    private SwipeRefreshLayout refresher;

    /**
     * When getSiesta gives null, the adapter keeps its current ids.
     */
    private void loadTracks(final boolean readTags) {
        MusicLibrary siesta = getSiesta();
        if (siesta != null)
            trackAdapter.setTracks(siesta.listTrackIds(readTags));
    }

    @Override
    public void onPause() {
        super.onPause();
        refresher.setOnRefreshListener(null);
        // Mirrors onResume, so a paused fragment neither refreshes nor shows its context menu.
        unregisterForContextMenu(recycler);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresher.setOnRefreshListener(this);
        // Lets a long press on a row open the context menu; the adapter stores the pressed
        // position first because its long-click handler does not consume the event.
        registerForContextMenu(recycler);
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void reloadPlayLists() {
        // not implemented
    }

    @Override
    public void onTrackChanged(long trackId) {
        // Redraws only the row for this id, and only if that id is currently listed.
        trackAdapter.refreshTrack(trackId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refresher = view.findViewById(R.id.refresher);
        // The adapter is created here, so every method that uses trackAdapter relies on
        // onViewCreated having run first.
        trackAdapter = new TrackAdapter(getPlaybackActivity());
        recycler = view.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(trackAdapter);
        // The first load skips reading tags; a pull to refresh does the full read.
        refreshList();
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
    public String getTitle() {
        return null;
    }

    @Override
    protected long getTrackId() {
        return trackAdapter.getSelectedTrackId();
    }

    @Override
    public void onRefresh() {
        loadTracks(true);
        // loadTracks sets the ids before it returns, so the spinner can be stopped straight away.
        refresher.setRefreshing(false);
    }

    @Override
    protected List<Long> getSelectedTracks() {
        // Returns every listed track, not only the long-pressed one, as the adapter's live list.
        return trackAdapter.getTracks();
    }

    @Override
    public void refreshList() {
        loadTracks(false);
    }
}
