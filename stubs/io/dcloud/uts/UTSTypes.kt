// Stand-in of the uni-app runtime (not served here): the plain types and helpers that the
// plugins use.
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject

/** A script function handed to a plugin. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

annotation class JsonNotNull

class UTSArray<E> : ArrayList<E>()

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** Built from [key, value] pairs, as a script's new Map([[k, v], ...]). */
class Map<K, V>(entries: List<List<Any?>>) {
    private val values = LinkedHashMap<K, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        entries.forEach { values[it[0] as K] = it[1] as V }
    }

    fun get(key: K): V? = values[key]
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
