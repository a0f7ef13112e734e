/*
 * Holds a work id and a numeric state, compares them by both fields, and names states 1 to 6 in
 * toString.
 */
package app.billing.tasks

class IdAndState {
    @JvmField
    var id: String? = null
    @JvmField
    var state: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IdAndState) return false

        if (id != other.id) return false
        if (state != other.state) return false

        return true
    }

    override fun hashCode(): Int {
        // Needs a non-null id; the result is the id's hash times 31 plus state.
        var result = id!!.hashCode() * 31
        result = state.hashCode() + result
        return result
    }

    override fun toString(): String {
        // Any state outside 1 to 6, including the default 0, prints as null.
        val stateName = when (state) {
            1 -> "ENQUEUED"
            2 -> "RUNNING"
            3 -> "SUCCEEDED"
            4 -> "FAILED"
            5 -> "BLOCKED"
            6 -> "CANCELLED"
            else -> "null"
        }
        return "IdAndState(id=$id, state=$stateName)"
    }
}
