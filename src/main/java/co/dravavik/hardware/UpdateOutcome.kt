package co.dravavik.hardware

/** Result of a self-update check. */
sealed class UpdateOutcome {
    data class UpToDate(val version: Long) : UpdateOutcome()
    data class Installing(val version: Long) : UpdateOutcome()
    /** The app is not yet allowed to request package installs. */
    object NeedsPermission : UpdateOutcome()
    data class Error(val message: String) : UpdateOutcome()
}
