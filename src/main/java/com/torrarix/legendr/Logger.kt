/*
 * Gives any object a lazily created java.util.logging Logger named after its class, using the
 * outer class for companion objects.
 */
package com.torrarix.legendr

import java.util.logging.Logger
import kotlin.reflect.full.companionObject

fun <R : Any> R.logger(): Lazy<Logger> = lazy {
  Logger.getLogger(unwrapCompanionClass(this.javaClass).name)
}

fun <T: Any> unwrapCompanionClass(ofClass: Class<T>): Class<*> {
    return ofClass.enclosingClass?.takeIf {
        ofClass.enclosingClass.kotlin.companionObject?.java == ofClass
    } ?: ofClass
}
