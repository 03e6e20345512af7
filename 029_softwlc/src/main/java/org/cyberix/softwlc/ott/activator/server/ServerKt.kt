package org.cyberix.softwlc.ott.activator.server
