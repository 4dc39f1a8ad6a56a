/*
 * Fetches the version list of a cloud item through the modern UI helper.
 */
package de.jaltaro.app

suspend fun loadFileVersions(api: JaltaRoApi, item: CloudItem): List<ModernFileVersion> =
    JaltaRoModernUi.modernFileVersions(api, item.id)
