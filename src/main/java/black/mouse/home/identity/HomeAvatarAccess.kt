/*
 * Unlocked preset ids, achievement earned flag and its progress count.
 */
package black.mouse.home.identity

data class HomeAvatarAccess(
    val unlockedPresetIds: Set<String>,
    val earned: Boolean = false,
    val progress: Int = 0,
)
