package net.albetix.siesta;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes audio files for the media store stand-in to index. */
public final class Music {
    private Music() {
    }

    /** A file of the given size; with a title, its last 128 bytes are an ID3v1 tag. */
    public static File write(File dir, String name, String title, String artist, int size, long modifiedSeconds) throws IOException {
        byte[] data = new byte[size];
        if (title != null) {
            data[size - 128] = 'T';
            data[size - 127] = 'A';
            data[size - 126] = 'G';
            byte[] t = title.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(t, 0, data, size - 125, t.length);
            byte[] a = artist.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(a, 0, data, size - 95, a.length);
        }
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

    /** Three tracks of 2 s each, listed newest first: First by A, Second by B, Third by C. */
    public static File threeTracks(File music) throws IOException {
        write(music, "1.mp3", "First", "A", 32000, 300);
        write(music, "2.mp3", "Second", "B", 32000, 200);
        write(music, "3.mp3", "Third", "C", 32000, 100);
        return music;
    }
}
