/*
 * Holds one admin-facing user record with quota, usage and session figures.
 */
package de.jaltaro.app

data class AdminUser(val id: String, val email: String, val displayName: String, val role: String, val quotaBytes: Long, val usedBytes: Long, val active: Boolean, val sessionCount: Int)
