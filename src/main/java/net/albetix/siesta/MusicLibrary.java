/*
 * Defines the application-wide store of tracks, named playlists, the service playlist and playback
 * settings. SiestaService reaches it by casting its application context. The service reads the
 * current track and index from it, moves the index with nextTrack and previousTrack, and calls
 * saveState or saveServicePlayList after playback changes.
 */
package net.albetix.siesta;

import android.content.SharedPreferences;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.albetix.siesta.playlist.model.PlayList;
import net.albetix.siesta.playlist.model.Track;
import net.albetix.siesta.setting.RepeatMode;
import net.albetix.siesta.setting.SortOrder;

import org.jetbrains.annotations.Nullable;

public interface MusicLibrary {
    void reloadTracks();

    Map<String, FileEntry> getFileNodes();

    FileEntry getFileNode(File file);

    PlayList getPlayList(String name);

    @Nullable
    Track getTrack(long trackId);

    List<Long> listTrackIds(boolean reload);

    void saveState();

    SharedPreferences getPreferences();

    boolean addPlayList(PlayList playList);

    void setPlayListTracks(String name, Long[] trackIds);

    boolean removeTrack(long trackId);

    PlayList getServicePlayList();

    int getCurrentTrackIndex();

    void setTrackIndex(int trackIndex);

    void saveServicePlayList();

    /**
     * SiestaService reads getCurrentTrackIndex right after this call and treats a negative value
     * as having no track to play. previousTrack is used the same way.
     */
    void nextTrack();

    void previousTrack();

    List<PlayList> getPlayLists();

    List<String> getPlayListNames();

    /** False when a list already has the new name: neither list changes. */
    boolean renamePlayList(String name, String newName);

    void removePlayList(String name);

    boolean updateTrack(Track track);

    Track getCurrentTrack();

    RepeatMode getRepeatMode();

    void setRepeatMode(RepeatMode mode);

    /**
     * Progress is a fraction of the track length. For example, 30000 ms into a 120000 ms track
     * gives 0.25. The service uses it as the seek fraction when resuming with no player.
     */
    float getProgress();

    void setProgress(float progress);

    SortOrder getSortOrder();

    void setSortOrder(SortOrder sortOrder);

    /**
     * Creates its single instance when the class loads, and the private constructor prevents any
     * other instance.
     */
    final class SingletonHolder {
        static final SingletonHolder INSTANCE = new SingletonHolder();

        private SingletonHolder() {
        }
    }
}
