/*
 * Shows an administration screen with two views: server disk usage plus pending beta-account
 * approvals, or an older account administration. The overview is fetched as JSON from the admin
 * endpoint when the screen opens, every 60 seconds after that, and on request. Its panels are
 * built from that JSON. Choosing approve or reject on a pending account stores the item and opens
 * a confirmation dialog whose confirm button is handed to AdminDialogConfirm.
 */
package de.jaltaro.app.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.jaltaro.app.AdminAccess
import de.jaltaro.app.FileTrashActions
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Formats a byte count with one decimal and a German comma, for example 2147483648.0 becomes "2,0
 * GiB".
 */
private fun gib(value:Double)=String.format(Locale.GERMANY,"%.1f GiB",value/1.073741824E9)

/**
 * The parameters are used only by the older view, which receives them unchanged. In the state
 * below, data holds the last overview or null after a failure, issue holds the error text, session
 * keeps the first session that loaded successfully, and chosen plus approve control the dialog.
 */
@Composable
fun Admin(users:List<Any>,fileHavenMode:Boolean,notice:String?,title:String?,onUpdate:(Any,Any,Any)->Unit,onRevoke:(Any)->Unit,onInvite:()->Unit){val context=LocalContext.current;val scope=rememberCoroutineScope();val legacy=remember{mutableStateOf(false)};var data by remember{mutableStateOf<JSONObject?>(null)};var issue by remember{mutableStateOf("")};var loading by remember{mutableStateOf(false)};var chosen by remember{mutableStateOf<JSONObject?>(null)};var approve by remember{mutableStateOf(true)};var session by remember{mutableStateOf("")}
// The session captured on the first call is reused later, and the session is captured again after
// the request, so a login change shows an error and clears data instead of showing another
// account's figures. CancellationException is rethrown so the polling loop stops when the
// composable leaves composition. The finally block resets loading on every path. The
// LaunchedEffect keyed on Unit starts the 60-second loop once.
suspend fun refresh(){loading=true;try{val current=session.ifEmpty{FileTrashActions.captureSession(context)};val json=withContext(Dispatchers.IO){AdminAccess.request(context,current,"/api/v1/admin/overview",false)};if(current!=FileTrashActions.captureSession(context))error("Anmeldung geändert. Bitte Administration neu öffnen.");session=current;data=JSONObject(json);issue=""}catch(e:CancellationException){throw e}catch(e:Exception){data=null;issue=e.message?:"Serverstatus nicht verfügbar."}finally{loading=false}};LaunchedEffect(Unit){while(isActive){refresh();delay(60_000)}}
// The button label names the view it switches to, not the view currently shown.
Column(Modifier.fillMaxSize().padding(12.dp)){Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.Top,horizontalArrangement=Arrangement.SpaceBetween){TextButton(onClick={legacy.value=!legacy.value}){Text(if(legacy.value)"← Speicher & Beta-Freigaben" else "Weitere Kontoverwaltung →")}}
// The older account administration is looked up by name and invoked with the current composer
if(legacy.value){Box(Modifier.weight(1f)){val legacyAdmin=remember{Class.forName("de.jaltaro.app.JaltaRoModernUi").getMethod("LegacyAdmin",List::class.java,Boolean::class.java,String::class.java,String::class.java,Function3::class.java,Function1::class.java,Function0::class.java,Composer::class.java,Int::class.java)};legacyAdmin.invoke(null,users,fileHavenMode,notice,title,onUpdate,onRevoke,onInvite,currentComposer,0)}}else{Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){Text("Serverspeicher & Beta",style=MaterialTheme.typography.headlineSmall);Button(enabled=!loading,onClick={scope.launch{refresh()}}){Text("Aktualisieren")};if(loading)LinearProgressIndicator(Modifier.fillMaxWidth());if(issue.isNotEmpty())Text(issue,color=MaterialTheme.colorScheme.error)
// A level of "unknown" replaces all figures with a warning. Otherwise the bar shows usedBytes
// divided by totalBytes, clamped to 0..1, so 3 GiB used of 4 GiB fills 0.75. Any other level
// besides "ok" adds the nearly-full warning. Upload and reserve figures appear only for the active
// drive.
val d=data;if(d!=null){val disks=d.getJSONArray("disks");for(i in 0 until disks.length()){val row=disks.getJSONObject(i);val active=row.getBoolean("active");Card(Modifier.fillMaxWidth()){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){Text("${row.optString("drive")}${if(active)" · Dateihafen-Dateien" else " · Weiteres Laufwerk"}",style=MaterialTheme.typography.titleMedium);if(row.optString("level")=="unknown")Text("Kapazität unbekannt. Laufwerk prüfen.",color=MaterialTheme.colorScheme.error)else{Text("${gib(row.getDouble("freeBytes"))} frei von ${gib(row.getDouble("totalBytes"))}");LinearProgressIndicator({(row.getDouble("usedBytes")/row.getDouble("totalBytes")).toFloat().coerceIn(0f,1f)},Modifier.fillMaxWidth());Text(if(active)"Für Uploads: ${gib(row.getDouble("availableForUploadsBytes"))} · Reserve: ${gib(row.getDouble("reserveBytes"))}" else "Noch kein Dateihafen-Speicherort.");if(row.optString("level")!="ok")Text("Festplatte fast voll – Speicher freigeben oder erweitern.",color=MaterialTheme.colorScheme.error)}}}}
// Shown after the disk cards whenever an overview is loaded.
Text("Freier Serverspeicher wird gemeinsam genutzt. Kontingente sind Benutzerlimits und keine reservierten Festplattenbereiche.",style=MaterialTheme.typography.bodySmall)
// Both buttons set approve before setting chosen, so the dialog opens with the matching title.
// They are disabled while a refresh is running. createdAt is read as epoch milliseconds. The mail
// line replaces the word "Nachrichten" with a retry notice once failed is above zero.
val pending=d.getJSONArray("pending");Text("Beta-Freigaben (${pending.length()})",style=MaterialTheme.typography.titleLarge);if(pending.length()==0)Text("Keine Konten warten auf Freigabe.");for(i in 0 until pending.length()){val item=pending.getJSONObject(i);Card(Modifier.fillMaxWidth()){Column(Modifier.padding(16.dp)){Text(item.getString("displayName"),style=MaterialTheme.typography.titleMedium);Text(item.getString("email"));Text("E-Mail bestätigt · wartet auf Freigabe");Text("Anfrage vom ${DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,Locale.GERMANY).format(Date(item.getLong("createdAt")))}",style=MaterialTheme.typography.bodySmall);Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){Button(enabled=!loading,onClick={approve=true;chosen=item}){Text("Freischalten")};OutlinedButton(enabled=!loading,onClick={approve=false;chosen=item}){Text("Ablehnen")}}}}};val mail=d.getJSONObject("mail");Text("E-Mail-Ausgang: ${mail.getInt("queued")}${if(mail.getInt("failed")>0)" · Versandproblem; Wiederholung automatisch." else " Nachrichten"}")}}}}
// The dialog exists only while chosen is non-null. Dismissing it, cancelling it, or the callback
// passed to AdminDialogConfirm clears chosen, which closes it.
val selected=chosen;if(selected!=null)AlertDialog(onDismissRequest={chosen=null},title={Text(if(approve)"Beta-Zugang freischalten?" else "Beta-Zugang ablehnen?")},text={Text("${selected.getString("email")} erhält die Entscheidung per E-Mail.")},confirmButton={AdminDialogConfirm(scope,context,selected,approve){chosen=null}},dismissButton={TextButton(onClick={chosen=null}){Text("Abbrechen")}})}
