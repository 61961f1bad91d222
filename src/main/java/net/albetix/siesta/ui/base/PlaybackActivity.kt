/*
 * base activity that lets fragments drive playback, play list changes and track editing through
 * abstract hooks, and checks the runtime permissions listed in SiestaApp before work that needs
 * them
 */
package net.albetix.siesta.ui.base

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import net.albetix.siesta.MusicLibrary
import net.albetix.siesta.SiestaApp
import net.albetix.siesta.playlist.model.PlayList

@SuppressLint("Registered")
abstract class PlaybackActivity : AppCompatActivity() {

    abstract fun refreshContent()

    abstract fun playFromPlayList(playlist: List<Long>, targetId: Long)

    abstract fun editTrack(trackId: Long)

    abstract fun removeFromPlayList(trackId: Long, name: String)

    abstract fun renamePlayList(playList: PlayList)

    abstract fun deletePlayList(name: String)

    abstract fun onTrackEdited(trackId: Long)

    abstract fun deleteTrack(trackId: Long)

    abstract fun addToPlayList(trackId: Long)

    private fun hasPermissions(): Boolean =
        SiestaApp.permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    protected fun ensurePermissions(): Boolean {
        return if (hasPermissions()) {
            true
        } else {
            // the user's answer comes later under request code 256, so false tells the caller not
            // to go on yet
            ActivityCompat.requestPermissions(this, SiestaApp.permissions, REQUEST_MULTIPLE_PERMISSIONS)
            false
        }
    }

    /**
     * throws a ClassCastException if the application object does not implement MusicLibrary
     */
    val siesta: MusicLibrary get() = applicationContext as MusicLibrary

    companion object {
        const val REQUEST_MULTIPLE_PERMISSIONS = 256
    }
}
