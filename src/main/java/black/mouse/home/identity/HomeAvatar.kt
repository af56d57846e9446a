/*
 * One manifest avatar entry; rare compares rarity to "rare", label picks name or nameEn.
 */
package black.mouse.home.identity

data class HomeAvatar(
    val presetId: String,
    val name: String,
    val nameEn: String,
    val rarity: String,
    val path: String,
    val sha256: String,
) {
    val rare get() = rarity == "rare"
    fun label(russian: Boolean) = if (russian) name else nameEn
}
