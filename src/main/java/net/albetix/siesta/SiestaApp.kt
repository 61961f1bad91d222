/*
 * Serves as the app-wide music library: it loads audio tracks from MediaStore, indexes them into a
 * directory tree, and keeps named custom playlists plus the playback playlist and its state in
 * SharedPreferences. onCreate must run first, because it sets the lateinit preferences, sort order
 * and service playlist that every other method reads. Track data flows one way: reloadTracks
 * queries MediaStore in the current sort order, then indexTracks rebuilds both the track map and
 * the file-node cache. Deleting or editing a track goes through the content resolver and, on
 * success, triggers that same reload. Playlist changes are written back at once as one Base64
 * string.
 */
package net.albetix.siesta

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.provider.BaseColumns._ID
import android.provider.MediaStore
import android.provider.MediaStore.Audio.AudioColumns.ARTIST
import android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
import android.provider.MediaStore.MediaColumns.DATA
import android.provider.MediaStore.MediaColumns.TITLE
import java.io.File
import net.albetix.siesta.PrefKey.CURRENT_TRACK_INDEX
import net.albetix.siesta.PrefKey.CURRENT_TRACK_PROGRESS
import net.albetix.siesta.PrefKey.CUSTOM_PLAY_LISTS
import net.albetix.siesta.PrefKey.QUERY_SORT
import net.albetix.siesta.PrefKey.REPEAT_MODE
import net.albetix.siesta.PrefKey.SERVICE_PLAY_LIST
import net.albetix.siesta.setting.RepeatMode
import net.albetix.siesta.setting.SortOrder
import net.albetix.siesta.playlist.model.PlayList
import net.albetix.siesta.playlist.model.Track

class SiestaApp : Application(), MusicLibrary {

    companion object {
        val permissions = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

        /**
         * Projection used by reloadTracks; columns are looked up by name there, so their order
         * here does not matter.
         */
        private val TRACK_COLUMNS = arrayOf(_ID, DATA, ARTIST, TITLE)

    }

    private lateinit var mSort: SortOrder

    private lateinit var preferences: SharedPreferences
    /**
     * In-memory playback position; it reaches preferences only through saveState, and
     * setTrackIndex resets the stored value without touching this field.
     */
    private var progress: Float = 0f
    private lateinit var servicePlayList: PlayList

    val serializer = Base64Serializer()
    /**
     * Keyed by absolute path; indexTracks puts only directory nodes here, while track leaf nodes
     * are reached through their parent's children.
     */
    private val fileCache = HashMap<String,FileEntry>()

    /**
     * Insertion-ordered, so listTrackIds returns ids in the order the MediaStore query sorted
     * them.
     */
    private val mTracks = LinkedHashMap<Long, Track>()
    private val mCustomPlayLists = HashMap<String, PlayList>()

    override fun getPreferences() = preferences

    override fun getProgress() = progress

    override fun setProgress(progress: Float) {
        this.progress = progress
    }

    override fun getServicePlayList() = servicePlayList

    override fun getFileNodes(): Map<String, FileEntry> = fileCache

    override fun getSortOrder() = mSort

    /**
     * Persisting and reloading happen only on an actual change, since a reload re-queries the
     * whole library.
     */
    override fun setSortOrder(sort: SortOrder) {
        if (mSort != sort) {
            mSort = sort
            preferences.edit().putInt(QUERY_SORT.key, sort.ordinal).apply()
            reloadTracks()
        }
    }

    override fun getPlayListNames() = getPlayLists().map { it.name }

    /**
     * The order follows HashMap iteration reversed, not the order playlists were added.
     */
    override fun getPlayLists() = mCustomPlayLists.values.toList().reversed()

    /**
     * `also` runs on the containsKey result before `!`, so the result is true only for a new name;
     * with an existing name the map is unchanged, the lists are still saved, and false is
     * returned.
     */
    override fun addPlayList(playList: PlayList) = !mCustomPlayLists.containsKey(playList.name!!).also { exists ->
        val name = playList.name!!
        if (!exists) mCustomPlayLists[name] = playList
        savePlayLists()
    }

