/*
 * Wraps the multiple-document picker for uploads. It asks only for openable documents and removes
 * duplicate results.
 */
package de.jaltaro.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class UploadPickerContract : ActivityResultContract<Array<String>, List<Uri>>() {
    private val documents = ActivityResultContracts.OpenMultipleDocuments()

    override fun createIntent(context: Context, input: Array<String>): Intent =
        documents.createIntent(context, input.ifEmpty { arrayOf("*/*") })
            .addCategory(Intent.CATEGORY_OPENABLE)

    /**
     * distinct drops a Uri chosen twice and keeps the first occurrence, so each document appears
     * once.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
        documents.parseResult(resultCode, intent).distinct()
}
