/*
 * Orders share records newest first by createdAt and returns a new list, so the input stays
 * unchanged.
 */
package de.jaltaro.app

private fun sortShareRecords(records: List<InternalShareRecord>): List<InternalShareRecord> {
    return records.sortedByDescending { it.createdAt }
}