    override fun removePlayList(name: String) {
        if (mCustomPlayLists.remove(name) != null) {
            savePlayLists()
        }
    }

    /**
     * Returns false only when newName is taken, including renaming to the same name; an unknown
     * name still returns true with nothing changed.
     */
    override fun renamePlayList(name: String, newName: String): Boolean {
        if (mCustomPlayLists.containsKey(newName)) return false
        mCustomPlayLists.remove(name)?.let { playList ->
            playList.name = newName
            mCustomPlayLists[newName] = playList
            savePlayLists()
        }
        return true
    }

    /**
     * An unknown playlist name is ignored and nothing is saved.
     */
    override fun setPlayListTracks(name: String, tracks: Array<Long>) {
        mCustomPlayLists[name]?.let { playList ->
            playList.setTracks(tracks)
            savePlayLists()
        }
    }

    override fun getPlayList(name: String): PlayList? {
        return mCustomPlayLists[name]
    }

    /**
     * All custom playlists go into one array under a single key; onCreate decodes the same array
     * back into the map.
     */
    private fun savePlayLists() {
        val listArray = mCustomPlayLists.values.toTypedArray()
        val base64 = serializer.toBase64(listArray)
        preferences.edit().putString(CUSTOM_PLAY_LISTS.key, base64).apply()
    }

    override fun getTrack(id: Long) = mTracks[id]

    override fun listTrackIds(reload: Boolean): List<Long> {
        if (reload) reloadTracks()
        return mTracks.keys.toList()
    }

    /**
     * False when the id is not cached or MediaStore deleted no row; the reload keeps both caches
     * in step with the store.
     */
    override fun removeTrack(id: Long): Boolean {
        val track = mTracks[id]
        var deleted = false
        if (track != null) {
            deleted = contentResolver.delete(EXTERNAL_CONTENT_URI, "$_ID = $id", null) != 0
            if (deleted) {
                // the media store entry is gone, remove the file itself as well
                File(track.path!!).delete()
                reloadTracks()
            }
        }
        return deleted
    }

    /**
     * Only artist and title are written; the reload replaces the cached Track so readers see the
     * stored values.
     */
    override fun updateTrack(track: Track): Boolean {
        val values = ContentValues()
        values.put(ARTIST, track.artist)
        values.put(TITLE, track.title)
        val path = "$_ID = ${track.id}"
        val update = contentResolver.update(EXTERNAL_CONTENT_URI, values, path, null)
        return (update != 0).also { changed ->
            if (changed) reloadTracks()
        }
    }

