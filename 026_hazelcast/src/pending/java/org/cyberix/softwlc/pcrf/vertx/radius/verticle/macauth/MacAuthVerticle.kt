// PLACEHOLDER until issue 19 writes this verticle (see /work/brief/pcrf-REPORT.md): it deploys and
// does nothing. Issue 19 deletes src/pending and its source root from the pom.
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

class MacAuthVerticle(@Suppress("UNUSED_PARAMETER") validation: MacAuthValidation, @Suppress("UNUSED_PARAMETER") interaction: MacAuthRadInteraction, @Suppress("UNUSED_PARAMETER") metrics: org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics) : io.vertx.reactivex.core.AbstractVerticle() {}
