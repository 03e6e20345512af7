package org.cyberix.softwlc.ott.activator

/**
 * Base class for all responses
 */
sealed class OttResponse
