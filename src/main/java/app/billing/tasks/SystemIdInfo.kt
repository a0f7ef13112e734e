/*
 * One SystemIdDao row, keyed by spec id and generation.
 */
package app.billing.tasks

data class SystemIdInfo constructor(

    val workSpecId: String,

    val generation: Int,
    val systemId: Int
)
