/*
 * Identity record for one install; accountId defaults to null.
 */
package ru.cyrivo.app.data

data class LocalUserIdentity(
    val installId: String,
    val accountId: String? = null,
    val createdAtMs: Long
)
