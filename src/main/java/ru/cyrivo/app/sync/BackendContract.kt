package ru.cyrivo.app.sync

import ru.cyrivo.app.BuildConfig

/**
 * Where the backend lives. The system property tm.api.base.url overrides the built-in address,
 * which is how runs and tests point the app at the stand-in in stubs/.
 */
object BackendContract {
    /**
     * Read once, when the object is first used. Trailing slashes are cut so paths starting with
     * "/" join without a double slash.
     */
    val BASE_URL: String = (System.getProperty("tm.api.base.url") ?: BuildConfig.TM_API_BASE_URL).trimEnd('/')

    /**
     * A blank address turns network sync off.
     */
    val NETWORK_SYNC_ENABLED: Boolean = BASE_URL.isNotBlank()

    /**
     * The same batch always gives the same key, so a resent batch is not applied twice.
     */
    fun idempotencyKey(batchId: String): String = "tm-batch-$batchId"
}
