/*
 * Skips registration unless auth is the current token, and records the device string's last ten
 * characters first.
 */
package au.com.obvelin.rosterr

/** Registers this device's push token, as long as the session that asked is still the signed in
 *  one. A failed registration is ignored. */
internal suspend fun AppModel.registerPushDevice(auth: String, device: String) {
    if (token != auth) return
    pushSuffix = device.takeLast(10)
    runCatching { registerDevice(context, auth, device) }
}
