/*
 * Builds a file tree in which each node holds a File, an optional Track, a parent link and its
 * children. Equality and hash code use only the File, so two entries for the same path count as
 * one node whatever their track. The parent and child links are set separately: addChild does not
 * set the child's parent.
 */
package net.albetix.siesta;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.albetix.siesta.playlist.model.Track;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileEntry implements Comparable<FileEntry> {
    @NotNull private final File file;
    @Nullable private final Track track;

    /**
     * This list is handed out directly by getChildren, so callers that change the returned list
     * change this node.
     */
    private final List<FileEntry> children;

    /**
     * Stays null for a root until setParent is called.
     */
    private FileEntry parent = null;

    public FileEntry(@NotNull File file, @Nullable Track track) {
        this.file = file;
        this.track = track;
        children = new ArrayList<>();
    }

    /**
     * Sorts in place on every call, so the stored order changes as a side effect of reading.
     */
    public List<FileEntry> getChildren() {
        Collections.sort(children);
        return children;
    }

    public void addChild(FileEntry child) {
        // indexOf uses equals, which compares only files, so a second entry for the same file is
        // ignored. Each add is linear in the number of children.
        if (children.indexOf(child) < 0) {
            children.add(child);
        }
    }

    /**
     * Entries with a track sort before entries without one. Two trackless entries compare by file
     * name, so "a.mp3" sorts before "b.mp3". Two entries that both have tracks return 0, and the
     * stable Collections.sort keeps them in insertion order.
     */
    @Override
    public int compareTo(@NotNull FileEntry other) {
        int result = 0;

        final Track thisTrack = track;
        final Track theirTrack = other.getTrack();

        if (thisTrack == null && theirTrack != null) {
            return 1;
        } else if (thisTrack != null && theirTrack == null) {
            return -1;
        } else if (thisTrack == null && theirTrack == null) {
            final File thisFile = file;
            final File theirFile = other.getFile();
            result += thisFile.getName().compareTo(theirFile.getName());
        }

        return result;
    }

    @NotNull
    public File getFile() {
        return file;
    }

    public FileEntry getParent() {
        return parent;
    }

    /**
     * Callers link both directions themselves, calling this after addChild.
     */
    public void setParent(FileEntry parent) {
        this.parent = parent;
    }

    @Nullable
    public Track getTrack() {
        return track;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FileEntry) {
            return file.equals(((FileEntry) o).file);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
