/*
 * Restores the home state by running the activity's suspending restoreHome.
 */
package black.mouse.home

internal suspend fun MainActivity.restoreHomeOnCreate() {
    restoreHome()
}
