package com.torrarix.legendr.network

/**
 * The one setting for the back-office addresses: the system property "legendr.backoffice" (for
 * example http://127.0.0.1:8080) replaces the scheme and host of every back-office and CDN address
 * the app names. Unset, the named addresses are used as they are.
 */
object BackOffice {
    const val PROPERTY = "legendr.backoffice"

    @JvmStatic
    fun url(url: String): String {
        val base = System.getProperty(PROPERTY)?.trimEnd('/')
        if (base.isNullOrEmpty()) return url
        return base + "/" + url.substringAfter("://").substringAfter('/', "")
    }
}
