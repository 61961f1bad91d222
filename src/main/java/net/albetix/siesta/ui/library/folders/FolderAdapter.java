/*
 * Shows one folder of the library's file tree as a list: a leading row that moves up to the
 * parent, then one row per child entry. Tapping a folder opens it in place, and tapping a track
 * starts playback. Each move saves the shown folder's path to preferences, and reloadEntries reads
 * it back, so the list reopens where the user left it. Playing a track queues the current folder's
 * tracks from trackIds. The index of the long-pressed row feeds getSelectedId for the fragment's
 * context menu.
 */
package net.albetix.siesta.ui.library.folders;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.albetix.siesta.FileEntry;
import net.albetix.siesta.MusicLibrary;
import net.albetix.siesta.PrefKey;
import net.albetix.siesta.R;
import net.albetix.siesta.playlist.model.Track;
import net.albetix.siesta.ui.base.PlaybackActivity;
import net.albetix.siesta.ui.base.TrackListAdapter;
import net.albetix.siesta.ui.util.ThemeAttrUtils;

public final class FolderAdapter extends TrackListAdapter<FolderAdapter.FileHolder> {

    /**
     * Children of the shown folder in list order; list position p shows entries[p - 1].
     */
    private final List<FileEntry> entries = new ArrayList<>();
    /**
     * Ids of the track children only, in the same order; folders and entries without a track add
     * nothing.
     */
    private final List<Long> trackIds = new ArrayList<>();

    /**
     * Set by selectEntry; rows exist only after that, since getItemCount is zero while entries is
     * empty.
     */
    private FileEntry mSelectedEntry;

    /**
     * Adapter position minus one of the last long-pressed row; -1 means none.
     */
    private int mSelectedIndex;

    public FolderAdapter(PlaybackActivity activity) {
        super(activity);
        mSelectedIndex = -1;
        reloadEntries();
    }

