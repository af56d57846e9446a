/*
 * Renders the update panel from the updater's observed state: a title, the installed-version line,
 * a status message, a progress bar, release notes, one main action button and a cancel button. The
 * phase string drives almost everything. It picks the status text, whether the progress bar is
 * determinate, which HomeUpdater call the main button makes, and that button's label and test tag.
 * When the activity flags an open-updates request, the section scrolls itself into view and then
 * consumes that request.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import black.mouse.home.MainActivity
import black.mouse.home.update.HomeUpdater

@Composable
fun UpdateSection(activity: MainActivity) {
  val home = activity.home
  // State is collected only while the lifecycle is at least started, and each new value recomposes
  // this section.
  val ux = HomeUpdater.state(activity).collectAsStateWithLifecycle()
  val s = ux.value
  val candidate = s.candidate
  // These three phases mean work is in progress. They disable the main button and show an
  // indeterminate bar when no byte total is known.
  val busy = s.phase in setOf("checking", "downloading", "verifying")
  val requester = remember { BringIntoViewRequester() }
  // The effect is keyed on the flag, so it restarts whenever the flag changes and acts only when
  // it is true. The request is consumed only after bringIntoView returns.
  LaunchedEffect(activity.openUpdatesRequested) {
    if (activity.openUpdatesRequested) {
      // Wait one frame so the section is laid out before scrolling to it.
      withFrameNanos {}
      requester.bringIntoView()
      activity.consumeUpdatePanelRequest()
    }
  }
  Column(
      Modifier.fillMaxWidth().bringIntoViewRequester(requester).testTag("update_section"),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
  ) {
    // home.text takes the Russian string first and the English string second.
    Text(home.text("Обновление Mouse", "Mouse updates"), style = MaterialTheme.typography.titleSmall)
    Text(
        home.text("Установлена 6.0.65", "Installed 6.0.65"),
        Modifier.padding(top = 4.dp, bottom = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Any phase not listed maps to an empty string, which hides the status line below. Download
    // sizes use integer division by one million and round down: 2_500_000 of 9_900_000 bytes shows
    // "2 / 9 MB".
    val status =
        when (s.phase) {
          "checking" -> home.text("Проверяю новые версии…", "Checking for updates…")
          "current" -> home.text("Установлена актуальная версия", "You have the latest version")
          "available" -> home.text("Доступна версия ${candidate?.versionName ?: ""}", "Version ${candidate?.versionName ?: ""} is available")
          "downloading" -> home.text(
              "Скачивание: ${s.downloaded / 1_000_000} / ${s.total / 1_000_000} МБ",
              "Downloading: ${s.downloaded / 1_000_000} / ${s.total / 1_000_000} MB",
          )
          "verifying" -> home.text("Проверяю файл обновления…", "Verifying the update…")
          "ready" -> if (s.permission) {
            // When install permission is still required, this guidance replaces the
            // ready-to-install line.
            home.text(
                "Разреши установку обновлений для Mouse в настройках Android, затем нажми «Установить».",
                "Allow updates from Mouse in Android settings, then tap Install.",
            )
          } else {
            home.text("Версия ${candidate?.versionName ?: ""} готова к установке", "Version ${candidate?.versionName ?: ""} is ready to install")
          }
          "cancelled" -> home.text("Скачивание отменено", "Download cancelled")
          "error" -> when (s.errorCode) {
            "storage", "no_space" -> home.text("Не удалось сохранить обновление. Проверь свободное место и повтори.", "The update could not be saved. Check free space and try again.")
            "version_mismatch", "hash_mismatch", "wrong_signer", "wrong_package", "feed_invalid", "archive_invalid", "size_mismatch", "host_not_allowed" ->
                home.text("Обновление не прошло проверку. Файл не будет установлен.", "The update failed verification. The file will not be installed.")
            "sdk_unsupported" -> home.text("Для этой версии Mouse нужен более новый Android.", "This Mouse version requires a newer Android version.")
            else -> home.text("Не удалось подготовить обновление. Проверь подключение и повтори.", "The update could not be prepared. Check your connection and try again.")
          }
          else -> ""
        }
    if (status.isNotEmpty()) {
      Text(
          status,
          Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("update_status"),
          color = if (s.phase == "error") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
      )
    }
    // The determinate bar needs total > 0 to avoid dividing by zero. The ratio is computed in
    // Double and clamped, so 3_000_000 of 12_000_000 gives 0.25. A download with an unknown total
    // falls through to the indeterminate bar.
    if (s.phase == "downloading" && s.total > 0L) {
      LinearProgressIndicator(
          progress = { (s.downloaded.toDouble() / s.total).toFloat().coerceIn(0f, 1f) },
          Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("update_progress"),
      )
    } else if (busy) {
      LinearProgressIndicator(Modifier.fillMaxWidth().padding(bottom = 8.dp))
    }
    // Release notes appear only while a candidate is offered for download, and they are capped at
    // five lines.
    if (candidate != null && s.phase == "available" && candidate.notes.isNotBlank()) {
      Text(
          candidate.notes,
          Modifier.padding(bottom = 8.dp),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
          maxLines = 5,
      )
    }
    // The action follows the phase. Ready persists home state and then installs, and available
    // downloads. Every other phase, including current, cancelled and error, starts a fresh check.
    // The test tag and label below use the same mapping, so all three must change together.
    OutlinedButton(
        { when (s.phase) {
            "ready" -> { activity.home.persist(); HomeUpdater.install(activity) }
            "available" -> HomeUpdater.download(activity)
            else -> HomeUpdater.check(activity)
          }
        },
        Modifier.fillMaxWidth().testTag(
            when (s.phase) {
              "ready" -> "update_install"
              "available" -> "update_download"
              else -> "update_check"
            }
        ),
        enabled = !busy,
    ) {
      Icon(Icons.Outlined.SystemUpdate, null, Modifier.size(19.dp))
      Spacer(Modifier.width(8.dp))
      Text(
          when (s.phase) {
            "ready" -> home.text("Установить обновление", "Install update")
            "available" -> home.text("Скачать обновление", "Download update")
            else -> home.text("Проверить обновления", "Check for updates")
          }
      )
    }
    // Cancel is offered only while downloading, not during checking or verifying.
    if (s.phase == "downloading") {
      TextButton({ HomeUpdater.cancel(activity) }, Modifier.testTag("update_cancel")) {
        Text(home.text("Отменить скачивание", "Cancel download"))
      }
    }
    Spacer(Modifier.height(8.dp))
  }
}
