/*
 * Main library screen of a music player: it hosts a tabbed pager of library pages, a control panel
 * for the current track, and dialogs for playlist, track and repeat-mode actions. onCreate finds
 * the views and keeps the toolbar, pager and tabs hidden until showMainContent sees that
 * ensurePermissions returned true, which it retries from onRequestPermissionsResult. onResume
 * binds the playback service or, once bound, re-registers this activity as its callback; onPause
 * drops the button listeners and the callback, and onDestroy unbinds and stops the service.
 * Playlist edits are written through the inherited siesta object and then shown by asking
 * pagerAdapter to reload its lists.
 */
package net.albetix.siesta.ui

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import net.albetix.siesta.R
import net.albetix.siesta.playlist.model.PlayList
import net.albetix.siesta.setting.RepeatMode
import net.albetix.siesta.service.PlaybackState
import net.albetix.siesta.service.SiestaService
import net.albetix.siesta.ui.base.PlaybackActivity
import net.albetix.siesta.ui.dialog.TextInputDialog
import net.albetix.siesta.ui.dialog.TrackEditDialog
import net.albetix.siesta.ui.library.LibraryPagerAdapter
import net.albetix.siesta.ui.support.TaggedClickListener
import net.albetix.siesta.ui.util.DensityUtils
import net.albetix.siesta.ui.util.ThemeAttrUtils
import net.albetix.siesta.ui.util.ToolbarIconUtils

