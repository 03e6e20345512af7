// PLACEHOLDER until issue 19 writes this verticle (see /work/brief/pcrf-REPORT.md): it deploys and
// does nothing. Issue 19 deletes src/pending and its source root from the pom.
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

class AcctDbStoreVerticle(@Suppress("UNUSED_PARAMETER") radAcctBuildQuery: org.cyberix.softwlc.pcrf.vertx.radius.verticle.tools.RadAcctBuildQuery) : io.vertx.reactivex.core.AbstractVerticle() {}
