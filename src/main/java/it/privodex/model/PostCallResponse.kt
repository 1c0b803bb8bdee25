package it.privodex.model

/**
 * Outcome shared by the server and the page: codiceEsito is a numeric result code, and data is an
 * optional string.
 */
data class PostCallResponse(var codiceEsito: Int?, var data: String?)
