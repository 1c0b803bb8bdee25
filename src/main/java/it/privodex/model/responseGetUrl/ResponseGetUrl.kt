/*
 * Nested classes hold the start-up settings, one for each concern: the page URL, the update offer,
 * the maintenance state and an info notice. Every field has a default, so a partial settings
 * object still yields a complete tree.
 */
package it.privodex.model.responseGetUrl

// Defaults stand for the fields that the settings JSON leaves out.
class ResponseGetUrl(
    val properties: Properties = Properties(),
    val urlExternalOpen: List<String> = emptyList(),
    val cleanSessionOnClose: Boolean = false,
    val version: Version = Version(),
    val maintenance: Maintenance = Maintenance(),
    val info: Info = Info()
)

class Properties(val url: String? = null)

class Version(
    val updateAvailable: Boolean = false,
    val mandatory: Boolean = false,
    val url: String = "",
    val updateTitle: String = "",
    val updateMessage: String = ""
)

/**
 * serviceAvailable defaults to true, so settings without a maintenance block count as available.
 */
class Maintenance(val serviceAvailable: Boolean = true, val maintenanceMessage: String? = null)

class Info(val infoAvailable: Boolean = false, val infoMessage: String? = null)
