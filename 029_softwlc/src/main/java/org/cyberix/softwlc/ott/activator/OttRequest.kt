package org.cyberix.softwlc.ott.activator

/**
 * Base class for all requests
 */
sealed class OttRequest
