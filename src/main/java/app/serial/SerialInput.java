/*
 * Decodes values from a byte stream in the layout SerialOutput writes: every value begins with a
 * one-byte null flag, arrays then carry an int length followed by their elements, and enums carry
 * an int ordinal. The stream holds no type names, so readObject picks its decoder from the class
 * the caller asks for. For other classes it falls back to the TypeAdapter registered on the owning
 * Serializer. Every array reader shares readLength, initialCapacity and grownCapacity, so memory
 * grows with the elements actually read rather than with the stated length. Stream errors surface
 * as IOException, while reflection and unsupported-type failures surface as the unchecked
 * SerializationException.
 */
package app.serial;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public final class SerialInput extends DataInputStream {
    
    /**
     * Upper bound on the first allocation for any array; larger arrays reach their stated length
     * by doubling as elements arrive.
     */
    private static final int INITIAL_ARRAY_CAPACITY = 1024;
    
    /**
     * Owning Serializer, consulted only for TypeAdapter lookup and handed to adapters when they
     * read.
     */
    private final Serializer parent;

    SerialInput(Serializer parent, InputStream in) {
        super(in);
        this.parent = parent;
    }

    /**
     * Reads the int that follows the null flag of every non-null array; a negative value can only
     * come from corrupt or mismatched data, so it is rejected here rather than producing a broken
     * array.
     */
    private int readLength() throws IOException {
        int len = readInt();
        if (len < 0) {
            throw new IOException("Invalid array length: " + len);
        }
        return len;
    }

    /**
     * Caps the first allocation: a stated length of 10 gives 10, while 1,000,000 gives 1024, so a
     * bogus huge length costs little memory before the stream runs out and the next read throws
     * EOFException.
     */
    private static int initialCapacity(int len) {
        return Math.min(len, INITIAL_ARRAY_CAPACITY);
    }

    /**
     * Doubles the capacity but never past the stated length; the long arithmetic keeps current * 2
     * from overflowing when current exceeds half of Integer.MAX_VALUE, and the result fits back
     * into an int because len does.
     */
    private static int grownCapacity(int current, int len) {
        return (int) Math.min((long) current * 2, (long) len);
    }

    /**
     * The index is the constant's ordinal, so reordering or inserting enum constants changes what
     * earlier written data decodes to; an index outside 0 to values.length - 1 means the data does
     * not match this enum.
     */
    public <T extends Enum<T>> T readEnum(Class<T> type) throws IOException {
        boolean isNull = readBoolean();
        if (isNull) {
            return null;
        } else {
            T[] values = type.getEnumConstants();
            int index = readInt();
            if (index < 0 || index >= values.length) {
                throw new IOException("Invalid enum index: " + index);
            }
            return values[index];
        }
    }

    public boolean[] readBooleanArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            boolean[] ret = new boolean[initialCapacity(len)];

            // Growth trace for len 3000: capacity starts at 1024, becomes 2048 when i reaches
            // 1024, and becomes 3000 when i reaches 2048. The returned array's length therefore
            // ends equal to len, and len 0 skips the loop and returns an empty array.
            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                ret[i] = readBoolean();
            }

            return ret;
        }
    }
    
    /**
     * Same flag, length and growth scheme as readBooleanArray, one byte read per element.
     */
    public byte[] readByteArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            byte[] ret = new byte[initialCapacity(len)];
            
            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                ret[i] = readByte();
            }
            
            return ret;
        }
    }

    public <T extends Enum<T>> T[] readEnumArray(Class<T> type) throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            // Array.newInstance builds the array with type as its runtime component type, which a
            // generic T[] cannot be created with directly, and Arrays.copyOf keeps that component
            // type when growing.
            T[] ret = (T[]) Array.newInstance(type, initialCapacity(len));

            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                // Each element carries its own null flag, so the result may hold null entries.
                ret[i] = readEnum(type);
            }

            return ret;
        }
    }

    /**
     * The decoder is chosen from the requested class alone, mirroring SerialOutput.writeObject.
     * The caller must pass the class matching what was written, or the bytes are misread. For
     * example, Integer.class consumes one flag byte and, when it is false, four more bytes.
     */
    public <T> T readObject(Class<T> type) throws IOException {
        // Primitive classes are refused; wrapper classes such as Integer.class take the flagged
        // path below.
        if (type.isPrimitive()) {
            throw new SerializationException("Reading primitive type as object is not supported!");
        } else {
            // A non-null component type means an array class: the element type selects the
            // matching array reader, and element types not listed are read element by element
            // through readObjectArray.
            Class<?> componentType = type.getComponentType();
            if (componentType != null) {
                if (boolean.class == componentType) {
                    return (T) readBooleanArray();
                } else if (byte.class == componentType) {
                    return (T) readByteArray();
                } else if (short.class == componentType) {
                    return (T) readShortArray();
                } else if (int.class == componentType) {
                    return (T) readIntArray();
                } else if (long.class == componentType) {
                    return (T) readLongArray();
                } else if (float.class == componentType) {
                    return (T) readFloatArray();
                } else if (double.class == componentType) {
                    return (T) readDoubleArray();
                } else if (Enum.class.isAssignableFrom(componentType)) {
                    return (T) readEnumArray((Class<Enum>) componentType);
                } else if (String.class == componentType) {
                    return (T) readStringArray();
                } else if (SelfSerializable.class.isAssignableFrom(componentType)) {
                    return (T) readSelfSerializableArray((Class<SelfSerializable>) componentType);
                } else {
                    return (T) readObjectArray(componentType);
                }
            } else {
                if (Boolean.class == type) {
                    boolean isNull = readBoolean();
                    if (isNull) {
                        return null;
                    } else {
                        return (T) Boolean.valueOf(readBoolean());
                    }
                } else if (Byte.class == type) {
                    boolean isNull = readBoolean();
                    if (isNull) {
                        return null;
                    } else {
                        return (T) Byte.valueOf(readByte());
                    }
                } else if (Short.class == type) {
                    boolean isNull = readBoolean();
                    if (isNull) {
                        return null;
                    } else {
                        return (T) Short.valueOf(readShort());
                    }
                } else if (Integer.class == type) {
                    boolean isNull = readBoolean();
                    if (isNull) {
                        return null;
                    } else {
                        return (T) Integer.valueOf(readInt());
                    }
                } else if (Long.class == type) {
                    boolean isNull = readBoolean();
                    if (isNull) {
                        return null;
                    } else {
                        return (T) Long.valueOf(readLong());
                    }
                } else if (Float.class == type) {
                    boolean isNull = readBoolean();
                    if (isNull) {
                        return null;
                    } else {
                        return (T) Float.valueOf(readFloat());
                    }
                } else if (Double.class == type) {
                    boolean isNull = readBoolean();
                    if (isNull) {
                        return null;
                    } else {
                        return (T) Double.valueOf(readDouble());
                    }
                } else if (Enum.class.isAssignableFrom(type)) {
                    return (T) readEnum((Class<Enum>) type);
                } else if (String.class == type) {
                    return (T) readString();
                } else if (SelfSerializable.class.isAssignableFrom(type)) {
                    return (T) readSelfSerializable((Class<SelfSerializable>) type);
                } else {
                    // Adapters are found by exact class, so a subclass of an adapted type finds
                    // none unless it is registered itself.
                    TypeAdapter adapter = parent.getTypeAdapter(type);
                    
                    // This check comes before the null flag is read, so an unsupported type fails
                    // without consuming any input.
                    if (adapter == null) {
                        throw new SerializationException("Unsupported object type: " + type);
                    }

                    boolean isNull = readBoolean();
                    
                    if (isNull) {
                        return null;
                    } else {
                        // The adapter must read exactly the bytes its write method produced, or
                        // every later value in the stream is misaligned.
                        return (T) adapter.read(parent, this);
                    }
                }
            }
        }
    }

    /**
     * Eight bytes per element, with the same length check and growth as the other array readers.
     */
    public double[] readDoubleArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            double[] ret = new double[initialCapacity(len)];

            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                ret[i] = readDouble();
            }

            return ret;
        }
    }

    public float[] readFloatArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            float[] ret = new float[initialCapacity(len)];

            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                ret[i] = readFloat();
            }

            return ret;
        }
    }

    /**
     * Fallback for arrays of types not handled above. Every element goes back through readObject,
     * so nested arrays such as int[][] recurse one level per dimension, ending in readIntArray.
     */
    public <T> T[] readObjectArray(Class<T> type) throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            T[] ret = (T[]) Array.newInstance(type, initialCapacity(len));
            
            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                ret[i] = readObject(type);
            }

            return ret;
        }
    }

    /**
     * Builds the instance through its public no-argument constructor, then lets readFrom fill it
     * from this stream. getConstructor finds only public constructors. Any reflection failure,
     * including an exception thrown inside the constructor, becomes a SerializationException.
     */
    public <T extends SelfSerializable> T readSelfSerializable(Class<T> type) throws IOException {
        try {
            boolean isNull = readBoolean();
            if (isNull) {
                return null;
            } else {
                Constructor<T> ctor = type.getConstructor();
                // Lets the constructor be invoked even when the class itself is not public.
                ctor.setAccessible(true);
                T ret = ctor.newInstance();
                // readFrom has to consume exactly what writeTo emitted, in the same order, since
                // nothing in the stream marks where the object ends.
                ret.readFrom(this);
                return ret;
            }
        } catch (InstantiationException ex) {
            throw new SerializationException(ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            throw new SerializationException(ex.getMessage(), ex);
        } catch (NoSuchMethodException ex) {
            throw new SerializationException(ex.getMessage(), ex);
        } catch (InvocationTargetException ex) {
            throw new SerializationException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Four bytes per element, big-endian, using the shared length check and growth.
     */
    public int[] readIntArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            int[] ret = new int[initialCapacity(len)];
            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                ret[i] = readInt();
            }
            return ret;
        }
    }
    
    public long[] readLongArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            long[] ret = new long[initialCapacity(len)];
            
            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                ret[i] = readLong();
            }
            
            return ret;
        }
    }

    /**
     * Each element is constructed as type itself, because the stream records no per-element class;
     * null entries come back as null through their own flags.
     */
    public <T extends SelfSerializable> T[] readSelfSerializableArray(Class<T> type) throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            T[] ret = (T[]) Array.newInstance(type, initialCapacity(len));
            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                // Each call reads one element's flag and, if it is non-null, constructs the
                // element and fills it via readFrom.
                ret[i] = readSelfSerializable(type);
            }
            return ret;
        }
    }

    /**
     * Two bytes per element, with the same length check and growth as the other array readers.
     */
    public short[] readShortArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            short[] ret = new short[initialCapacity(len)];

            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                ret[i] = readShort();
            }

            return ret;
        }
    }

    /**
     * The text uses DataInputStream's modified UTF-8 form behind a two-byte length, matching
     * writeUTF on the output side.
     */
    public String readString() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            return readUTF();
        }
    }
    
    /**
     * Elements go through readString, so each has its own null flag and may come back null.
     */
    public String[] readStringArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int len = readLength();
            String[] ret = new String[initialCapacity(len)];
            
            for (int i = 0; i < len; i++) {
                if (i == ret.length) {
                    ret = Arrays.copyOf(ret, grownCapacity(ret.length, len));
                }
                ret[i] = readString();
            }
            
            return ret;
        }
    }
    
}
