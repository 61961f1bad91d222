/*
 * Encodes values into the byte layout SerialInput reads: a one-byte null flag before every value,
 * an int length after the flag for arrays, and an int ordinal for enums. writeObject dispatches on
 * the value's runtime class and array component type, delegating to the typed writers, to
 * SelfSerializable.writeTo or to the TypeAdapter registered on the owning Serializer. No class
 * names are written, so the reader must request matching classes in the same order.
 */
package app.serial;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class SerialOutput extends DataOutputStream {

    /**
     * Owning Serializer, used to look up TypeAdapters and handed to them on write.
     */
    private final Serializer parent;

    SerialOutput(Serializer parent, OutputStream out) {
        super(out);
        this.parent = parent;
    }

    /**
     * Writes only the flag and whatever writeTo emits; no class identity is recorded, so the
     * reader must supply the concrete class to construct.
     */
    public void writeSelfSerializable(SelfSerializable self) throws IOException {
        if (self == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            self.writeTo(this);
        }
    }

    /**
     * Stores the ordinal, not the name; the second constant of an enum becomes a false flag
     * followed by the int 1.
     */
    public void writeEnum(Enum enuum) throws IOException {
        if (enuum == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(enuum.ordinal());
        }
    }

    // Every value starts with a boolean flag that is true when the value is null.
    public void writeObject(Object obj) throws IOException {
        if (obj == null) {
            writeBoolean(true);
        } else {
            // Dispatch uses the runtime class, so a value passed as Object is still encoded by its
            // concrete type, and the reader must name that type.
            Class objType = obj.getClass();
            Class componentType = objType.getComponentType();
            // Arrays of element types not listed fall through to writeObjectArray, which encodes
            // each element through writeObject.
            if (componentType != null) {
                if (boolean.class == componentType) {
                    writeBooleanArray((boolean[]) obj);
                } else if (byte.class == componentType) {
                    writeByteArray((byte[]) obj);
                } else if (short.class == componentType) {
                    writeShortArray((short[]) obj);
                } else if (int.class == componentType) {
                    writeIntArray((int[]) obj);
                } else if (long.class == componentType) {
                    writeLongArray((long[]) obj);
                } else if (float.class == componentType) {
                    writeFloatArray((float[]) obj);
                } else if (double.class == componentType) {
                    writeDoubleArray((double[]) obj);
                } else if (Enum.class.isAssignableFrom(componentType)) {
                    writeEnumArray((Enum[]) obj);
                } else if (String.class == componentType) {
                    writeStringArray((String[]) obj);
                } else if (SelfSerializable.class.isAssignableFrom(componentType)) {
                    writeSelfSerializableArray((SelfSerializable[]) obj);
                } else {
                    writeObjectArray((Object[]) obj);
                }
            } else {
                // Boxed primitives get their false flag here because the raw DataOutputStream
                // writes carry none; Integer 7 becomes the byte 0 followed by the bytes 0, 0, 0,
                // 7.
                if (obj instanceof Boolean) {
                    writeBoolean(false);
                    writeBoolean((Boolean) obj);
                } else if (obj instanceof Byte) {
                    writeBoolean(false);
                    writeByte((Byte) obj);
                } else if (obj instanceof Short) {
                    writeBoolean(false);
                    writeShort((Short) obj);
                } else if (obj instanceof Integer) {
                    writeBoolean(false);
                    writeInt((Integer) obj);
                } else if (obj instanceof Long) {
                    writeBoolean(false);
                    writeLong((Long) obj);
                } else if (obj instanceof Float) {
                    writeBoolean(false);
                    writeFloat((Float) obj);
                } else if (obj instanceof Double) {
                    writeBoolean(false);
                    writeDouble((Double) obj);
                } else if (obj instanceof Enum) {
                    writeEnum((Enum) obj);
                } else if (obj instanceof String) {
                    writeString((String) obj);
                } else if (obj instanceof SelfSerializable) {
                    writeSelfSerializable((SelfSerializable) obj);
                } else {
                    // Looked up by exact runtime class; a missing adapter throws before anything
                    // is written for this value, so no partial record reaches the stream.
                    TypeAdapter adapter = parent.getTypeAdapter(objType);
                    if (adapter == null) {
                        throw new SerializationException("Unsupported object type: " + objType);
                    } else {
                        // The flag is written here because adapter.write emits only the value,
                        // matching SerialInput reading the flag before calling adapter.read.
                        writeBoolean(false);
                        adapter.write(parent, this, obj);
                    }
                }
            }
        }
    }
    
    public void writeString(String string) throws IOException {
        if (string == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            // writeUTF prefixes a two-byte length and throws UTFDataFormatException when the
            // encoded string exceeds 65535 bytes.
            writeUTF(string);
        }
    }
    
    /**
     * An empty array writes the flag and a zero length, which reads back as an empty array, not
     * null.
     */
    public void writeByteArray(byte[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (byte by : array) {
                writeByte(by);
            }
        }
    }

    public void writeDoubleArray(double[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (double val : array) {
                writeDouble(val);
            }
        }
    }

    public void writeFloatArray(float[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (float val : array) {
                writeFloat(val);
            }
        }
    }

    /**
     * For {5, 7} this writes 1 + 4 + 4 + 4 = 13 bytes: the flag, the length 2, then each value
     * big-endian.
     */
    public void writeIntArray(int[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (int val : array) {
                writeInt(val);
            }
        }
    }

    public void writeLongArray(long[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (long val : array) {
                writeLong(val);
            }
        }
    }

    /**
     * Unlike the primitive arrays, each element gets its own null flag through
     * writeSelfSerializable, so null entries survive the round trip.
     */
    public void writeSelfSerializableArray(SelfSerializable[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (SelfSerializable self : array) {
                writeSelfSerializable(self);
            }
        }
    }

    /**
     * Each element is written as its own flag plus ordinal, so an array of n constants takes 5 +
     * 5n bytes.
     */
    public void writeEnumArray(Enum[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (Enum enu : array) {
                writeEnum(enu);
            }
        }
    }

    /**
     * Each element is dispatched separately on its own runtime class, so mixed element types are
     * encoded individually.
     */
    public void writeObjectArray(Object[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (Object obj : array) {
                writeObject(obj);
            }
        }
    }

    /**
     * Each element carries its own null flag through writeString.
     */
    public void writeStringArray(String[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (String str : array) {
                writeString(str);
            }
        }
    }
    
    public void writeShortArray(short[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (short snat : array) {
                writeShort(snat);
            }
        }
    }

    /**
     * Each boolean takes a full byte, so n values cost 5 + n bytes including the flag and the
     * length.
     */
    public void writeBooleanArray(boolean[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (boolean bol : array) {
                writeBoolean(bol);
            }
        }
    }
    
}
