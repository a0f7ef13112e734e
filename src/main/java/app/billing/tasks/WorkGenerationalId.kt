/*
 * Data class, so ids match when both spec id and generation are equal.
 */
package app.billing.tasks

data class WorkGenerationalId(
        val workSpecId: String,

        val generation: Int
)
