/*
 * Closed set of credential-check and enrollment outcomes, so an exhaustive `when` must handle
 * every case.
 */
package co.dravavik.hardware

sealed class AuthResult {
    data class Granted(val user: UserProfile) : AuthResult()

    data class Inactive(val userName: String) : AuthResult()

    /**
     * Only Granted carries a full UserProfile; the other results carry just a name, a flag or a
     * message.
     */
    object UnknownCredential : AuthResult()

    object VerificationFailed : AuthResult()

    data class NotCredential(val phoneLike: Boolean) : AuthResult()

    data class AlreadyEnrolled(val userName: String) : AuthResult()

    data class Enrolled(val userName: String) : AuthResult()

    data class Error(val message: String) : AuthResult()
}
