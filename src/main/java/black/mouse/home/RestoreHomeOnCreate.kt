/*
 * Restores the home state by running the activity's suspending restoreHome.
 */
package black.mouse.home

private suspend fun MainActivity.restoreHomeOnCreate() {
    restoreHome()
}
