/*
 * Carries a numeric coroutine id in the coroutine context and, while the coroutine runs, renames
 * the thread to include its name and id. updateThreadContext returns the previous name and
 * restoreThreadContext writes it back, so the two are called in pairs.
 */
package kotlinx.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CoroutineId(val id: Long) : AbstractCoroutineContextElement(CoroutineId), ThreadContextElement<String> {

    companion object Key : CoroutineContext.Key<CoroutineId>

    /**
     * Equality depends on id alone, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CoroutineId) return false
        if (this.id != other.id) return false
        return true
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: String) {
        Thread.currentThread().name = oldState
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    // Appends " @<coroutine name>#<id>" to the thread name and returns the old name for restoring.
    override fun updateThreadContext(context: CoroutineContext): String {
        val coroutineName = context[CoroutineName]?.name ?: "coroutine"
        val currentThread = Thread.currentThread()
        val oldName = currentThread.name
        // Anything after the last " @" is dropped first, so suffixes don't pile up: "main @a#1"
        // with name "b" and id 2 becomes "main @b#2".
        var lastIndex = oldName.lastIndexOf(" @")
        if (lastIndex < 0)
            lastIndex = oldName.length
        currentThread.name =
            StringBuilder(lastIndex + coroutineName.length + 10)
                .append(oldName.substring(0, lastIndex))
                .append(" @")
                .append(coroutineName)
                .append('#')
                .append(id)
                .toString()
        return oldName
    }

    override fun toString(): String = "CoroutineId($id)"
}
