/*
 * While the activity is resumed, this polls the account service for incoming file-transfer
 * requests and shows at most one dialog at a time, offering to open Flash or decline. A coroutine
 * loop checks allowed() before each poll and fetches on the IO dispatcher. It ignores results if
 * generation or the profile key changed during the fetch. pause and invalidate bump generation and
 * close the dialog. invalidate also forgets shown requests, and close also stops the loop and the
 * signal client.
 */
package black.mouse.home.flash

import android.app.AlertDialog
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import black.mouse.home.MainActivity
import black.mouse.home.identity.AccountState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HomeConnectionInbox(private val activity: MainActivity) {
  private val signal = SignalClient()
  private val accounts = FlashAccounts(activity, activity.account, signal)
  /**
   * Maps each request id already shown to its expiresAt in milliseconds, so a live request is
   * never shown twice; expired entries are pruned on each successful poll.
   */
  private val shown = linkedMapOf<String, Long>()
  private var job: Job? = null
  private var dialog: AlertDialog? = null
  /**
   * Captured before each fetch and compared after it; a bump by pause or invalidate in between
   * makes that poll's result be discarded.
   */
  private var generation = 0L

  private fun allowed(): Boolean {
    if (activity.isFinishing || activity.isDestroyed || !activity.accountReady || activity.startupLocked || !activity.home.welcomeComplete || activity.home.privateMode || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || (activity.account.state.value as AccountState).phase != "authenticated") return false
    val accountId = (activity.account.state.value as AccountState).accountId ?: return false
    // With accountId 42 the profile key must be exactly "account-42"; a null accountId fails the
    // check.
    return activity.home.profileKey == "account-$accountId"
  }

  fun start() {
    // A second start without close throws IllegalStateException.
    check(job == null)
    job = activity.lifecycleScope.launch {
      // Leaving RESUMED cancels this block and returning restarts it, so the finally below closes
      // the dialog on every pause.
      activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        try {
          while (isActive) {
            if (!allowed()) {
              dismiss()
              // While the state is not allowed, this rechecks every 2.5 seconds without touching
              // the network.
              delay(2500)
              continue
            }
            val profile = activity.home.profileKey
            val run = generation
            // A failed poll waits longer before the next attempt.
            val pause = try {
              val requests = withContext(Dispatchers.IO) {
                accounts.presence()
                accounts.requests().getJSONArray("incoming")
              }
              // State may have changed during the IO call, so allowed(), generation and profile
              // are all rechecked before anything is shown.
              if (allowed() && generation == run && activity.home.profileKey == profile) {
                val now = System.currentTimeMillis()
                shown.entries.removeAll { it.value <= now }
                // Without focus or with a dialog already open, nothing is marked shown, so the
                // request is retried on the next poll.
                if (dialog == null && activity.hasWindowFocus()) {
                  for (index in 0 until requests.length()) {
                    val request = requests.getJSONObject(index)
                    // The break shows only the first unexpired, unseen files request per poll.
                    if (request.getString("purpose") == "files" && request.getLong("expiresAt") > now && !shown.containsKey(request.getString("requestId"))) {
                      present(request, profile)
                      break
                    }
                  }
                }
              }
              5000L
            } catch (error: CancellationException) {
              throw error
            } catch (_: Exception) {
              10000L
            }
            delay(pause)
          }
        } finally {
          dismiss()
        }
      }
    }
  }

  private fun present(request: JSONObject, profile: String) {
    val id = request.getString("requestId")
    val peer = request.getJSONObject("peer")
    val incoming = request.getString("intent") == "receive"
    val summary = if (incoming) {
      activity.home.text("просит отправить файлы", "asks you to send files")
    } else {
      activity.home.text("хочет отправить файлы", "wants to send files")
    }
    val open = activity.home.text("Открыть Флэш", "Open Flash")
    // This is recorded before showing, so dismissing the dialog without a choice still keeps the
    // request hidden until it expires.
    shown[id] = request.getLong("expiresAt")
    val current = AlertDialog.Builder(activity)
      .setTitle(activity.home.text("Запрос подключения", "Connection request"))
      .setMessage("${peer.getString("name")} · Mouse ID ${peer.getLong("accountId")}\n$summary")
      .setPositiveButton(open) { _, _ ->
        if (allowed() && activity.home.profileKey == profile) {
          // Flash opens in the theme the home shows, "system" following the device's night mode.
          activity.startActivity(Intent(activity, FlashActivity::class.java).putExtra("profileKey", profile).putExtra("theme", if (activity.controller.dark) "dark" else "light"))
        }
      }
      .setNegativeButton(activity.home.text("Отклонить", "Decline")) { _, _ ->
        if (allowed() && activity.home.profileKey == profile) {
          activity.lifecycleScope.launch {
            try {
              withContext(Dispatchers.IO) { accounts.requestDecision(JSONObject().put("requestId", id).put("decision", "decline")) }
            } catch (error: CancellationException) {
              throw error
            } catch (_: Exception) {
              if (allowed() && activity.home.profileKey == profile) {
                // Forgetting the id lets the same request be offered again on a later poll.
                shown.remove(id)
                activity.notify(activity.home.text("Не удалось отправить отказ. Запрос не принят.", "Could not send the decline. The request has not been accepted."))
              }
            }
          }
        }
      }
      .create()
    // The identity check stops a stale dialog's dismissal from clearing a newer dialog.
    current.setOnDismissListener { if (dialog === current) dialog = null }
    dialog = current
    current.show()
  }

  private fun dismiss() {
    dialog?.dismiss()
    dialog = null
  }

  fun pause() {
    generation += 1
    dismiss()
  }

  fun invalidate() {
    generation += 1
    dismiss()
    shown.clear()
    FlashAccounts.invalidateRequests()
  }

  fun close() {
    invalidate()
    job?.cancel()
    job = null
    signal.close()
  }
}
