package org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82

/**
 * Moves every element into the target set and leaves this set empty, apart from elements the two
 * sets already shared.
 */
private fun <E> MutableSet<E>.drainTo(set: MutableSet<E>) {
    set.addAll(this)
    this.removeAll(set)
}
