/*
 * Shows GeckoView page prompts (alerts, confirms, text, sign-in, choices, dates, colours, popups,
 * leave and repost warnings, share) as dialogs over the activity, and hands file pickers and saved
 * logins to callbacks. Every handler first calls result, which either returns an immediate
 * dismissal or records a ticket holding the session and the controller's document epoch. Each
 * dialog button and cancel path then goes through complete, which drops the ticket and answers the
 * prompt only while the same session is still active on the same document. Otherwise it dismisses
 * the prompt. The tickets map is the only state the handlers share.
 */
package black.mouse.home.engine

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.text.InputType
import android.text.format.DateFormat
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import black.mouse.home.model.HomeState
import black.mouse.home.model.HomeUrls
import black.mouse.home.ui.showGlassDialog
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.Locale
import java.util.WeakHashMap
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AuthPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AutocompleteRequest
import org.mozilla.geckoview.GeckoSession.PromptDelegate.BasePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.BeforeUnloadPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ColorPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.DateTimePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PopupPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.mozilla.geckoview.GeckoSession.PromptDelegate.RepostConfirmPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.SharePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.TextPrompt

/** GeckoView page prompts for the home tab. */
internal class HomePrompts(
    private val activity: Activity,
    private val state: HomeState,
    private val controller: HomeController,
    private val openFile: (GeckoSession, FilePrompt, GeckoResult<PromptResponse>) -> Unit,
    private val credentials: () -> PromptDelegate?,
) : PromptDelegate {

    /**
     * Captures which session raised a prompt and the controller's documentEpoch at that moment, so
     * complete can tell whether the page has changed while the dialog was open.
     */
    private data class PromptTicket(val session: GeckoSession, val epoch: Long)
    // Weak keys, so prompts that are gone are not kept alive by this map.
    private val tickets = WeakHashMap<BasePrompt, PromptTicket>()

    /**
     * True only while this exact session object is the controller's active session and the
     * activity is not finishing; later lambdas call it again at tap time, not just when the dialog
     * opens.
     */
    private fun active(session: GeckoSession): Boolean =
        controller.activeSession === session && !activity.isFinishing

    /**
     * Dialog title built from the origin of the current page's URL; when there is no current page
     * or HomeUrls.origin gives null, the fixed fallback text is used.
     */
    private val title get() = HomeUrls.origin(state.current?.url ?: "") ?: "Mouse"
    /**
     * Label for cancel buttons, picked through state.text from the two given strings.
     */
    private val cancel get() = state.text("Отмена", "Cancel")

    /**
     * A non-null return is a ready dismissal that the handler must return at once; null means the
     * prompt may be shown and a ticket is now stored, so the handler must later route every
     * outcome through complete.
     */
    private fun <P : BasePrompt> result(session: GeckoSession, prompt: P):
        GeckoResult<PromptResponse>? {
        if (!active(session) || !canPresentPagePrompt(activity, controller, session)) {
            // Answers immediately with a dismissal when the session is not in front or
            // canPresentPagePrompt refuses, so no dialog appears for background or stale sessions.
            return GeckoResult.fromValue<PromptResponse>(prompt.dismiss())
        }
        tickets[prompt] = PromptTicket(session, controller.documentEpoch)
        return null
    }

    private fun complete(
        prompt: BasePrompt,
        out: GeckoResult<PromptResponse>,
        response: () -> PromptResponse,
    ) {
        // Removing first means a repeated callback for the same prompt finds no ticket.
        val ticket = tickets.remove(prompt)
        // A prompt that already reports complete is left alone, so a button press followed by the
        // dialog's cancel callback cannot complete out twice.
        if (prompt.isComplete) return
        out.complete(
            if (ticket == null || (active(ticket.session) && ticket.epoch == controller.documentEpoch)) {
                response()
            } else prompt.dismiss(),
        )
    }

    override fun onAlertPrompt(session: GeckoSession, prompt: AlertPrompt):
        GeckoResult<PromptResponse> {
        // The same entry sequence appears in every handler below: bail out with result's value, or
        // create out and return it while the dialog completes it later.
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        showGlassDialog(activity, AlertDialog.Builder(activity).setTitle(title)
            .setMessage(prompt.message)
            .setPositiveButton("OK") { _, _ -> complete(prompt, out) { prompt.dismiss() } }
            .setOnCancelListener { complete(prompt, out) { prompt.dismiss() } }
            .create())
        return out
    }

    override fun onButtonPrompt(session: GeckoSession, prompt: ButtonPrompt):
        GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        showGlassDialog(activity, AlertDialog.Builder(activity).setTitle(title)
            .setMessage(prompt.message)
            .setPositiveButton("OK") { _, _ -> complete(prompt, out) {
                // Rechecks active at tap time, because the session can lose focus while the dialog
                // is open even when the epoch is unchanged.
                if (active(session)) prompt.confirm(ButtonPrompt.Type.POSITIVE) else prompt.dismiss() } }
            .setNegativeButton(cancel) { _, _ -> complete(prompt, out) { prompt.dismiss() } }
            .setOnCancelListener { complete(prompt, out) { prompt.dismiss() } }.create())
        return out
    }

    override fun onTextPrompt(session: GeckoSession, prompt: TextPrompt):
        GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        // Starts from the page's default text and allows multi-line input; OK sends whatever the
        // field holds at tap time.
        val input = EditText(activity).apply { setText(prompt.defaultValue); setSingleLine(false) }
        showGlassDialog(activity, AlertDialog.Builder(activity).setTitle(title)
            .setMessage(prompt.message)
            .setView(input)
            .setPositiveButton("OK") { _, _ -> complete(prompt, out) {
                if (active(session)) prompt.confirm(input.text.toString()) else prompt.dismiss() } }
            .setNegativeButton(cancel) { _, _ -> complete(prompt, out) { prompt.dismiss() } }
            .setOnCancelListener { complete(prompt, out) { prompt.dismiss() } }.create())
        return out
    }

    override fun onAuthPrompt(session: GeckoSession, prompt: AuthPrompt):
        GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        val user = EditText(activity).apply {
            hint = state.text("Логин", "Username")
            // Prefills the username the page supplied; the password field always starts empty.
            setText(prompt.authOptions.username)
            isSingleLine = true
        }
        val password = EditText(activity).apply {
            hint = state.text("Пароль", "Password")
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Keeps the password field out of the autofill framework.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            setPadding(28, 4, 28, 4)
            addView(user)
            addView(password)
        }
        showGlassDialog(activity, AlertDialog.Builder(activity)
            .setTitle(HomeUrls.origin(prompt.authOptions.uri ?: "") ?: title)
            .setView(form)
            .setPositiveButton(state.text("Войти", "Sign in")) { _, _ ->
                complete(prompt, out) {
                    // Both fields are read inside complete's lambda, which runs synchronously, so
                    // the clear below happens only after the password has been passed to confirm.
                    if (active(session)) prompt.confirm(user.text.toString(), password.text.toString())
                    else prompt.dismiss()
                }
                // Zero the visible buffer.
                password.text.clear()
            }
            .setNegativeButton(cancel) { _, _ ->
                password.text.clear()
                // On cancel paths the password is cleared first, since nothing reads it.
                complete(prompt, out) { prompt.dismiss() }
            }
            .setOnCancelListener {
                password.text.clear()
                complete(prompt, out) { prompt.dismiss() }
            }
            .create().also { dialog ->
                dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            })
        return out
    }

    override fun onChoicePrompt(session: GeckoSession, prompt: ChoicePrompt):
        GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        val selectable = mutableListOf<ChoicePrompt.Choice>()
        // Flattens nested groups recursively and skips separators and disabled entries, so labels
        // and selectable stay aligned by index for the callbacks below.
        fun add(choice: ChoicePrompt.Choice) {
            when {
                choice.items != null -> choice.items!!.forEach(::add)
                !choice.separator && !choice.disabled -> selectable += choice
            }
        }
        prompt.choices.forEach(::add)
        val labels = selectable.map { it.label }.toTypedArray()
        val dialog = AlertDialog.Builder(activity).setTitle(title)
            .setNegativeButton(cancel) { _, _ -> complete(prompt, out) { prompt.dismiss() } }
            .setOnCancelListener { complete(prompt, out) { prompt.dismiss() } }
        // Every type other than MULTIPLE is treated as a single selection.
        if (prompt.type != ChoicePrompt.Type.MULTIPLE) {
            // indexOfFirst gives -1 when nothing is marked selected, which shows the list with no
            // row checked.
            dialog.setSingleChoiceItems(
                labels, selectable.indexOfFirst { it.selected },
            ) { d, index ->
                complete(prompt, out) {
                    if (active(session)) prompt.confirm(selectable[index].id) else prompt.dismiss()
                }
                // A single-choice list does not close its dialog on tap, so it is dismissed here
                // after the choice is sent.
                d.dismiss()
            }
        } else {
            // Starts from each choice's selected flag and is updated on every toggle; it is read
            // only when OK is pressed.
            val checked = BooleanArray(selectable.size) { selectable[it].selected }
            dialog.setMultiChoiceItems(labels, checked) { _, index, value ->
                checked[index] = value
            }
                .setPositiveButton("OK") { _, _ -> complete(prompt, out) {
                    // Sends the ids of the checked entries in list order. If every box is
                    // unchecked, an empty array is confirmed rather than a dismissal.
                    if (active(session)) prompt.confirm(selectable.filterIndexed { i, _ ->
                        checked[i]
                    }.map { it.id }.toTypedArray())
                    else prompt.dismiss()
                } }
        }
        showGlassDialog(activity, dialog.create())
        return out
    }

    override fun onDateTimePrompt(session: GeckoSession, prompt: DateTimePrompt):
        GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        val initial = prompt.defaultValue.orEmpty()
        val now = LocalTime.now()
        // Takes the text after 'T', or the whole value when there is no 'T', so both time-only and
        // date-time values parse. A date-only or empty value fails to parse and falls back to the
        // current time.
        val selectedTime = runCatching { LocalTime.parse(initial.substringAfter('T')) }
            .getOrDefault(now)
        // Time inputs skip the date picker entirely.
        if (prompt.type == DateTimePrompt.Type.TIME) {
            showTime(selectedTime, prompt, out, null)
            return out
        }
        // An empty or unparsable default opens the picker on today.
        val selectedDate = runCatching { parseDate(prompt, initial) }.getOrDefault(LocalDate.now())
        val dialog = DatePickerDialog(
            activity,
            { _, year, month, day ->
                val date = LocalDate.of(year, month + 1, day)
                // For datetime-local, the chosen date is carried into a follow-up time picker,
                // which completes the prompt instead.
                if (prompt.type == DateTimePrompt.Type.DATETIME_LOCAL) {
                    showTime(selectedTime, prompt, out, date)
                } else {
                    val value = when (prompt.type) {
                        // Month inputs send year and month only, in YearMonth's yyyy-MM form.
                        DateTimePrompt.Type.MONTH -> YearMonth.from(date).toString()
                        // Week inputs use the ISO week-based year, which can differ from the
                        // calendar year near New Year. Zero padding gives forms such as yyyy-W05.
                        DateTimePrompt.Type.WEEK -> "%04d-W%02d".format(
                            Locale.ROOT,
                            date.get(WeekFields.ISO.weekBasedYear()),
                            date.get(WeekFields.ISO.weekOfWeekBasedYear()),
                        )
                        else -> date.toString()
                    }
                    complete(prompt, out) { prompt.confirm(value) }
                }
            },
            selectedDate.year, selectedDate.monthValue - 1, selectedDate.dayOfMonth,
        )
        val zone = ZoneId.systemDefault()
        // Each bound is converted to start-of-day in the device zone. An empty or malformed min or
        // max throws inside runCatching, and the picker keeps its default range.
        runCatching { dialog.datePicker.minDate =
            parseDate(prompt, prompt.minValue.orEmpty()).atStartOfDay(zone).toInstant()
                .toEpochMilli() }
        runCatching { dialog.datePicker.maxDate =
            parseDate(prompt, prompt.maxValue.orEmpty()).atStartOfDay(zone).toInstant()
                .toEpochMilli() }
        dialog.setTitle(title)
        dialog.setOnCancelListener { complete(prompt, out) { prompt.dismiss() } }
        showGlassDialog(activity, dialog)
        return out
    }

    /**
     * Shared by time and datetime-local inputs. A null date yields a bare time, and a non-null
     * date prefixes it as date plus 'T'. For example, hour 9 and minute 5 give 09:05.
     */
    private fun showTime(
        selected: LocalTime,
        prompt: DateTimePrompt,
        out: GeckoResult<PromptResponse>,
        date: LocalDate?,
    ) {
        val dialog = TimePickerDialog(
            activity,
            { _, hour, minute ->
                val time = "%02d:%02d".format(Locale.ROOT, hour, minute)
                // The time picker's own cancel dismisses the whole prompt, even after a date was
                // picked in the first dialog.
                complete(prompt, out) { prompt.confirm(date?.let { "${it}T" }.orEmpty() + time) }
            }, selected.hour, selected.minute, DateFormat.is24HourFormat(activity),
        )
        dialog.setTitle(title)
        dialog.setOnCancelListener { complete(prompt, out) { prompt.dismiss() } }
        showGlassDialog(activity, dialog)
    }

    /**
     * Turns a form value into a LocalDate for the picker. A month maps to its first day, a week
     * gets -1 appended so ISO_WEEK_DATE resolves it to that week's Monday, and other types keep
     * only the part before any 'T'. Parse errors propagate to the callers' runCatching.
     */
    private fun parseDate(prompt: DateTimePrompt, value: String): LocalDate = when (prompt.type) {
        DateTimePrompt.Type.MONTH -> YearMonth.parse(value).atDay(1)
        DateTimePrompt.Type.WEEK -> LocalDate.parse("$value-1", DateTimeFormatter.ISO_WEEK_DATE)
        else -> LocalDate.parse(value.substringBefore('T'))
    }

    override fun onColorPrompt(session: GeckoSession, prompt: ColorPrompt):
        GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        // A fixed palette of eight hex strings; the page's current colour is neither shown nor
        // used to preselect an entry.
        val colors = arrayOf("#ffffff", "#000000", "#2854ca", "#6fa48b", "#e25757", "#e7c46d", "#9966cc", "#808080")
        showGlassDialog(activity, AlertDialog.Builder(activity).setTitle(title)
            .setItems(colors) { _, index ->
                complete(prompt, out) { prompt.confirm(colors[index].toString()) }
            }
            .setNegativeButton(cancel) { _, _ -> complete(prompt, out) { prompt.dismiss() } }
            .setOnCancelListener { complete(prompt, out) { prompt.dismiss() } }.create())
        return out
    }

    override fun onFilePrompt(session: GeckoSession, prompt: FilePrompt):
        GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        // The openFile callback takes over the prompt and out and is responsible for completing
        // them; this class stores a ticket but never calls complete for file prompts.
        openFile(session, prompt, out)
        return out
    }

    override fun onPopupPrompt(session: GeckoSession, prompt: PopupPrompt):
        GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        showGlassDialog(activity, AlertDialog.Builder(activity).setTitle(title)
            .setMessage(state.text(
                "Разрешить сайту открыть новое окно?",
                "Allow this site to open a new window?",
            ))
            .setPositiveButton(state.text("Открыть", "Open")) { _, _ -> complete(prompt, out) {
                // Pressing Open still answers DENY when the session stopped being active while the
                // dialog was up; the Cancel button dismisses instead of denying.
                prompt.confirm(if (active(session)) AllowOrDeny.ALLOW else AllowOrDeny.DENY) } }
            .setNegativeButton(cancel) { _, _ -> complete(prompt, out) { prompt.dismiss() } }
            .setOnCancelListener { complete(prompt, out) { prompt.dismiss() } }.create())
        return out
    }

    override fun onBeforeUnloadPrompt(
        session: GeckoSession,
        prompt: BeforeUnloadPrompt,
    ): GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        showGlassDialog(activity, AlertDialog.Builder(activity).setTitle(title)
            .setMessage(state.text(
                "Уйти со страницы? Несохранённые изменения могут потеряться.",
                "Leave this page? Unsaved changes may be lost.",
            ))
            .setPositiveButton(state.text("Уйти", "Leave")) { _, _ ->
                complete(prompt, out) { prompt.confirm(AllowOrDeny.ALLOW) } }
            .setNegativeButton(state.text("Остаться", "Stay")) { _, _ ->
                complete(prompt, out) { prompt.confirm(AllowOrDeny.DENY) } }
            .setOnCancelListener { complete(prompt, out) { prompt.confirm(AllowOrDeny.DENY) } }
            .create())
        return out
    }

    override fun onRepostConfirmPrompt(
        session: GeckoSession,
        prompt: RepostConfirmPrompt,
    ): GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        val out = GeckoResult<PromptResponse>()
        showGlassDialog(activity, AlertDialog.Builder(activity).setTitle(title)
            .setMessage(state.text(
                "Отправить данные формы повторно?",
                "Submit this form again?",
            ))
            .setPositiveButton(state.text("Отправить", "Submit")) { _, _ ->
                complete(prompt, out) { prompt.confirm(AllowOrDeny.ALLOW) } }
            .setNegativeButton(cancel) { _, _ -> complete(prompt, out) { prompt.confirm(AllowOrDeny.DENY) } }
            .setOnCancelListener { complete(prompt, out) { prompt.confirm(AllowOrDeny.DENY) } }
            .create())
        return out
    }

    override fun onSharePrompt(session: GeckoSession, prompt: SharePrompt):
        GeckoResult<PromptResponse> {
        result(session, prompt)?.let { return it }
        return try {
            // Text and URI are joined with a newline, and nulls are dropped, so a share with only
            // a URI sends just the URI.
            activity.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, listOfNotNull(prompt.text, prompt.uri)
                        .joinToString("\n")),
                state.text("Поделиться", "Share"),
            ))
            // SUCCESS is reported as soon as the chooser starts; the user's pick in the chooser is
            // not awaited.
            GeckoResult.fromValue(prompt.confirm(SharePrompt.Result.SUCCESS))
        } catch (_: Exception) {
            // Any failure to start the chooser turns into a dismissal.
            GeckoResult.fromValue(prompt.dismiss())
        }
    }

    override fun onLoginSave(
        session: GeckoSession,
        request: AutocompleteRequest<Autocomplete.LoginSaveOption>,
    ): GeckoResult<PromptResponse> {
        // Login prompts skip result, so no ticket or active check applies. Only
        // canPresentPagePrompt gates them before they are forwarded.
        if (!canPresentPagePrompt(activity, controller, session)) {
            return GeckoResult.fromValue<PromptResponse>(request.dismiss())
        }
        // credentials is evaluated on each request; when it yields no delegate, the save offer is
        // dismissed.
        return credentials()?.onLoginSave(session, request)
            ?: GeckoResult.fromValue<PromptResponse>(request.dismiss())
    }

    override fun onLoginSelect(
        session: GeckoSession,
        request: AutocompleteRequest<Autocomplete.LoginSelectOption>,
    ): GeckoResult<PromptResponse> {
        if (!canPresentPagePrompt(activity, controller, session)) {
            return GeckoResult.fromValue<PromptResponse>(request.dismiss())
        }
        // Same forwarding as for saving, but for choosing a stored login; no delegate means the
        // selection is dismissed.
        return credentials()?.onLoginSelect(session, request)
            ?: GeckoResult.fromValue<PromptResponse>(request.dismiss())
    }
}
