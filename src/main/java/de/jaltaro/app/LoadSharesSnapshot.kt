/*
 * Collects internal shares, owned shares and the unread notification count into one triple,
 * fetched in that order.
 */
package de.jaltaro.app

internal suspend fun loadSharesSnapshot(api: JaltaRoApi): Triple<List<InternalShareRecord>, List<ModernOwnedShare>, Int> {
    return Triple(api.listInternalShares(), JaltaRoModernUi.modernOwnedShares(api), JaltaRoModernUi.modernUnreadNotifications(api))
}
