/*
 * Carries one update's version, APK address, SHA-256 text and notes.
 */
package de.jaltaro.app

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String
)
