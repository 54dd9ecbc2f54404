/*
 * Enumerates the three kinds of origin an update can come from.
 */
package com.belvilio.launcher

enum class UpdateOrigin {
    GITHUB,
    R2,
    SERVER,
}