    /**
     * If any link in the chain is null, nothing is saved; apply writes the change asynchronously.
     */
    private void saveLastViewedFolder(String lastViewedFolder) {
        PlaybackActivity activity = getActivity();
        if (activity != null) {
            MusicLibrary library = activity.getSiesta();
            if (library != null) {
                SharedPreferences preferences = library.getPreferences();
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        SharedPreferences.Editor updatedEditor = editor.putString(PrefKey.LAST_VIEWED_FOLDER.getKey(), lastViewedFolder);
                        if (updatedEditor != null) {
                            updatedEditor.apply();
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to the root path "/" when any link in the chain is missing or no value is stored.
     */
    private String loadLastViewedFolder() {
        PlaybackActivity activity = getActivity();
        if (activity != null) {
            MusicLibrary library = activity.getSiesta();
            if (library != null) {
                SharedPreferences preferences = library.getPreferences();
                if (preferences != null) {
                    String lastViewedFolder = preferences.getString(PrefKey.LAST_VIEWED_FOLDER.getKey(), "/");
                    if (lastViewedFolder != null) {
                        return lastViewedFolder;
                    }
                }
            }
        }
        return "/";
    }

    /**
     * Replaces the whole list at once: saves the path, swaps the entries, rebuilds trackIds, then
     * redraws every row.
     */
    private void selectEntry(FileEntry selectedEntry) {
        saveLastViewedFolder(selectedEntry.getFile().getAbsolutePath());
        mSelectedEntry = selectedEntry;
        entries.clear();
        entries.addAll(selectedEntry.getChildren());
        trackIds.clear();
        for (FileEntry entry : entries) {
            Track track = entry.getTrack();
            if (track != null) {
                trackIds.add(track.getId());
            }
        }
        notifyDataSetChanged();
    }

    private void playEntry(FileEntry entry) {
        Track track = entry.getTrack();
        if (track != null) {
            PlaybackActivity activity = getActivity();
            if (activity != null) {
                // The queue is the current folder's tracks, started at the tapped one.
                activity.playFromPlayList(trackIds, track.getId());
            }
        }
    }

    // The first row leads back to the parent folder.
    @Override
    public int getItemCount() {
        // E.g. a folder with 3 children shows 4 rows; an empty folder shows no rows at all, not
        // even the parent row.
        return entries.size() > 0 ? entries.size() + 1 : 0;
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        // Position 0 binds the parent row; position 3 binds entries[2].
        holder.bind(position == 0 ? null : entries.get(position - 1));
        super.onBindViewHolder(holder, position);
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_file, parent, false);
        return new FileHolder(view);
    }

    public final List<Long> getTrackIds() {
        return trackIds;
    }

    public final long getSelectedId() {
        // Guards against an index left over after the list changed; out of range gives -1.
        if (mSelectedIndex >= 0 && mSelectedIndex < trackIds.size()) {
            return trackIds.get(mSelectedIndex);
        } else {
            return -1;
        }
    }

    public final void reloadEntries() {
        PlaybackActivity activity = getActivity();
        MusicLibrary library = activity != null ? activity.getSiesta() : null;
        if (library != null) {
            // The stored path is used only if the library still has a node for it; otherwise the
            // key is reset to "/" and the list keeps its current contents.
            if (library.getFileNodes().containsKey(loadLastViewedFolder())) {
                selectEntry(library.getFileNode(new File(loadLastViewedFolder())));
            } else {
                saveLastViewedFolder("/");
            }
        }
    }

    public final class FileHolder extends RecyclerView.ViewHolder {

        private final View container;

        private final ImageView iconView;
        private final TextView titleView;
        private final TextView subtitleView;

        private Context getItemContext() {
            return itemView.getContext();
        }

        public FileHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.file_container);

            this.iconView = view.findViewById(R.id.file_icon);

            this.titleView = view.findViewById(R.id.file_title);

            this.subtitleView = view.findViewById(R.id.file_subtitle);
        }

        // A null entry stands for the parent folder row.
        public final void bind(FileEntry entry) {
            if (entry == null) {
                FileEntry parent = mSelectedEntry.getParent();
                // Shows ".../" plus the current folder's name when it has a parent with a file,
                // otherwise "..." at the top of the tree.
                String currentTitle = (parent != null ? parent.getFile() : null) != null ? ".../" + mSelectedEntry.getFile().getName() : "...";
                this.iconView.setImageResource(R.drawable.ic_folder_open);
                this.titleView.setText(currentTitle);
                this.subtitleView.setVisibility(View.GONE);
                this.container.setBackground(null);
            } else if (entry.getFile().isDirectory()) {
                this.iconView.setImageResource(R.drawable.ic_folder_open);
                this.titleView.setText(entry.getFile().getName());
                this.subtitleView.setVisibility(View.GONE);
                container.setBackground(null);
            } else {
                Track track = entry.getTrack();
                if (track != null) {
                    this.iconView.setImageResource(R.drawable.ic_music_note);
                    this.titleView.setText(track.getTitle());
                    this.subtitleView.setText(track.getArtist());
                    this.subtitleView.setVisibility(View.VISIBLE);
                }
                // Only file rows get the theme's pressable background; folder and parent rows
                // clear it.
                container.setBackground(getItemContext().getDrawable(
                        ThemeAttrUtils.instance.resolveAttrResourceId(getItemContext().getTheme(),
                                android.R.attr.selectableItemBackground)
                ));
            }

            // The listener captures this row's entry, so it is set anew on every bind.
            this.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (entry == null) {
                        FileEntry parent = mSelectedEntry.getParent();
                        // At the top of the tree the tap does nothing.
                        if (parent != null) {
                            selectEntry(parent);
                        }
                    } else if (entry.getFile().isDirectory()) {
                        selectEntry(entry);
                    } else {
                        playEntry(entry);
                    }
                }
            });
            this.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    // Offset by one for the leading parent row.
                    mSelectedIndex = getAdapterPosition() - 1;
                    // Returning true for parent and folder rows consumes the long press; track
                    // rows return false so the press can go on to the context menu registered on
                    // the list.
                    return entry == null || entry.getFile().isDirectory();
                }
            });
        }
    }
}
