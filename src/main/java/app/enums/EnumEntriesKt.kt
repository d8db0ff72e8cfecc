/*
 * Builds the entries list by wrapping the given enum values array.
 */
package app.enums

internal fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> {
    return EnumEntriesList(entries)
}
