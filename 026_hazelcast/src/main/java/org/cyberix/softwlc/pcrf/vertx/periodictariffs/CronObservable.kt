/*
 * Builds an endless stream of run times from a Quartz cron expression. Each subscription to the
 * deferred step computes the next run after the current time, waits for it on the given scheduler,
 * emits it and completes; repeat then subscribes again.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

/** Emits the time of each run of a Quartz cron expression, on the given scheduler, without end. */
class CronObservable {

    private val parser = CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))

    fun cronspec(scheduler: Scheduler, cron: String): Observable<ZonedDateTime> {
        val execution = ExecutionTime.forCron(parser.parse(cron))
        // If the timer fires just before the run instant, nextExecution returns that same time
        // again, and distinctUntilChanged drops the second emission.
        return Observable.defer { next(execution, scheduler) }.repeat().distinctUntilChanged()
    }

    private fun next(execution: ExecutionTime, scheduler: Scheduler): Observable<ZonedDateTime> {
        val now = ZonedDateTime.now()
        val at = execution.nextExecution(now).orElseThrow { IllegalArgumentException("Cron never runs") }
        // coerceAtLeast(0) turns a run already past into an immediate timer.
        return Observable.timer(Duration.between(now, at).toNanos().coerceAtLeast(0), TimeUnit.NANOSECONDS, scheduler)
            .map { at }
    }
}
