/*
 * Returns the result of the activity's suspending unlockPasswords step unchanged.
 */
package black.mouse.home

internal suspend fun MainActivity.unlockPasswordsOnCreate(): Boolean = unlockPasswords()
