/*
 * Sends client event batches and account and billing requests to the backend over
 * HttpURLConnection, then maps the JSON replies into the nested data classes. Each public method
 * opens one connection, sets a bearer token from AuthManager and writes a UTF-8 JSON body for
 * non-GET calls. It then reads the reply and disconnects in a finally block. The account and
 * billing calls build connections through open and parse replies through responseJson, which
 * throws on any non-2xx status. send builds its connection inline with extra batch headers and
 * goes ahead without a token, whereas the other four methods throw "not authenticated" before
 * connecting.
 */
package ru.cyrivo.app.sync

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import ru.cyrivo.app.data.SyncBatch
import ru.cyrivo.app.product.DailyFreeLimit

class SyncTransport(context: Context) {
    /**
     * Only the application context is kept, so the transport does not hold on to a shorter-lived
     * context; it is used solely to look up the access token.
     */
    private val app = context.applicationContext

    /**
     * Posts one batch and returns the server acknowledgement. When network sync is disabled it
     * throws IllegalStateException before any connection is opened. Network and parsing exceptions
     * propagate to the caller, and the connection is closed either way.
     */
    fun send(batch: SyncBatch): Result {
        if (!BackendContract.NETWORK_SYNC_ENABLED) error("TM_API_BASE_URL is not configured")
        val url = URL(BackendContract.BASE_URL + "/api/v1/events/batch")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 12_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-TM-Install-Id", batch.installId)
            setRequestProperty("X-TM-Batch-Id", batch.batchId)
            setRequestProperty("X-TM-Client-Version", "0.0.58-rc2-economy-sandbox")
            // The key is computed from batch.batchId alone, so resending the same batch passes the
            // same input.
            setRequestProperty("Idempotency-Key", BackendContract.idempotencyKey(batch.batchId))
            // The auth header is added only when a token exists, so events can still be posted
            // without one.
            AuthManager.accessToken(app)?.let { setRequestProperty("X-TM-Authorization", "Bearer $it") }
        }
        return try {
            val events = JSONArray()
            // Each event becomes a flat JSON object; type and source are sent by enum constant
            // name, so renaming a constant changes the value on the wire.
            batch.events.forEach { event ->
                events.put(
                    JSONObject().apply {
                        put("eventId", event.eventId)
                        put("type", event.type.name)
                        put("source", event.source.name)
                        put("quantity", event.quantity)
                        put("dayKey", event.dayKey)
                        put("clientCreatedAtMs", event.clientCreatedAtMs)
                        // payloadJson is put as a string, so the server receives it as an escaped
                        // JSON string rather than a nested object.
                        put("payloadJson", event.payloadJson)
                    },
                )
            }
            val payload = JSONObject().apply {
                put("batchId", batch.batchId)
                put("installId", batch.installId)
                // JSONObject.put with a null value removes the key, so JSONObject.NULL is used to
                // keep an explicit "accountId": null in the body.
                put("accountId", batch.accountId ?: JSONObject.NULL)
                put("clientSentAtMs", batch.clientSentAtMs)
                put("events", events)
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // errorStream can be null for some failures; orEmpty turns that into an empty string,
            // so the error message below can still be built.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() }
                .orEmpty()
            // Only the first 360 characters of the error body go into the message; a 503 with a 2
            // KB HTML page yields "HTTP 503: " plus 360 characters.
            if (code !in 200..299) error("HTTP $code: ${text.take(360)}")
            // A 2xx reply with an empty or non-JSON body throws JSONException here; ackId is the
            // only required field, and a missing serverTimeMs becomes 0.
            val json = JSONObject(text)
            // The daily counters are all null when the "daily" object is absent; when it is
            // present, a missing counter becomes 0 through optInt. For the balances, isNull is
            // true for both a missing key and an explicit null, so either maps to null rather than
            // 0.
            val daily = json.optJSONObject("daily")
            Result(
                ackId = json.getString("ackId"),
                serverTimeMs = json.optLong("serverTimeMs", 0L),
                balanceKopecks = if (json.isNull("balanceKopecks")) null else json.optLong("balanceKopecks"),
                refundableKopecks = if (json.isNull("refundableKopecks")) null else json.optLong("refundableKopecks"),
                freeDailyLimit = daily?.optInt("freeDailyLimit"),
                pricePerShortViewKopecks = daily?.optInt("pricePerShortViewKopecks"),
                shortViews = daily?.optInt("shortViews"),
                paidViews = daily?.optInt("paidViews"),
                unfundedViews = daily?.optInt("unfundedViews"),
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Account snapshot returned by getBalance; every field is non-null because getBalance
     * substitutes defaults for missing values.
     */
    data class BalanceState(
        val balanceKopecks: Long,
        val refundableKopecks: Long,
        val consumedKopecks: Long,
        val freeDailyLimit: Int,
        val pricePerShortViewKopecks: Int,
        val freeLimitNextChangeAtMs: Long,
        val priceNextChangeAtMs: Long,
        val freeLimitCanChange: Boolean,
        val priceCanChange: Boolean,
        val moneySandbox: Boolean,
    )

    /**
     * Batch acknowledgement; a null field means the reply did not report that value.
     */
    data class Result(
        val ackId: String,
        val serverTimeMs: Long,
        val balanceKopecks: Long?,
        val refundableKopecks: Long?,
        val freeDailyLimit: Int?,
        val pricePerShortViewKopecks: Int?,
        val shortViews: Int?,
        val paidViews: Int?,
        val unfundedViews: Int?,
    )

    /**
     * Only balanceKopecks is required. A reply of {"balanceKopecks":500} gives a price of 10,
     * DailyFreeLimit.DEFAULT_LIMIT free views, zero refundable and consumed amounts, both change
     * flags true and moneySandbox false.
     */
    fun getBalance(): BalanceState {
        val token = AuthManager.accessToken(app) ?: error("not authenticated")
        val conn = open("/api/v1/me/balance", "GET").apply {
            setRequestProperty("X-TM-Authorization", "Bearer $token")
        }
        return try {
            val json = responseJson(conn)
            BalanceState(
                balanceKopecks = json.getLong("balanceKopecks"),
                refundableKopecks = json.optLong("refundableKopecks", 0),
                consumedKopecks = json.optLong("consumedKopecks", 0),
                freeDailyLimit = json.optInt("freeDailyLimit", DailyFreeLimit.DEFAULT_LIMIT),
                pricePerShortViewKopecks = json.optInt("pricePerShortViewKopecks", 10),
                freeLimitNextChangeAtMs = json.optLong("freeLimitNextChangeAtMs", 0L),
                priceNextChangeAtMs = json.optLong("priceNextChangeAtMs", 0L),
                freeLimitCanChange = json.optBoolean("freeLimitCanChange", true),
                priceCanChange = json.optBoolean("priceCanChange", true),
                moneySandbox = json.optBoolean("moneySandbox", false),
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The server's view of the two adjustable settings after putSettings.
     */
    data class SettingsState(
        val freeDailyLimit: Int,
        val pricePerShortViewKopecks: Int,
        val freeLimitNextChangeAtMs: Long,
        val priceNextChangeAtMs: Long,
        val freeLimitCanChange: Boolean,
        val priceCanChange: Boolean,
    )

    /**
     * The token check runs first, so a missing token is reported even when both arguments are
     * null. require then throws IllegalArgumentException unless at least one argument is given,
     * and only non-null arguments are written, so an omitted setting is absent from the body.
     */
    fun putSettings(freeDailyLimit: Int? = null, pricePerShortViewKopecks: Int? = null): SettingsState {
        val token = AuthManager.accessToken(app) ?: error("not authenticated")
        require(freeDailyLimit != null || pricePerShortViewKopecks != null)
        val conn = open("/api/v1/me/settings", "PUT").apply {
            setRequestProperty("X-TM-Authorization", "Bearer $token")
        }
        return try {
            val payload = JSONObject().apply {
                freeDailyLimit?.let { put("freeDailyLimit", it) }
                pricePerShortViewKopecks?.let { put("pricePerShortViewKopecks", it) }
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val json = responseJson(conn)
            // Unlike getBalance, both values are required in the reply here, and missing change
            // flags default to false rather than true.
            SettingsState(
                freeDailyLimit = json.getInt("freeDailyLimit"),
                pricePerShortViewKopecks = json.getInt("pricePerShortViewKopecks"),
                freeLimitNextChangeAtMs = json.optLong("freeLimitNextChangeAtMs", 0L),
                priceNextChangeAtMs = json.optLong("priceNextChangeAtMs", 0L),
                freeLimitCanChange = json.optBoolean("freeLimitCanChange", false),
                priceCanChange = json.optBoolean("priceCanChange", false),
            )
        } finally {
            conn.disconnect()
        }
    }

    data class PaymentOrderResult(
        val orderId: String,
        val status: String,
        val amountKopecks: Int,
        val confirmationUrl: String?,
        val yookassaPaymentId: String?,
        val fiscalReceiptId: String?,
        val balanceKopecks: Long?,
    )

    /**
     * The caller-supplied idempotencyKey travels in the JSON body, not in a header; paymentMethod
     * defaults to "sbp", and customerEmail is left out when null.
     */
    fun createPayment(amountKopecks: Int, paymentMethod: String = "sbp", customerEmail: String? = null, idempotencyKey: String): PaymentOrderResult {
        val token = AuthManager.accessToken(app) ?: error("not authenticated")
        val conn = open("/api/v1/billing/payments/create", "POST").apply {
            setRequestProperty("X-TM-Authorization", "Bearer $token")
        }
        return try {
            val payload = JSONObject().apply {
                put("amountKopecks", amountKopecks)
                put("paymentMethod", paymentMethod)
                customerEmail?.let { put("customerEmail", it) }
                put("idempotencyKey", idempotencyKey)
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Missing or blank optional strings become null through the empty default plus takeIf,
            // and balanceKopecks is null when absent or explicitly null.
            val json = responseJson(conn)
            PaymentOrderResult(
                orderId = json.getString("orderId"),
                status = json.getString("status"),
                amountKopecks = json.getInt("amountKopecks"),
                confirmationUrl = json.optString("confirmationUrl", "").takeIf { it.isNotBlank() },
                yookassaPaymentId = json.optString("yookassaPaymentId", "").takeIf { it.isNotBlank() },
                fiscalReceiptId = json.optString("fiscalReceiptId", "").takeIf { it.isNotBlank() },
                balanceKopecks = if (json.isNull("balanceKopecks")) null else json.optLong("balanceKopecks"),
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Looks up one order by id, and the reply is mapped into the same fields as in createPayment.
     */
    fun getPaymentStatus(orderId: String): PaymentOrderResult {
        val token = AuthManager.accessToken(app) ?: error("not authenticated")
        val conn = open("/api/v1/billing/payments/$orderId/status", "GET").apply {
            setRequestProperty("X-TM-Authorization", "Bearer $token")
        }
        return try {
            val json = responseJson(conn)
            PaymentOrderResult(
                orderId = json.getString("orderId"),
                status = json.getString("status"),
                amountKopecks = json.getInt("amountKopecks"),
                confirmationUrl = json.optString("confirmationUrl", "").takeIf { it.isNotBlank() },
                yookassaPaymentId = json.optString("yookassaPaymentId", "").takeIf { it.isNotBlank() },
                fiscalReceiptId = json.optString("fiscalReceiptId", "").takeIf { it.isNotBlank() },
                balanceKopecks = if (json.isNull("balanceKopecks")) null else json.optLong("balanceKopecks"),
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Shared connection setup with an 8 s connect and 12 s read timeout. doOutput stays off for
     * GET, because enabling output makes HttpURLConnection send a GET as POST. Callers must add
     * headers before touching any stream, since headers cannot change once the connection is made.
     */
    internal fun open(path: String, method: String): HttpURLConnection {
        return (URL(BackendContract.BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 12_000
            doOutput = method != "GET"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
    }

    // Non-2xx responses are read from the error stream and reported with a truncated body.
    internal fun responseJson(conn: HttpURLConnection): JSONObject {
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() }
            .orEmpty()
        if (code !in 200..299) error("HTTP $code: ${text.take(360)}")
        // An empty 2xx body reaches JSONObject("") and throws JSONException.
        return JSONObject(text)
    }
}
