/*
 * Not a data class, so two instances are equal only when identical.
 */
package app.billing.tasks

class WorkDependency(
        val workId: String?,

        val prerequisiteId: String
)
