/*
 * Defines two outcome values whose names can serve as status tag values in CounterMetrics.
 */
package org.cyberix.softwlc.papaya.monitoring

enum class ProcessingStatus {
    success, failed
}
