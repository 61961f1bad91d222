/*
 * keeps an ordered list of track ids with a name and a creation time, writes itself in a versioned
 * form and works out the next or previous index for playback under a repeat mode. Index lookups
 * and track replacement all go through one lock shared by every instance, while readFrom and
 * writeTo use the fields directly; sorting orders lists by name
 */
package net.albetix.siesta.playlist.model

import app.serial.SelfSerializable
import app.serial.SerialInput
import app.serial.SerialOutput
import net.albetix.siesta.setting.RepeatMode

class PlayList() : SelfSerializable, Comparable<PlayList> {

    companion object {
        /**
         * held by the companion, so a single lock guards every play list at once
         */
        private val LOCK = Object()
    }

    private val mTracks = ArrayList<Long>()

    var name: String? = null
    /**
     * set when the object is built and replaced only by readFrom when the stored version is 2 or
     * higher
     */
    var createdAt: Long = System.currentTimeMillis()
        private set
    val tracks: List<Long> get() = mTracks

    // version 1 holds the name and the tracks, version 2 adds the creation time
    override fun readFrom(input: SerialInput) {
        // a version of 0 or less leaves every field as it was, and version 1 keeps the
        // construction time
        val version = input.readInt()
        if (version >= 1) {
            name = input.readString()
            mTracks.clear()
            mTracks.addAll(input.readObjectArray(Long::class.javaObjectType))
        }
        if (version >= 2) {
            createdAt = input.readLong()
        }
    }

    override fun writeTo(output: SerialOutput) {
        // the fields go out in the same order readFrom reads them back
        output.writeInt(2)
        output.writeString(name)
        output.writeObjectArray(mTracks.toTypedArray())
        output.writeLong(createdAt)
    }

    /**
     * any index outside the list, such as index 3 of a three-track list, gives -1
     */
    fun getTrack(index: Int): Long = synchronized(LOCK) {
        if (index in 0 until mTracks.size) {
            mTracks[index]
        } else {
            -1
        }
    }

    fun setTracks(tracks: Array<Long>) {
        synchronized(LOCK) {
            mTracks.clear()
            mTracks.addAll(tracks)
        }
    }

    /**
     * with three tracks, REPEAT_LIST from index 2 wraps to 0 while REPEAT_OFF gives 3 and so -1;
     * any other mode keeps the current index, and a negative start or an empty list always yields
     * -1
     */
    fun nextTrackIndex(currentIndex: Int, mode: RepeatMode): Int = synchronized(LOCK) {
        if (currentIndex >= 0) {
            val newIndex = when (mode) {
                RepeatMode.REPEAT_OFF -> currentIndex + 1
                RepeatMode.REPEAT_LIST -> currentIndex.inc().let {
                    if (it >= mTracks.size) 0 else it
                }
                else -> currentIndex
            }
            if (newIndex in 0 until mTracks.size) {
                newIndex
            } else {
                -1
            }
        } else {
            -1
        }
    }

    /**
     * with three tracks, REPEAT_LIST from index 0 wraps to 2 while REPEAT_OFF gives -1
     */
    fun previousTrackIndex(currentIndex: Int, mode: RepeatMode): Int = synchronized(LOCK) {
        if (currentIndex >= 0) {
            val newIndex = when (mode) {
                RepeatMode.REPEAT_OFF -> currentIndex - 1
                RepeatMode.REPEAT_LIST -> currentIndex.dec().let {
                    if (it < 0) mTracks.size.dec() else it
                }
                else -> currentIndex
            }
            if (newIndex in 0 until mTracks.size) {
                newIndex
            } else {
                -1
            }
        } else {
            -1
        }
    }

    /**
     * lists without a name sort first, and named lists follow case-sensitive String order
     */
    override fun compareTo(other: PlayList): Int {
        val name1 = name
        val name2 = other.name
        return when {
            name1 == null && name2 == null -> 0
            name1 == null && name2 != null -> -1
            name1 != null && name2 == null -> 1
            else -> name1!!.compareTo(name2!!)
        }
    }

}
