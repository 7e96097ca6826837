/*
 * Requires each implementer to expose the tag string it logs under.
 */
package com.velvovik.mediation

interface Loggable {
    val logTag: String
}
