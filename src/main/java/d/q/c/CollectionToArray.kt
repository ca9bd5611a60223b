/*
 * Copies a collection into an array, sizing it from size() but trusting the iterator for the real
 * count: the result grows by about half when more elements arrive and is trimmed or null-marked
 * when fewer do. The two-argument form reuses the caller's array when it is long enough.
 */
@file:JvmName("CollectionToArray")

package d.q.c

import java.util.Arrays

// Shared result for collections that turn out to be empty.
private val EMPTY: Array<Any?> = emptyArray<Any?>()

/**
 * Returns EMPTY when size() is 0 or the iterator yields nothing; otherwise the length equals the
 * number of elements actually iterated.
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // the collection grew while iterating: enlarge by half, capped near the maximum array size
                    var newSize = index * 3 + 1 ushr 1
                    // Example: index 10 gives (10*3+1) ushr 1 = 15. A size not larger than index,
                    // as after Int overflow, is clamped to Int.MAX_VALUE - 2, which fails only
                    // once index has already reached it.
                    if (newSize <= index) {
                        if (index >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = Arrays.copyOf(result, newSize)
                }
                else if (!iterator.hasNext()) {
                    return Arrays.copyOf(result, index)
                }
            }
        }
    }
    return EMPTY
}

fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    var result = array
    val size = collection.size
    if (size == 0) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
    }
    else {
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (result.isNotEmpty()) {
                result[0] = null
            }
        }
        else {
            var index = 0
            // A too-short array is replaced by a new one of the same component type, created
            // reflectively, so callers get their element type back.
            result = if (array.size >= size) array else java.lang.reflect.Array.newInstance(array.javaClass.getComponentType(), size) as Array<Any?>
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // the collection grew while iterating: enlarge by half, capped near the maximum array size
                    var newSize = index * 3 + 1 ushr 1
                    if (newSize <= index) {
                        if (index >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = Arrays.copyOf(result, newSize)
                }
                else if (!iterator.hasNext()) {
                    // When the caller's array had spare room, null marks the end: length 5 and 3
                    // elements leave null at index 3. A grown or new array is trimmed instead.
                    if (result === array) {
                        array[index] = null
                    }
                    else {
                        result = Arrays.copyOf(result, index)
                    }
                    break
                }
            }
        }
    }
    return result
}
