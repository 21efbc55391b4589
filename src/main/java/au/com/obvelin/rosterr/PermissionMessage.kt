package au.com.obvelin.rosterr

/** Text for a permission prompt: its title, description and button label. */
data class PermissionMessage(val title: String, val description: String, val button: String)
