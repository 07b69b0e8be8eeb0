package ru.cyrivo.app.sync

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.cyrivo.app.data.LocalUserIdentity
import ru.cyrivo.app.data.TmLocalDatabase

/**
 * Signs the install in at the backend once and keeps its access token in sync_meta.
 */
object AuthManager {
    private const val META_TOKEN = "access_token"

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
        if (accessToken(context) != null) return identity

        val conn = (URL(BackendContract.BASE_URL + "/api/v1/auth/install").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 12_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val json = try {
            conn.outputStream.use {
                it.write(JSONObject().put("installId", identity.installId).toString().toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()
            if (code !in 200..299) error("HTTP $code: ${text.take(360)}")
            JSONObject(text)
        } finally {
            conn.disconnect()
        }

        val token = json.optString("accessToken", "").takeIf { it.isNotBlank() } ?: return null
        db.putMeta(META_TOKEN, token)
        db.attachAccount(json.optString("accountId", ""))
        if (json.has("initialBalanceKopecks")) {
            db.putMeta("server_initial_balance_kopecks", json.getLong("initialBalanceKopecks").toString())
        }
        return db.ensureIdentity()
    }
}
