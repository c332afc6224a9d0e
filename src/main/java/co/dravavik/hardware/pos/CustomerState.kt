package co.dravavik.hardware.pos

/** Estados de sincronización de un cliente local. */
object CustomerState {
    /**
     * These string values are stored on each customer; CONFLICT and ERROR rows are listed in the
     * conflicts tray.
     */
    const val NEW = "new"
    const val SYNCED = "synced"
    const val ERROR = "error"
    const val CONFLICT = "conflict"
}
