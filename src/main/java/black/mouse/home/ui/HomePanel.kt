/*
 * Enumerates the panel identifiers of the home UI, starting with NONE.
 */
package black.mouse.home.ui

enum class HomePanel {
    NONE, MENU, ROOMS, WINDOWS, OVERFLOW, SETTINGS, BOOKMARKS, HISTORY, ACCOUNT, AVATARS, PASSWORDS, SYNC, DOWNLOADS, SITE, CUSTOMIZE, APPS, SEARCH, PROTECTION, BACKGROUND_AUDIO, SAVED, UPDATES
}
