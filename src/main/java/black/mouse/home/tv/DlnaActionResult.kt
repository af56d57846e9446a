package black.mouse.home.tv

/**
 * Runs the given DLNA action and returns its status unchanged.
 */
internal suspend fun runDlnaAction(action: () -> DlnaController.Status): DlnaController.Status = action()
