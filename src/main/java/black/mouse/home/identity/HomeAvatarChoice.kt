/*
 * Holds whether avatar selection finished and the optional chosen preset id.
 */
package black.mouse.home.identity

data class HomeAvatarChoice(
    val completed: Boolean = false,
    val presetId: String? = null,
)
