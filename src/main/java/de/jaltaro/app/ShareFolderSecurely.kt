/*
 * Shares a folder on the IO dispatcher: collect its entries, derive the share material, then
 * create the internal share.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareFolderSecurely(
    api: JaltaRoApi,
    folder: CloudItem,
    key: SecretKeySpec,
    permission: String,
    selected: List<ShareDirectoryUser>,
): Unit = withContext(Dispatchers.IO) {
    // Entries come first because both the material and the share creation need them.
    val entries = api.collectFolderEntries(folder, key)
    // The material depends on the key, the folder name, the entries and the permission.
    val material = VaultCrypto.createFolderShare(key, folder.name, entries, permission)
    api.createInternalShare(folder, entries, material, selected, permission)
}
