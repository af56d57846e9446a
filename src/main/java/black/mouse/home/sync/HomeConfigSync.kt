/*
 * Keeps one profile's settings in step with the server copy held for the signed-in account.
 * synchronize reads a cached snapshot, fetches the server envelope and merges three ways, sending
 * a PUT only when the result differs from the server copy, then rewrites the cache and publishes a
 * SyncState. A mutex runs one synchronize at a time on the IO dispatcher. pause bumps a generation
 * counter that guardCurrent checks after each network call, so a sync that was running is aborted
 * rather than finished.
 */
package black.mouse.home.sync

import android.content.Context

import black.mouse.home.identity.AccountException
import black.mouse.home.identity.AccountProof
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.identity.SecureLocalStore
import black.mouse.home.identity.keySet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

class HomeConfigSync(
    context: Context,
    private val account: HomeAccountRepository,
    private val profileKey: String,
) {
    /**
     * The store name includes profileKey, so each profile keeps its own cache.
     */
    private val store = SecureLocalStore(context, "configuration-sync-v1:$profileKey")
    /**
     * Held for the whole sync, so cache reads and writes from two calls never interleave.
     */
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = mutable

    @Volatile
    private var disabled = false

    /**
     * Each sync captures this value at its start; any change made by pause later makes
     * guardCurrent throw.
     */
    @Volatile
    private var generation = 0L

    fun pause() {
        generation++
        disabled = true
        mutable.value = mutable.value.copy(phase = "idle")
    }

    fun resume() {
        disabled = false
    }

    /**
     * Same as synchronize, under a shorter name.
     */
    suspend fun sync(local: JSONObject, apply: Boolean = false): SyncResult = synchronize(local, apply)

    suspend fun synchronize(local: JSONObject, apply: Boolean = false): SyncResult = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A paused instance refuses to start a new sync until resume is called.
            if (disabled) error("Check failed.")
            val syncGeneration = generation
            val accountId = account.state.value.accountId
                ?: error("Войдите в Mouse ID")
            val expectedProfile = "account-$accountId"
            // The profile must belong to the signed-in account: account id 42 only accepts
            // profileKey "account-42".
            check(profileKey == expectedProfile) { "Синхронизация другого профиля запрещена" }
            val cleanLocal = HomeSyncSchema.validate(local)
            mutable.value = mutable.value.copy(phase = "syncing", error = "")
            try {
                val cachedRoot = store.readJson("state.json", 8 * 1024 * 1024)
                var cachedBase: JSONObject? = null
                if (cachedRoot != null) {
                    // The cache must have exactly these six keys, version 1 and the same account.
                    // Otherwise require throws, and the catch block reports an error.
                    require(
                        keySet(cachedRoot) == setOf("v", "accountId", "revision", "local", "cloud", "lastSyncedAt") &&
                            AccountProof.number(cachedRoot.get("v")) == 1L &&
                            AccountProof.number(cachedRoot.get("accountId"), 1L) == accountId
                    )
                    // Revision and lastSyncedAt are read only to check that they parse.
                    AccountProof.number(cachedRoot.get("revision"))
                    AccountProof.number(cachedRoot.get("lastSyncedAt"))
                    HomeSyncSchema.validate(cachedRoot.getJSONObject("cloud"))
                    // The last cached local settings become the base for the three-way merge.
                    cachedBase = cachedRoot.getJSONObject("local")?.let(HomeSyncSchema::validate)
                }

                val remoteEnvelope = account.request("GET", "/sync")
                guardCurrent(syncGeneration, accountId)
                require(keySet(remoteEnvelope) == setOf("revision", "state", "updatedAt"))
                val remoteRevision = AccountProof.number(remoteEnvelope.get("revision"))
                val cloud = if (remoteEnvelope.isNull("state")) {
                    null
                } else {
                    HomeSyncSchema.validate(remoteEnvelope.getJSONObject("state"))
                }

                // If the server has no state, local is uploaded. With a cached base, a three-way
                // merge runs. Without a base, the server copy wins.
                val mergedState = when {
                    cloud == null -> cleanLocal
                    cachedBase != null -> HomeSyncMerge.merge(cachedBase, cleanLocal, cloud)
                    else -> cloud
                }

                var writtenRevision = remoteRevision
                // The PUT is skipped when the merge yields exactly the server copy.
                val finalCloud = if (cloud != null && HomeSyncMerge.equal(mergedState, cloud)) {
                    cloud
                } else {
                    val putEnvelope = account.request(
                        "PUT",
                        "/sync",
                        JSONObject()
                            .put("revision", remoteRevision)
                            .put("state", mergedState),
                    )
                    guardCurrent(syncGeneration, accountId)
                    require(keySet(putEnvelope) == setOf("revision", "state", "updatedAt"))
                    val nextRevision = AccountProof.number(putEnvelope.get("revision"))
                    // The server's revision may stay the same or grow, never go back.
                    require(nextRevision >= remoteRevision)
                    writtenRevision = nextRevision
                    // If the reply carries no state, the merged state is taken as what was stored.
                    if (putEnvelope.has("state") && !putEnvelope.isNull("state")) {
                        HomeSyncSchema.validate(putEnvelope.getJSONObject("state"))
                    } else {
                        mergedState
                    }
                }

                // Checked again before writing the cache, so a pause during the PUT leaves the
                // cache untouched.
                guardCurrent(syncGeneration, accountId)
                // A conflict means the server copy differs from the caller's local settings.
                // Without apply, this leaves changes pending.
                val conflict = !HomeSyncMerge.equal(finalCloud, cleanLocal)
                val syncedAt = System.currentTimeMillis()
                val cacheRoot = JSONObject()
                    .put("v", 1)
                    .put("accountId", accountId)
                    .put("revision", writtenRevision)
                    .put("local", if (apply) finalCloud else cleanLocal)
                    .put("cloud", finalCloud)
                    .put("lastSyncedAt", syncedAt)
                store.writeJson("state.json", cacheRoot)
                mutable.value = SyncState(
                    phase = if (conflict && !apply) "pending" else "synced",
                    lastSyncedAt = syncedAt,
                    pendingRemote = conflict && !apply,
                )
                SyncResult(
                    merged = JSONObject(finalCloud.toString()),
                    revision = writtenRevision,
                    pendingRemote = conflict && !apply,
                    applied = apply,
                )
            } catch (error: Exception) {
                // On failure only phase and error change; lastSyncedAt is kept, and the error
                // is rethrown. After a pause the idle state that pause set stays.
                val previous = mutable.value
                val conflict = error is AccountException && error.status == 409
                if (generation == syncGeneration) mutable.value = previous.copy(
                    phase = if (conflict) "retry" else "error",
                    error = if (conflict) {
                        "Настройки изменились на другом устройстве. Повторите синхронизацию."
                    } else {
                        "Синхронизация не завершена. Локальные данные сохранены."
                    },
                )
                throw error
            }
        }
    }

    // Прерывает синхронизацию, если её приостановили или аккаунт сменился во время запроса.
    private fun guardCurrent(expectedGeneration: Long, expectedAccountId: Long) {
        // The sync also aborts once the account has no certificate.
        val current = account.state.value
        check(!disabled && generation == expectedGeneration && current.accountId == expectedAccountId && account.certificate() != null) {
            "Синхронизация отменена после смены профиля"
        }
    }
}
