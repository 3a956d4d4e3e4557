package model

/**
 * The device's tracking preference; [encrypted] is true while data tracking is opted out, and
 * is sent as "e_t_p" (enable tracking preference) = !encrypted.
 */
class DevicePreferences(val encrypted: Boolean)
