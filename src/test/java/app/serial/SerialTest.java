/*
 * Tests Serializer's byte format by pairing serialize with readFromBytes. The cases cover null
 * markers, primitive, object and enum arrays, a Track, a hand-built PlayList record, and inputs
 * that must fail with SerializationException. roundTrip feeds serialize's bytes straight back in
 * with the expected class.
 */
package app.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import net.albetix.siesta.Base64Serializer;
import net.albetix.siesta.playlist.model.PlayList;
import net.albetix.siesta.playlist.model.Track;
import net.albetix.siesta.setting.RepeatMode;

import org.junit.Test;

public class SerialTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own serializer.
     */
    private final Serializer serializer = new Serializer();

    private <T> T roundTrip(Object value, Class<T> type) {
        return serializer.readFromBytes(serializer.serialize(value), type);
    }

    @Test
    public void nullsAreFlaggedForEveryKindOfValue() {
        // A null is the single byte 1, and that byte reads back as null whatever class is asked
        // for, arrays, enums and PlayList included.
        assertArrayEquals(new byte[]{1}, serializer.serialize(null));
        assertNull(serializer.readFromBytes(new byte[]{1}, String.class));
        assertNull(serializer.readFromBytes(new byte[]{1}, Long.class));
        assertNull(serializer.readFromBytes(new byte[]{1}, int[].class));
        assertNull(serializer.readFromBytes(new byte[]{1}, RepeatMode.class));
        assertNull(serializer.readFromBytes(new byte[]{1}, PlayList.class));
        // Null elements inside object arrays survive the round trip.
        assertArrayEquals(new String[]{"a", null}, roundTrip(new String[]{"a", null}, String[].class));
        assertArrayEquals(new Long[]{3L, null}, roundTrip(new Long[]{3L, null}, Long[].class));
    }

    @Test
    public void arraysEnumsAndSelfSerializablesRoundTrip() {
        int[] big = new int[3000];
        Arrays.fill(big, 7);
        assertArrayEquals(big, roundTrip(big, int[].class));
        // Delta 0 means the doubles must come back exactly.
        assertArrayEquals(new double[]{1.5, -2}, roundTrip(new double[]{1.5, -2}, double[].class), 0);
        assertArrayEquals(new RepeatMode[]{RepeatMode.REPEAT_LIST, null},
                roundTrip(new RepeatMode[]{RepeatMode.REPEAT_LIST, null}, RepeatMode[].class));
        Track track = new Track();
        track.setId(5);
        track.setPath("/m/a.mp3");
        track.setTitle("T");
        // The Track is read back through an array; fields that were set return, and the artist
        // that was never set comes back null.
        Track copy = roundTrip(new Track[]{track}, Track[].class)[0];
        assertEquals(5, copy.getId());
        assertEquals("/m/a.mp3", copy.getPath());
        assertNull(copy.getArtist());
    }

    @Test
    public void playListVersionOneHasNoCreationTime() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each false matches the flag written before a value that is not null (1 marks null, as
        // above). The record holds the name Old and one track id 42, with nothing after it.
        out.writeBoolean(false);
        out.writeInt(1);
        out.writeBoolean(false);
        out.writeUTF("Old");
        out.writeBoolean(false);
        out.writeInt(1);
        out.writeBoolean(false);
        out.writeLong(42);
        long before = System.currentTimeMillis();

        PlayList list = serializer.readFromBytes(bytes.toByteArray(), PlayList.class);

        assertEquals("Old", list.getName());
        assertEquals(Arrays.asList(42L), list.getTracks());
        // With no creation time in the bytes, createdAt is expected within 1000 ms of the time
        // taken before reading.
        assertEquals(before, list.getCreatedAt(), 1000);
    }

    @Test
    public void malformedInputRaisesSerializationException() {
        byte[] list = serializer.serialize(new long[]{1, 2});
        // A long[] with its last three bytes cut off must fail instead of returning a shorter
        // array.
        assertThrows(SerializationException.class, () -> serializer.readFromBytes(Arrays.copyOf(list, list.length - 3), long[].class));
        // Four -1 bytes read as the int -1, so a negative array length must fail.
        assertThrows(SerializationException.class, () -> serializer.readFromBytes(new byte[]{0, -1, -1, -1, -1}, long[].class));
        assertThrows(SerializationException.class, () -> serializer.readFromBytes(new byte[]{0, 0, 0, 0, 9}, RepeatMode.class));
        // StringBuilder can be neither read nor written, and text that is not Base64 fails too,
        // all as SerializationException.
        assertThrows(SerializationException.class, () -> serializer.readFromBytes(new byte[]{0}, StringBuilder.class));
        assertThrows(SerializationException.class, () -> serializer.serialize(new StringBuilder()));
        assertThrows(SerializationException.class, () -> new Base64Serializer().fromBase64("not base64!", PlayList.class));
    }
}
