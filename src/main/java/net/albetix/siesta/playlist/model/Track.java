/*
 * Holds a mutable track record made of an id, file path, artist and title, and writes and reads
 * itself through app.serial streams. Equality and hash code use only the id, so two tracks with
 * different paths but the same id are equal.
 */
package net.albetix.siesta.playlist.model;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

@SuppressWarnings("unused")
public final class Track implements app.serial.SelfSerializable {
    private long trackId;
    private String filePath;
    private String artist;
    private String title;

    public String getArtist() {
        return artist;
    }

    public void setId(long trackId) {
        this.trackId = trackId;
    }

    /**
     * Fields are read in the order writeTo writes them: id, path, artist, title. Reordering only
     * one of the two methods misreads every stored track.
     */
    @Override
    public void readFrom(@NotNull app.serial.SerialInput in) throws IOException {
        trackId = in.readLong();
        filePath = in.readString();
        artist = in.readString();
        title = in.readString();
    }

    /**
     * This field order is the stored format and must match readFrom.
     */
    @Override
    public void writeTo(@NotNull app.serial.SerialOutput out) throws IOException {
        out.writeLong(trackId);
        out.writeString(filePath);
        out.writeString(artist);
        out.writeString(title);
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return filePath;
    }

    public void setPath(String filePath) {
        this.filePath = filePath;
    }

    public long getId() {
        return trackId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Track) {
            return trackId == ((Track) o).trackId;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Long.hashCode XORs the high and low 32 bits, so it agrees with equals. For example, id 5
        // hashes to 5.
        return Long.valueOf(trackId).hashCode();
    }


}
