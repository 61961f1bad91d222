/*
 * shows either all play lists or the tracks of one list in a single RecyclerView, chosen by
 * currentListName: null means the overview and a name means that list's tracks. Clicking an entry
 * sets the name and reloads, back clears it and reloads, and reloadPlayLists swaps the adapter and
 * turns the context menu on or off to match. Adapter listeners are set only between onResume and
 * onPause, and dragged track order is saved to the library under the current name
 */
package net.albetix.siesta.ui.playlist

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.albetix.siesta.R
import net.albetix.siesta.playlist.model.PlayList
import net.albetix.siesta.ui.base.BaseFragment
import net.albetix.siesta.ui.util.ToolbarIconUtils

class PlayListFragment : BaseFragment(),
        PlayListAdapter.OnEntryActionListener,
        TrackEditAdapter.OnTrackActionListener {

    /**
     * null while the overview is shown, and also used as the toolbar title
     */
    private var currentListName: String? = null
    private lateinit var mContainer: RecyclerView
    private lateinit var mAdapterEntry: PlayListAdapter
    private lateinit var mAdapterTrack: TrackEditAdapter
    private lateinit var mItemTouchHelper: ItemTouchHelper
    override fun getTitle(): String? = currentListName

    override fun onPause() {
        super.onPause()
        // while paused the adapters have no listener to call back into this fragment
        mAdapterEntry.listener = null
        mAdapterTrack.listener = null

        // the context menu is registered only in track mode, matching what reloadPlayLists does
        if (currentListName != null) {
            unregisterForContextMenu(mContainer)
        }
    }

    override fun onResume() {
        super.onResume()
        mAdapterEntry.listener = this
        mAdapterTrack.listener = this

        if (currentListName != null) {
            registerForContextMenu(mContainer)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_play_lists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // both adapters are built once and kept, so a change of mode only swaps which one is
        // attached
        mAdapterEntry = PlayListAdapter(playbackActivity)
        mAdapterTrack = TrackEditAdapter(playbackActivity)
        mContainer = view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            // the drag helper uses the track adapter's callback but stays attached to the view in
            // both modes
            mItemTouchHelper = ItemTouchHelper(mAdapterTrack.touchCallback)
            mItemTouchHelper.attachToRecyclerView(this)
        }
        reloadPlayLists()
    }

    // the context menu is only offered while the tracks of a play list are shown
    override fun reloadPlayLists() {
        if (currentListName == null) {
            mContainer.apply {
                // assigning only when the type differs keeps the current adapter in place when
                // reloading in the same mode
                if (adapter !is PlayListAdapter) {
                    adapter = mAdapterEntry
                }
                mAdapterEntry.setEntries(siesta?.playLists.orEmpty())
                unregisterForContextMenu(this)
            }
        } else {
            mContainer.apply {
                if (adapter !is TrackEditAdapter) {
                    adapter = mAdapterTrack
                }
                // a missing activity, library or play list of that name gives an empty track list
                mAdapterTrack.setTracks(playbackActivity?.siesta?.getPlayList(currentListName!!)?.tracks.orEmpty())
                registerForContextMenu(this)
            }
        }
        // runs after either branch so the activity refreshes as well
        playbackActivity?.refreshContent()
    }

    override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        playbackActivity?.menuInflater?.inflate(R.menu.play_list_tracks_menu, menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // uses the track picked in the adapter; a negative id or a hidden menu returns false so
        // the selection is left to other handlers
        return mAdapterTrack.selectedTrackId.takeIf { it >= 0 && isMenuVisible }?.let {
            when (item.itemId) {
                R.id.menu_edit -> {
                    playbackActivity?.editTrack(it)
                    true
                }
                R.id.menu_play -> {
                    // plays the whole shown list, starting at the chosen track
                    playbackActivity?.playFromPlayList(mAdapterTrack.tracks, it)
                    true
                }
                R.id.menu_remove_from_play_list -> {
                    // the context menu is registered only in track mode, where currentListName is
                    // set
                    playbackActivity?.removeFromPlayList(it, currentListName!!)
                    true
                }
                else -> false
            }
        } ?: false
    }

    override fun onOptionsClick(view: View, list: PlayList) {
        // throws when playbackActivity is null
        PopupMenu(playbackActivity!!, view).apply {
            inflate(R.menu.play_list_options_menu)
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_delete -> {
                        // assumes every listed play list has a name
                        playbackActivity?.deletePlayList(list.name!!)
                        true
                    }
                    R.id.menu_play -> {
                        // an empty list shows a message instead, since getTrack(0) would give -1
                        if (list.tracks.isNotEmpty()) {
                            playbackActivity?.playFromPlayList(list.tracks, list.getTrack(0))
                        } else {
                            playbackActivity?.let {
                                Toast.makeText(it, getString(R.string.error_empty_play_list), Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                        true
                    }
                    R.id.menu_rename -> {
                        playbackActivity?.renamePlayList(list)
                        true
                    }
                    else -> false
                }
            }
            show()
        }
    }

    override fun onEntryClick(list: PlayList) {
        // switching to track mode for this list
        currentListName = list.name
        reloadPlayLists()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        ToolbarIconUtils.instance.setMenuItemVisible(menu, R.id.menu_sort, false)
        ToolbarIconUtils.instance.setMenuItemVisible(menu, R.id.menu_create_play_list, true)
        ToolbarIconUtils.instance.setMenuItemVisible(menu, R.id.menu_repeat, true)
        ToolbarIconUtils.instance.setMenuItemVisible(menu, R.id.menu_about, true)
    }

    override fun handleBack(): Boolean {
        // in the overview false leaves back handling to the caller; in track mode back returns to
        // the overview and is consumed
        return if (currentListName == null) {
            false
        } else {
            currentListName = null
            reloadPlayLists()
            true
        }
    }

    override fun startDrag(holder: TrackEditAdapter.TrackEditHolder) {
        mItemTouchHelper.startDrag(holder)
    }

    override fun onOrderChanged() {
        // after a drag the adapter's order replaces the stored tracks of the current list
        siesta?.setPlayListTracks(currentListName!!, mAdapterTrack.tracks.toTypedArray())
    }

    override fun refreshList() {
        // in the overview nothing is reloaded
        if (currentListName != null) {
            reloadPlayLists()
        }
    }

    override fun onTrackChanged(trackId: Long) {
        // a changed track only triggers a reload while a list's tracks are shown
        if (currentListName != null) {
            reloadPlayLists()
        }
    }
}
