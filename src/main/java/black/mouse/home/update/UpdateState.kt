package black.mouse.home.update

data class UpdateState(
    val phase: String = "idle",
    val candidate: UpdateCandidate? = null,
    val received: Long = 0,
    val total: Long = 0,
    val errorCode: String? = null,
    val installPermissionRequired: Boolean = false,
)