class SiestaMainActivity : PlaybackActivity(), SiestaService.ServiceCallback {
    /**
     * Stays null until showMainContent runs with permissions granted; every use is null-safe, so
     * playlist changes made before then only update siesta.
     */
    private var pagerAdapter: LibraryPagerAdapter? = null
    /**
     * Set in onResume on the first bind and reused by onDestroy to stop the same service.
     */
    private lateinit var serviceIntent: Intent
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; calls go through ?. so
     * taps made while unbound do nothing.
     */
    private var service: SiestaService? = null
    private lateinit var toolbar: Toolbar
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    private lateinit var controlPanel: View
    private lateinit var trackProgressBar: ProgressBar
    private lateinit var textPlayingTitle: TextView
    private lateinit var textPlayingArtist: TextView
    private lateinit var buttonPreviousTrack: ImageView
    private lateinit var buttonPlayControl: ImageView
    private lateinit var buttonNextTrack: ImageView
    /**
     * One button per RepeatMode in values() order; showRepeatModeDialog relies on index i matching
     * modes[i].
     */
    private lateinit var repeatModeButtons: Array<RadioButton>
    private lateinit var repeatModeDialog: AlertDialog

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            this@SiestaMainActivity.service = (binder as SiestaService.LocalBinder).service
            // Registering here covers the first onResume, whose setCallback branch was skipped
            // because the bind had not finished yet.
            this@SiestaMainActivity.service!!.setCallback(this@SiestaMainActivity)
            // The panel can only be filled once the service exists, because updateControlPanel
            // returns early while service is null.
            updateControlPanel()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            this@SiestaMainActivity.service = null
        }
    }

    /**
     * Built once, attached in onResume and detached in onPause, so the controls react only while
     * the activity is resumed.
     */
    private val previousTrackListener = View.OnClickListener { service?.skipPrevious() }
    private val playControlListener = View.OnClickListener { playOrPause() }
    private val nextTrackListener = View.OnClickListener { service?.skipNext() }

    /**
     * Stores the new mode on siesta and confirms it with a toast showing that mode's label.
     */
    private fun setRepeatMode(mode: RepeatMode) {
        siesta.repeatMode = mode
        Toast.makeText(this, getString(mode.labelResId), Toast.LENGTH_SHORT).show()
    }

    private fun playOrPause() {
        // STOPPED resumes just like PAUSED; any other state or a null service leaves playback
        // unchanged.
        when (service?.playerState) {
            PlaybackState.PLAYING -> service?.pause()
            PlaybackState.PAUSED, PlaybackState.STOPPED -> service?.resume()
            else -> {}
        }
    }

    private fun updateProgressBar() {
        // The progress value is scaled by 100 and truncated, so 0.375 becomes 37.
        trackProgressBar.progress = (100 * siesta.progress).toInt()
    }

    override fun addToPlayList(trackId: Long) {
        // Snapshot of the names; the dialog's which index maps straight back into this same array.
        val names = siesta.playListNames.toTypedArray()
        if (names.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_no_play_list_found), Toast.LENGTH_SHORT).show()
        } else {
            val onPlayListPicked = { _: DialogInterface, which: Int -> addToPlayList(trackId, names[which]!!) }
            AlertDialog.Builder(this)
                .setTitle(R.string.title_dialog_add_to_play_list)
                .setItems(names, onPlayListPicked)
                .create().show()
        }
    }

    override fun removeFromPlayList(trackId: Long, name: String) {
        // An unknown track id shows no dialog at all.
        val track = siesta.getTrack(trackId) ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.title_dialog_remove_from_play_list)
            .setMessage(getString(R.string.msg_track_name, track.artist, track.title))
            .setPositiveButton(R.string.button_ok) { _, _ -> removeConfirmedFromPlayList(trackId, name) }
            .setNegativeButton(R.string.button_cancel, null)
            .create().show()
    }

    /**
     * Does the actual add after a list is picked; a missing list ends silently, while a track
     * already present leaves the list untouched and skips the reload but still shows the done
     * toast.
     */
    private fun addToPlayList(trackId: Long, name: String) {
        val playList = siesta.getPlayList(name) ?: return
        // A mutable copy is edited and the whole track array is then written back through
        // setPlayListTracks.
        val tracks = ArrayList(playList.tracks)
        if (!tracks.contains(trackId)) {
            tracks.add(trackId)
            siesta.setPlayListTracks(name, tracks.toTypedArray())
            pagerAdapter?.reloadPlayLists()
        }
        Toast.makeText(this, getString(R.string.msg_done), Toast.LENGTH_SHORT).show()
    }

    private fun removeConfirmedFromPlayList(trackId: Long, name: String) {
        val playList = siesta.getPlayList(name) ?: return
        val tracks = ArrayList(playList.tracks)
        // Removes the first matching id; if the id is absent the list is saved back unchanged and
        // the done toast still appears.
        tracks.remove(trackId)
        siesta.setPlayListTracks(name, tracks.toTypedArray())
        pagerAdapter?.reloadPlayLists()
        Toast.makeText(this, getString(R.string.msg_done), Toast.LENGTH_SHORT).show()
    }

    override fun deletePlayList(name: String) {
        // Asks for confirmation, showing the playlist name as the message; nothing is removed on
        // cancel.
        AlertDialog.Builder(this)
            .setTitle(R.string.title_dialog_play_list_remove)
            .setMessage(name)
            .setPositiveButton(R.string.button_ok) { _, _ ->
                siesta.removePlayList(name)
                pagerAdapter?.reloadPlayLists()
                Toast.makeText(this, R.string.msg_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.button_cancel, null)
            .create().show()
    }

    /**
     * Shows the exception message in a long toast.
     */
    override fun onError(e: Throwable) = Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()

    override fun playFromPlayList(tracks: List<Long>, trackId: Long) {
        // Plays from the first occurrence: for tracks [5, 9, 2] and trackId 9 the position is 1;
        // an id not in the list gives -1 and nothing plays.
        val position = tracks.indexOf(trackId)
        if (position >= 0) service?.play(tracks, position)
    }

    override fun renamePlayList(list: PlayList) {
        val title = getString(R.string.title_dialog_play_list_rename)
        val hint = getString(R.string.hint_play_list_name)
        // The input is prefilled with the current name.
        val dialog = TextInputDialog.factory.newInstance(title, hint, list.name)
        dialog.setListener(object : TextInputDialog.TextInputListener {
            override fun onSubmit(text: String) {
                // A false result from renamePlayList reuses the create-failure message with the
                // rejected text.
                if (siesta.renamePlayList(list.name!!, text)) {
                    pagerAdapter?.reloadPlayLists()
                    Toast.makeText(this@SiestaMainActivity, R.string.msg_done, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@SiestaMainActivity, getString(R.string.msg_play_list_create_fail, text), Toast.LENGTH_SHORT).show()
                }
            }
        })
        dialog.show(supportFragmentManager, "rl")
    }

    override fun editTrack(trackId: Long) {
        TrackEditDialog.factory.newInstance(trackId).show(supportFragmentManager, "edit")
    }

    override fun deleteTrack(trackId: Long) {
        // Deletion is offered only while the service is bound; otherwise the request is ignored.
        if (service != null) {
            val track = siesta.getTrack(trackId) ?: return
            AlertDialog.Builder(this)
                .setTitle(R.string.title_dialog_track_remove)
                .setMessage(getString(R.string.msg_track_name, track.artist, track.title))
                .setPositiveButton(R.string.button_ok) { _, _ ->
                    service?.removeTrack(trackId)
                    // the service removes the track on the main looper: reload the lists after it
                    window.decorView.post { refreshLists() }
                }
                .setNegativeButton(R.string.button_cancel, null)
                .create().show()
        }
    }

    /**
     * Falls back to Unit so the expression body has the same type whether or not the adapter
     * exists.
     */
    override fun onTrackEdited(trackId: Long) = pagerAdapter?.onTrackChanged(trackId) ?: Unit

    override fun onProgress() = updateProgressBar()

    /**
     * Does nothing until the service is bound. With no current track the panel is hidden; with a
     * track but a negative index the panel shows with empty text; the play button icon changes
     * only for the three known states.
     */
    override fun updateControlPanel() {
        if (service != null) {
            val track = siesta.currentTrack
            val index = siesta.currentTrackIndex
            if (track == null) {
                controlPanel.visibility = View.GONE
            } else {
                controlPanel.visibility = View.VISIBLE
                if (index >= 0) {
                    textPlayingTitle.text = track.title.toString()
                    textPlayingArtist.text = track.artist.toString()
                } else {
                    textPlayingTitle.text = ""
                    textPlayingArtist.text = ""
                }
                when (service?.playerState) {
                    PlaybackState.PLAYING -> buttonPlayControl.setImageResource(R.drawable.ic_pause)
                    PlaybackState.PAUSED, PlaybackState.STOPPED -> buttonPlayControl.setImageResource(R.drawable.ic_play_arrow)
                    else -> {}
                }
                updateProgressBar()
            }
        }
    }

    /**
     * Re-reads the title of the page currently shown.
     */
    override fun refreshContent() = updateTitle(viewPager.currentItem)

    fun refreshLists() {
        pagerAdapter?.refreshLists()
    }

    private fun updateTitle(position: Int) {
        // Uses the activity title when there is no adapter yet or the page has no title.
        toolbar.title = pagerAdapter?.getFragmentTitle(position) ?: getString(R.string.title_activity_main)
    }

    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) = updateTitle(position)

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}
    }

    override fun onBackPressed() {
        // The current page gets the first chance to handle back
        val handled = pagerAdapter?.handleBackAt(viewPager.currentItem) ?: false
        // Only when the page declines does the activity run its default back handling.
        if (!handled) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        toolbar = findViewById(R.id.toolbar)
        // The toolbar, pager and tabs start hidden and are only revealed by showMainContent once
        // permissions are granted.
        toolbar.visibility = View.GONE
        setSupportActionBar(toolbar)
        viewPager = findViewById(R.id.main_pager)
        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1
        viewPager.visibility = View.GONE
        tabLayout = findViewById(R.id.main_tabs)
        tabLayout.visibility = View.GONE
        controlPanel = findViewById(R.id.control_view)
        trackProgressBar = findViewById(R.id.track_progress_bar)
        textPlayingTitle = findViewById(R.id.text_playing_title)
        textPlayingArtist = findViewById(R.id.text_playing_artist)
        buttonPreviousTrack = findViewById(R.id.button_previous_track)
        buttonPlayControl = findViewById(R.id.button_play_control)
        buttonNextTrack = findViewById(R.id.button_next_track)
        setupRepeatModeDialog()
        showMainContent()
    }

    private fun showMainContent() {
        if (ensurePermissions()) {
            toolbar.visibility = View.VISIBLE
            viewPager.visibility = View.VISIBLE
            tabLayout.visibility = View.VISIBLE
            siesta.reloadTracks()
            // Guards against a second adapter when this runs again from
            // onRequestPermissionsResult; tracks are still reloaded on every call.
            if (pagerAdapter == null) {
                pagerAdapter = LibraryPagerAdapter(this, supportFragmentManager)
                viewPager.adapter = pagerAdapter
                tabLayout.setupWithViewPager(viewPager)
                viewPager.addOnPageChangeListener(pageChangeListener)
                updateTitle(viewPager.currentItem)
            }
            updateControlPanel()
        }
    }

    private fun setupRepeatModeDialog() {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        // 12 dp converted to pixels, used as padding for both the container and each button.
        val padding = DensityUtils.instance.dpToPx(12f, this)
        container.setPadding(padding, padding, padding, padding)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val buttons = ArrayList<RadioButton>()
        for (mode in RepeatMode.values()) {
            val button = RadioButton(this)
            button.text = getString(mode.labelResId)
            button.textSize = 16f
            // The mode handed to the listener comes back as tag, so each button sets its own mode.
            button.setOnClickListener(object : TaggedClickListener<RepeatMode>(mode) {
                override fun onClick(v: View) {
                    // The dialog is closed before the mode changes, so the toast appears over the
                    // main screen.
                    repeatModeDialog.dismiss()
                    setRepeatMode(tag)
                }
            })
            button.setPadding(padding, padding, padding, padding)
            buttons.add(button)
            container.addView(button, params)
        }
        repeatModeButtons = buttons.toTypedArray()
        // Built once and reused; the buttons sit in a plain LinearLayout, not a RadioGroup, so
        // their checked states are set by hand in showRepeatModeDialog.
        repeatModeDialog = AlertDialog.Builder(this)
            .setView(container)
            .create()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        // The theme's primary text color is used for the tints, so the icons follow the current
        // theme.
        val iconColor = ThemeAttrUtils.instance.resolveAttrData(theme, android.R.attr.textColorPrimary)
        ToolbarIconUtils.instance.tintMenuIcon(menu, R.id.menu_sort, iconColor)
        ToolbarIconUtils.instance.tintMenuIcon(menu, R.id.menu_create_play_list, iconColor)
        ToolbarIconUtils.instance.tintOverflowIcon(toolbar, iconColor)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding alone would not end the service if it had been started, so it is also stopped
        // explicitly.
        unbindService(serviceConnection)
        stopService(serviceIntent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The base class gets first chance at the item; only unhandled ids reach this when.
        val superResult = super.onOptionsItemSelected(item)
        if (superResult) return true
        return when (item.itemId) {
            R.id.menu_about -> {
                showAboutDialog()
                true
            }
            R.id.menu_create_play_list -> {
                showCreatePlayListDialog()
                true
            }
            R.id.menu_repeat -> {
                showRepeatModeDialog()
                true
            }
            else -> false
        }
    }

    private fun showAboutDialog() {
        AlertDialog.Builder(this).setView(R.layout.dialog_about).create().show()
    }

    private fun showCreatePlayListDialog() {
        val title = getString(R.string.title_dialog_play_list_create)
        val hint = getString(R.string.hint_play_list_name)
        val dialog = TextInputDialog.factory.newInstance(title, hint, null)
        dialog.setListener(object : TextInputDialog.TextInputListener {
            override fun onSubmit(text: String) = createPlayList(text)
        })
        dialog.show(supportFragmentManager, "cl")
    }

    private fun showRepeatModeDialog() {
        val modes = RepeatMode.values()
        for (i in modes.indices) {
            // Exactly one button, the one for the current mode, ends up checked each time the
            // dialog opens.
            repeatModeButtons[i].isChecked = (siesta.repeatMode == modes[i])
        }
        repeatModeDialog.show()
    }

    override fun onPause() {
        super.onPause()
        buttonPreviousTrack.setOnClickListener(null)
        buttonPlayControl.setOnClickListener(null)
        buttonNextTrack.setOnClickListener(null)
        // Stops the service from calling back into a paused activity; onResume registers the
        // callback again.
        service?.setCallback(null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Only the first grant result decides: denial closes the activity, and an empty result
        // array, as when the request was cancelled, is ignored.
        if (requestCode == REQUEST_MULTIPLE_PERMISSIONS && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showMainContent()
            } else {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A bound service keeps its connection across pauses, so only the first resume, or one
        // after a disconnect, binds again.
        if (service == null) {
            serviceIntent = Intent(applicationContext, SiestaService::class.java)
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        } else {
            service?.setCallback(this)
        }
        buttonPreviousTrack.setOnClickListener(previousTrackListener)
        buttonPlayControl.setOnClickListener(playControlListener)
        buttonNextTrack.setOnClickListener(nextTrackListener)
        // Refreshes the panel because playback may have changed while the activity was paused.
        updateControlPanel()
    }

    /**
     * Creates an empty playlist with the given name; when siesta refuses it, the adapter is not
     * reloaded and a failure toast names the rejected name.
     */
    fun createPlayList(name: String) {
        val playList = PlayList()
        playList.name = name
        val message: String = if (siesta.addPlayList(playList)) {
            pagerAdapter?.reloadPlayLists()
            getString(R.string.msg_play_list_create_success, name)
        } else {
            getString(R.string.msg_play_list_create_fail, name)
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
