/*
 * Keeps user profiles as one JSON array string in private SharedPreferences. Each public method
 * reads the whole list with load, changes it, and writes the whole list back with save, so there
 * is no in-memory copy and each call sees the latest stored state. The constructor runs a one-time
 * migration from an older store before any other call can happen. ERP tokens are not kept in the
 * JSON but in FingerprintVault under "erp_" plus the user id, so link, erpToken and delete must
 * build that key the same way.
 */
package co.dravavik.hardware

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Almacén persistente de USUARIOS. Un usuario = un nombre + N credenciales + N huellas,
 * más la vinculación opcional con una cuenta ERP. Basta recordar qué credencial
 * (id+secreto) pertenece a cada usuario. El secreto y el id van en hex.
 */
class UserStore(private val context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("user_profiles", Context.MODE_PRIVATE)

    init { migrateLegacy() }

    /**
     * The sort ignores case by lowercasing names. Because sortedBy is stable, names that differ
     * only in case keep their stored order.
     */
    fun all(): List<UserProfile> = load().sortedBy { it.name.lowercase() }

    fun byId(id: String): UserProfile? = load().firstOrNull { it.id == id }

    /**
     * The input is trimmed and compared ignoring case, so "Ana " matches a stored "ana".
     */
    fun nameTaken(name: String): Boolean = load().any { it.name.equals(name.trim(), true) }

    fun create(name: String): UserProfile? {
        val n = name.trim()
        // Returns null for blank or duplicate names. A new user starts active, with no ERP link,
        // credentials or fingerprints.
        if (n.isEmpty() || nameTaken(n)) return null
        val u = UserProfile(UUID.randomUUID().toString(), n, true, System.currentTimeMillis(),
            null, null, null, emptyList(), emptyList())
        save(load() + u)
        return u
    }

    // ---- ERP ----

    fun byErpEmail(email: String): UserProfile? = load().firstOrNull { it.erpEmail.equals(email.trim(), true) }

    /** Vincula (o crea) el usuario con el correo del login ERP y guarda su token en el vault. */
    fun link(login: ErpLogin): UserProfile {
        // Looks up the user by ERP email, trimmed and ignoring case. An existing user keeps its
        // id, createdAt, email, credentials and fingerprints; its name and ERP ids are refreshed
        // and it is set active again. The name check from create is not applied here.
        val existing = byErpEmail(login.email)
        val u = existing?.copy(
            name = login.person, active = true,
            erpUserId = login.userDbId, erpCompanyId = login.companyId
        ) ?: UserProfile(
            UUID.randomUUID().toString(), login.person, true, System.currentTimeMillis(),
            login.userDbId, login.companyId, login.email, emptyList(), emptyList()
        )
        // A relinked user is replaced by id, so its position in storage stays the same. A new user
        // is appended at the end.
        val list = if (existing != null) {
            load().map { if (it.id == existing.id) u else it }
        } else {
            load() + u
        }
        save(list)
        // The token is stored only after the profile is saved, under the key that erpToken and
        // delete rebuild from the user id.
        FingerprintVault(context).putSecret("erp_" + u.id, login.token)
        return u
    }

    fun erpToken(userId: String): String? = FingerprintVault(context).getSecret("erp_$userId")

    fun setActive(userId: String, active: Boolean) =
        save(load().map { if (it.id == userId) it.copy(active = active) else it })

    fun delete(userId: String) {
        // The vault secret is removed first, then the profile. An unknown id leaves the list
        // unchanged, but it is still written back.
        FingerprintVault(context).removeSecret("erp_$userId")
        save(load().filterNot { it.id == userId })
    }

    // ---- Credenciales ----

    /** Devuelve (usuario, credencial) si el id hex ya pertenece a alguien (unicidad). */
    fun findByCredential(idHex: String): Pair<UserProfile, Credential>? {
        // Returns the first match. The ids are compared as exact strings, so "AB" and "ab" count
        // as different credentials.
        for (u in load()) {
            val c = u.credentials.firstOrNull { it.idHex == idHex }
            if (c != null) return u to c
        }
        return null
    }

    fun addCredential(userId: String, credential: Credential): Boolean {
        // Rejects an id already held by any user, including the target user. If no user has
        // userId, nothing is added but the method still returns true.
        if (findByCredential(credential.idHex) != null) return false
        save(load().map {
            if (it.id == userId) it.copy(credentials = it.credentials + credential) else it
        })
        return true
    }

    fun removeCredential(userId: String, idHex: String) =
        save(load().map {
            if (it.id == userId) it.copy(credentials = it.credentials.filterNot { c -> c.idHex == idHex }) else it
        })

    // ---- Huellas ----

    fun addFingerprint(userId: String, finger: String): FingerprintRef {
        // templateRef is always the fixed "vault". The new reference is returned even if no user
        // matched userId.
        val fp = FingerprintRef(UUID.randomUUID().toString(), finger, "vault", System.currentTimeMillis())
        save(load().map {
            if (it.id == userId) it.copy(fingerprints = it.fingerprints + fp) else it
        })
        return fp
    }

    fun removeFingerprint(userId: String, fingerprintId: String) =
        save(load().map {
            if (it.id == userId) it.copy(fingerprints = it.fingerprints.filterNot { f -> f.id == fingerprintId }) else it
        })

    // ---- Persistencia (JSON) ----

    private fun load(): List<UserProfile> {
        // If the key is missing, the default "[]" gives an empty list.
        val arr = JSONArray(prefs.getString(KEY_USERS, "[]"))
        return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }

    /**
     * apply writes to disk in the background, but it updates the in-memory preferences at once, so
     * the next load sees the change.
     */
    private fun save(list: List<UserProfile>) =
        prefs.edit().putString(KEY_USERS, JSONArray(list.map { toJson(it) }).toString()).apply()

    /** phones (id→{secret,label}) de versiones previas → un usuario por entrada, una vez. */
    private fun migrateLegacy() {
        // The flag is set at the end whether or not anything was migrated, so this check stops the
        // migration from ever running twice.
        if (prefs.getBoolean(KEY_MIGRATED, false)) return
        val legacy = context.applicationContext.getSharedPreferences("tablet_store", Context.MODE_PRIVATE)
            .getString("phones", null)
        // Migrates only while the new store is empty. Each legacy key becomes a credential id with
        // its secret and the label "Celular 1". The legacy label becomes the user name.
        if (legacy != null && load().isEmpty()) {
            val o = JSONObject(legacy)
            val migrated = o.keys().asSequence().map { id ->
                val ph = o.getJSONObject(id)
                UserProfile(
                    UUID.randomUUID().toString(), ph.getString("label"), true, System.currentTimeMillis(),
                    null, null, null,
                    listOf(Credential(id, ph.getString("secret"), "Celular 1", System.currentTimeMillis())),
                    emptyList()
                )
            }.toList()
            save(migrated)
            AppLog.i("usuarios", "Migración: ${migrated.size} credenciales antiguas convertidas en usuarios")
        }
        prefs.edit().putBoolean(KEY_MIGRATED, true).apply()
    }

    /**
     * Missing values are written as JSONObject.NULL, so fromJson can test them with isNull.
     */
    private fun toJson(u: UserProfile) = JSONObject()
        .put("id", u.id).put("name", u.name).put("active", u.active).put("createdAt", u.createdAt)
        .put("erpUserId", u.erpUserId ?: JSONObject.NULL)
        .put("erpCompanyId", u.erpCompanyId ?: JSONObject.NULL)
        .put("erpEmail", u.erpEmail ?: JSONObject.NULL)
        .put("credentials", JSONArray(u.credentials.map {
            JSONObject().put("id", it.idHex).put("secret", it.secretHex)
                .put("label", it.label).put("addedAt", it.addedAt)
        }))
        .put("fingerprints", JSONArray(u.fingerprints.map {
            JSONObject().put("id", it.id).put("finger", it.finger)
                .put("templateRef", it.templateRef ?: JSONObject.NULL).put("addedAt", it.addedAt)
        }))

    /**
     * A record missing a required field makes getString, getLong or getJSONArray throw, and that
     * fails the whole load.
     */
    private fun fromJson(o: JSONObject): UserProfile {
        val creds = o.getJSONArray("credentials").let { a ->
            (0 until a.length()).map { i ->
                val c = a.getJSONObject(i)
                Credential(c.getString("id"), c.getString("secret"), c.getString("label"), c.getLong("addedAt"))
            }
        }
        val fps = o.getJSONArray("fingerprints").let { a ->
            (0 until a.length()).map { i ->
                val f = a.getJSONObject(i)
                // JSONObject.NULL se lee como "null" con optString
                FingerprintRef(f.getString("id"), f.getString("finger"),
                    f.optString("templateRef").takeIf { it.isNotEmpty() && it != "null" }, f.getLong("addedAt"))
            }
        }
        return UserProfile(o.getString("id"), o.getString("name"), o.getBoolean("active"),
            o.getLong("createdAt"),
            if (o.isNull("erpUserId")) null else o.getLong("erpUserId"),
            if (o.isNull("erpCompanyId")) null else o.getLong("erpCompanyId"),
            if (o.isNull("erpEmail")) null else o.optString("erpEmail").ifEmpty { null },
            creds, fps)
    }

    private companion object {
        private const val KEY_USERS = "users"
        private const val KEY_MIGRATED = "legacy_migrated"
    }
}
