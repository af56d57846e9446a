/*
 * Immutable snapshot of the vault's status; the defaults describe an unconfigured, locked vault.
 */
package black.mouse.home.vault

data class VaultState(
    val configured: Boolean = false,
    val unlocked: Boolean = false,
    val count: Int = 0,
    val biometricEnabled: Boolean = false,
    val expiresAt: Long = 0,
    val passwordBased: Boolean = true,
)
