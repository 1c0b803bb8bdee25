package it.privodex.model

/**
 * Username and session token, which the page hands over as JSON for biometric enrolment.
 */
class User(var username: String? = null, var sessionToken: String? = null)
