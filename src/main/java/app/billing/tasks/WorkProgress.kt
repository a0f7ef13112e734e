/*
 * Pairs a work id with its progress Data; neither field can be reassigned.
 */
package app.billing.tasks

import androidx.work.Data

class WorkProgress(@JvmField val id: String?, @JvmField val progress: Data)
