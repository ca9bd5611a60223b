/*
 * Pins the behaviour expected from two library helpers. One copies a collection into an array. The
 * other runs a coroutine block undispatched while the thread name carries the coroutine's name and
 * id, and restores the name afterwards.
 */
package ru.weltarel.wolfy.tv.androidstb

import d.q.c.toArray
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineId
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.intrinsics.startCoroutineUndispatched
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class KotlinLibTest {

    @Test
    fun collectionsCopyIntoArrays() {
        val list = listOf("a", "b", "c")
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), toArray(list))
        val large = arrayOfNulls<Any>(5)
        large[3] = "x"
        // An array large enough is filled in place and returned, and the slot right after the last
        // element is set to null, so the "x" at index 3 is gone.
        assertSame(large, toArray(list, large))
        assertArrayEquals(arrayOf<Any?>("a", "b", "c", null, null), large)
        @Suppress("UNCHECKED_CAST")
        val grown = toArray(list, arrayOfNulls<String>(1) as Array<Any?>)
        assertEquals(Array<String>::class.java, grown.javaClass)
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), grown)
        assertEquals(0, toArray(emptyList<Any>()).size)
        val given = arrayOf<Any?>("kept", "kept")
        // With an empty collection the given array is kept and only its first slot is nulled.
        assertSame(given, toArray(emptyList<Any>(), given))
        assertArrayEquals(arrayOf<Any?>(null, "kept"), given)
    }

    @Test
    fun blockRunsUnderCoroutineNameAndId() {
        val thread = Thread.currentThread()
        val oldName = thread.name
        var inside: String? = null
        val results = mutableListOf<Result<Int>>()
        val completion = Continuation<Int>(CoroutineName("loader") + CoroutineId(7)) { results.add(it) }
        // The block sees the old name plus " @loader#7". Both the result 42 and the later
        // exception reach the completion as Result values, in call order.
        startCoroutineUndispatched<Unit, Int>({ inside = Thread.currentThread().name; 42 }, Unit, completion)
        assertEquals("$oldName @loader#7", inside)
        assertEquals(oldName, thread.name)
        startCoroutineUndispatched<Unit, Int>({ throw IllegalStateException("failed") }, Unit, completion)
        assertEquals(oldName, thread.name)
        assertEquals(42, results[0].getOrThrow())
        assertEquals("failed", results[1].exceptionOrNull()?.message)
    }

    @Test
    fun earlierSuffixIsReplaced() {
        val thread = Thread.currentThread()
        val oldName = thread.name
        try {
            thread.name = "main @coroutine#3"
            var inside: String? = null
            // Without a CoroutineName the name part is "coroutine", and the earlier "
            // @coroutine#3" suffix is replaced rather than stacked.
            startCoroutineUndispatched<Unit, Unit>({ inside = Thread.currentThread().name }, Unit, Continuation(CoroutineId(9)) {})
            assertEquals("main @coroutine#9", inside)
        } finally {
            thread.name = oldName
        }
    }
}
