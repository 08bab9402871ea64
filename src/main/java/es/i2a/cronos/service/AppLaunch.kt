/*
 * Holds one process-wide mutable email, which is null until assigned.
 */
package es.i2a.cronos.service

class AppLaunch {
    companion object {
        var email: String? = null
    }
}
