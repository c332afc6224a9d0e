/*
 * Carries one user's identity, active flag, creation time, optional erp links, credentials and
 * fingerprint references.
 */
package co.dravavik.hardware

/**
 * Generated equals and hashCode cover all nine properties, including both lists.
 */
data class UserProfile(
    val id: String,
    val name: String,
    val active: Boolean,
    val createdAt: Long,
    val erpUserId: Long?,
    val erpCompanyId: Long?,
    val erpEmail: String?,
    val credentials: List<Credential>,
    val fingerprints: List<FingerprintRef>,
)
