/*
 * Exposes an enum's values array as a read-only list whose lookups use each constant's ordinal as
 * its index instead of scanning the array.
 */
package app.enums

import java.io.Serializable

internal class EnumEntriesList<E : Enum<E>>(private val elements: Array<E>) : AbstractList<E>(), EnumEntries<E>, Serializable {
    override val size: Int get() = elements.size

    override operator fun contains(element: E): Boolean {
        // This finds a constant in one step, assuming the array is in ordinal order as values()
        // returns it; the identity check rejects a constant that sits at that index in no way.
        val ordinal = element.ordinal
        return ordinal in elements.indices && elements[ordinal] === element
    }

    override operator fun get(index: Int): E {
        if (index < 0 || index >= elements.size) throw IndexOutOfBoundsException("index: $index, size: ${elements.size}")
        return elements[index]
    }

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        if (ordinal in elements.indices && elements[ordinal] === element)
            return ordinal
        return -1
    }

    /**
     * Each constant holds one index, so the first and last match agree.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)
}