    override fun reloadTracks() {
        // Limits results to rows MediaStore marks as music.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        val cursor = contentResolver.query(EXTERNAL_CONTENT_URI, TRACK_COLUMNS, selection, null, mSort.orderClause)
        val trackList = ArrayList<Track>()
        // A null cursor leaves the list empty, so indexTracks then clears the library.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val trackId = cursor.getLong(cursor.getColumnIndex(_ID))
                val trackPath = cursor.getString(cursor.getColumnIndex(DATA))
                val trackArtist = cursor.getString(cursor.getColumnIndex(ARTIST))
                val trackTitle = cursor.getString(cursor.getColumnIndex(TITLE))
                val track = Track()
                track.id = trackId
                track.path = trackPath
                track.title = trackTitle
                track.artist = trackArtist
                trackList.add(track)
            }
            cursor.close()
        }
        indexTracks(trackList)
    }

    /**
     * Both caches are cleared first, so nodes from a previous load are dropped. For
     * /sdcard/Music/a.mp3 the loop caches /sdcard/Music, /sdcard and /, then stops because the
     * root has no parentFile.
     */
    private fun indexTracks(list: List<Track>) {
        mTracks.clear()
        fileCache.clear()
        list.forEach { track ->
            mTracks[track.id] = track
            var node = FileEntry(File(track.path!!), track)
            // link the track's file node up to the root, creating cached directory nodes on the way
            do {
                val parentFile = node.file.parentFile
                val parent = parentFile?.let { getFileNode(it) }
                node.parent = parent
                parent?.let {
                    it.addChild(node)
                    node = it
                }
            } while (parent != null)
        }
    }

    /**
     * Creates and caches a node without a track on first request; later calls with the same
     * absolute path share it.
     */
    override fun getFileNode(file: File): FileEntry {
        val key = file.absolutePath
        var node = fileCache[key]
        if (node == null) {
            node = FileEntry(file, null)
            fileCache[key] = node
        }
        return node
    }

    override fun getCurrentTrack(): Track? {
        // The stored index defaults to -1 when none was set; the result is null if that id is no
        // longer in the library.
        val trackId = servicePlayList.getTrack(getCurrentTrackIndex())
        return mTracks[trackId]
    }

    override fun getCurrentTrackIndex() = preferences.getInt(CURRENT_TRACK_INDEX.key, -1)

    /**
     * Progress is reset in the same edit so a new track starts at zero.
     */
    override fun setTrackIndex(index: Int) {
        preferences.edit().apply {
            putInt(CURRENT_TRACK_INDEX.key, index)
            putFloat(CURRENT_TRACK_PROGRESS.key, 0f)
        }.apply()
    }

    override fun getRepeatMode(): RepeatMode {
        // Stored as an enum ordinal, so reordering RepeatMode would change what saved values mean.
        val persisted = preferences.getInt(REPEAT_MODE.key, (RepeatMode.Companion as RepeatMode.Companion).getDefault().ordinal)
        return RepeatMode.values()[persisted]
    }

    override fun setRepeatMode(mode: RepeatMode) {
        preferences.edit().putInt(REPEAT_MODE.key, mode.ordinal).apply()
    }

    override fun saveState() {
        preferences.edit().putFloat(CURRENT_TRACK_PROGRESS.key, progress).apply()
    }

    override fun saveServicePlayList() {
        val base64 = serializer.toBase64(servicePlayList)
        preferences.edit().putString(SERVICE_PLAY_LIST.key, base64).apply()
    }

    override fun nextTrack() {
        val index = getCurrentTrackIndex()
        // The playlist decides the next index from the repeat mode; the result is persisted
        // through setTrackIndex, which also zeroes progress.
        val nextIndex = servicePlayList.nextTrackIndex(index, getRepeatMode())
        setTrackIndex(nextIndex)
    }

    override fun previousTrack() {
        val index = getCurrentTrackIndex()
        val previousIndex = servicePlayList.previousTrackIndex(index, getRepeatMode())
        setTrackIndex(previousIndex)
    }

    override fun onCreate() {
        super.onCreate()
        // Preferences must be set before anything else, since the sort order, progress and
        // playlists are read from them.
        preferences = getSharedPreferences("SP", Context.MODE_PRIVATE)
        // -1 marks that no sort has been saved, selecting the default order.
        val persistedSort = preferences.getInt(QUERY_SORT.key, -1)
        mSort = if (persistedSort >= 0) SortOrder.values()[persistedSort] else (SortOrder.Companion as SortOrder.Companion).getDefault()
        progress = preferences.getFloat(CURRENT_TRACK_PROGRESS.key, 0f)

        val customPlayListsBase64 = preferences.getString(CUSTOM_PLAY_LISTS.key, null)
        if (customPlayListsBase64 != null) {
            val customPlayLists = serializer.fromBase64(customPlayListsBase64, Array<PlayList>::class.java)
            this.mCustomPlayLists.clear()
            // Playlists are keyed by name, so a later entry with a duplicate name replaces an
            // earlier one.
            customPlayLists.forEach { playList ->
                this.mCustomPlayLists[playList.name!!] = playList
            }
        }
        val servicePlayListBase64 = preferences.getString(SERVICE_PLAY_LIST.key, null)
        // Without saved data the service playlist starts empty; tracks are not loaded here, so
        // mTracks stays empty until reloadTracks runs.
        servicePlayList = if (servicePlayListBase64 == null) PlayList() else serializer.fromBase64(servicePlayListBase64, PlayList::class.java)
    }
}
