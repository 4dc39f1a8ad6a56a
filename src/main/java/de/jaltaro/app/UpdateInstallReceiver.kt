/*
 * Handles PackageInstaller status broadcasts by branching on the status code. A pending user
 * action opens the confirmation screen the installer sent along, success shows a success toast,
 * and every other status ends in a failure toast.
 */
package de.jaltaro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.widget.Toast

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so that broadcast ends in the failure
        // toast.
        val status = intent.getIntExtra(
            android.content.pm.PackageInstaller.EXTRA_STATUS,
            android.content.pm.PackageInstaller.STATUS_FAILURE
        )
        if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 and later use the typed getParcelableExtra; older versions need the
            // deprecated form and a safe cast.
            val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    android.content.Intent.EXTRA_INTENT,
                    android.content.Intent::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(android.content.Intent.EXTRA_INTENT) as? Intent
            }
            if (confirmation != null) {
                // A receiver context has no activity task, so starting an activity from it needs
                // this flag.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(confirmation)
            } else {
                Toast.makeText(
                    context,
                    "Android konnte die Installationsbestätigung nicht öffnen.",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }
        if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, "Dateihafen wurde aktualisiert.", Toast.LENGTH_LONG).show()
            return
        }
        // Without an installer message, the toast shows the raw status code.
        val message = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE)
        Toast.makeText(
            context,
            "Update fehlgeschlagen: " + (message ?: "Status $status"),
            Toast.LENGTH_LONG
        ).show()
    }
}
