package net.albetix.siesta.playlist.model;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

@SuppressWarnings("unused")
public final class Track implements d.a.a.e {
    private long trackId;
    private String filePath;
    private String artist;
    private String title;

    public String getArtist() {
        return artist;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    @Override
    public void a(@NotNull d.a.a.c_2 in) throws IOException {
        trackId = in.readLong();
        filePath = in.h();
        artist = in.h();
        title = in.h();
    }

    @Override
    public void a(@NotNull d.a.a.d_2 out) throws IOException {
        out.writeLong(trackId);
        out.a(filePath);
        out.a(artist);
        out.a(title);
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTrackId() {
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
        return Long.valueOf(trackId).hashCode();
    }


}
