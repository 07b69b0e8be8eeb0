package ru.cyrivo.app.sync

import android.content.Context
import org.json.JSONObject
import ru.cyrivo.app.data.LocalUserIdentity
import ru.cyrivo.app.data.TmLocalDatabase

/**
 * Signs the install in at the backend once and keeps its access token in sync_meta.
 */
object AuthManager {
    private const val META_TOKEN = "access_token"

    /**
     * A blank stored token counts as no token.
     */
    fun accessToken(context: Context): String? =
        TmLocalDatabase.get(context).getMeta(META_TOKEN)?.takeIf { it.isNotBlank() }

    /**
     * Returns the identity once the install holds a token, or null when the backend gave none.
     * Transport and HTTP errors are thrown to the caller.
     */
    @Synchronized
    fun ensureAuthenticated(context: Context): LocalUserIdentity? {
        val db = TmLocalDatabase.get(context)
        val identity = db.ensureIdentity()
        // Once a token is stored, no request is made and the stored identity is returned
        // unchanged.
        if (accessToken(context) != null) return identity

        val transport = SyncTransport(context)
        val conn = transport.open("/api/v1/auth/install", "POST")
        val json = try {
            conn.outputStream.use {
                it.write(JSONObject().put("installId", identity.installId).toString().toByteArray(Charsets.UTF_8))
            }
            transport.responseJson(conn)
        } finally {
            // Runs even when writing the body or reading the response throws, so the connection is
            // always released.
            conn.disconnect()
        }

        // No token means nothing is stored, so the next call posts the install again.
        val token = json.optString("accessToken", "").takeIf { it.isNotBlank() } ?: return null
        db.putMeta(META_TOKEN, token)
        // A response without accountId attaches an empty string.
        db.attachAccount(json.optString("accountId", ""))
        if (json.has("initialBalanceKopecks")) {
            db.putMeta("server_initial_balance_kopecks", json.getLong("initialBalanceKopecks").toString())
        }
        // Read again after attachAccount rather than returning the copy taken before sign-in.
        return db.ensureIdentity()
    }
}
