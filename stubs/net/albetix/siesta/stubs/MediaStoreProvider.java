// Stand-in for the system's media store and its media scanner (MediaStore.Audio.Media,
// authority "media"), which Robolectric, the host here, does not provide.
package net.albetix.siesta.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * An SQLite table of audio files with the columns the app reads and writes. On creation it indexes
 * the audio files under the folder named by the system property {@code siesta.music}, as the media
 * scanner does: title and artist from the file's ID3v1 tag where it has one, else the file name
 * without its extension and {@code <unknown>}; date_added from the last-modified time in seconds.
 */
public class MediaStoreProvider extends ContentProvider {
    static final String TABLE = "audio";
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "ogg", "oga", "flac", "wav", "m4a", "aac", "opus", "wma", "mid"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " artist TEXT, title TEXT, is_music INTEGER, date_added INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        String music = System.getProperty("siesta.music");
        if (music != null) scan(new File(music).getAbsoluteFile());
        return true;
    }

    private void scan(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File child : children) scan(child);
        } else if (file.isFile() && isAudio(file.getName())) {
            String[] tag = readId3v1(file);
            String name = file.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, tag != null ? tag[0] : name.substring(0, name.lastIndexOf('.')));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, tag != null ? tag[1] : MediaStore.UNKNOWN_STRING);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
            values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            helper.getWritableDatabase().insert(TABLE, null, values);
        }
    }

    private static boolean isAudio(String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) return false;
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String audio : AUDIO_EXTENSIONS) {
            if (audio.equals(extension)) return true;
        }
        return false;
    }

    /** Title and artist from the 128-byte ID3v1 tag at the end of the file, or null without one. */
    static String[] readId3v1(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < 128) return null;
            byte[] tag = new byte[128];
            in.seek(in.length() - 128);
            in.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') return null;
            String title = field(tag, 3);
            String artist = field(tag, 33);
            if (title.isEmpty()) return null;
            return new String[]{title, artist.isEmpty() ? MediaStore.UNKNOWN_STRING : artist};
        } catch (IOException e) {
            return null;
        }
    }

    private static String field(byte[] tag, int offset) {
        int end = offset;
        while (end < offset + 30 && tag[end] != 0) end++;
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The app adds no media");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
