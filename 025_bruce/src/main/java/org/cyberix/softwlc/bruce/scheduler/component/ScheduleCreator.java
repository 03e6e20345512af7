package org.cyberix.softwlc.bruce.scheduler.component;

import java.text.ParseException;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.ScheduleTemplate;
import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;
import org.springframework.stereotype.Component;

/**
 * Component which could create the Quartz trigger and jobDetail bean
 */
@Component
public class ScheduleCreator {
	private static final Logger logger = LogManager.getLogger(ScheduleCreator.class);

	/**
	 * @param scheduler - the scheduler entity
	 * @param data      - the Map with scheduler's parameter values
	 * @return jobDetail - produced bean, that contains the Runner class
	 * Also sets some misc. settings that defines the scheduler name, job durability and group
	 */
	public JobDetail createJob(ScheduleTemplate scheduler, JobDataMap data) {
		JobDetailFactoryBean factoryBean = new JobDetailFactoryBean();
		// The job class comes from the template type, so a template whose type has no runner class
		// cannot be scheduled.
		factoryBean.setJobClass(scheduler.getType().getRunnerClass());
		// The scheduler id is the job key name within bruce_group, so two templates with the same
		// id share one job key.
		factoryBean.setName(scheduler.getSchedulerId());
		factoryBean.setGroup("bruce_group");
		// Durable jobs stay in the store even when no trigger points at them, so a job survives
		// the removal of its trigger.
		factoryBean.setDurability(true);
		factoryBean.setJobDataMap(data);
		// The factory bean builds the JobDetail only here; getObject before this call would return
		// nothing built.
		factoryBean.afterPropertiesSet();
		logger.info(() -> "Create job:" + factoryBean);
		return factoryBean.getObject();
	}

	/**
	 * @param triggerName          - name of the trigger
	 * @param cronExpressionString - Quartz cron expression
	 * @return cronTrigger - produced bean, that contains all parameters of Quartz's CronTriggerFactoryBean
	 * Also sets some misc. settings that defines the scheduler misfire behavior and Time Zone
	 * @throws ParseException if given cron expression is invalid
	 */
	public CronTrigger createCronTrigger(String triggerName, String cronExpressionString) throws ParseException {
		CronTriggerFactoryBean triggerFactoryBean = new CronTriggerFactoryBean();
		triggerFactoryBean.setName(triggerName);
		triggerFactoryBean.setCronExpression(cronExpressionString);
		// Cron fields are read in UTC, not the server zone, so "0 0 9 * * ?" fires at 09:00 UTC.
		triggerFactoryBean.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC));
		// After downtime a missed cron run fires once immediately, however many slots were missed.
		triggerFactoryBean.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW);
		triggerFactoryBean.afterPropertiesSet();
		logger.info(() -> "Create cron trigger:" + triggerFactoryBean.toString());
		return triggerFactoryBean.getObject();
	}

	/**
	 * @param triggerName          - name of the trigger
	 * @param cronExpressionString - Quartz cron expression
	 * @return simpleTrigger - produced bean, that contains all parameters of Quartz's SimpleTriggerFactoryBean
	 * Also sets some misc. settings that defines the scheduler misfire behavior and begin time
	 * @throws ParseException if given cron expression is invalid
	 */
	public SimpleTrigger createSimpleTrigger(String triggerName, String cronExpressionString) throws ParseException {
		// The cron expression only picks the single start time; the trigger itself does not follow
		// the cron schedule.
		CronExpression cronExpression = new CronExpression(cronExpressionString);
		SimpleTriggerFactoryBean simpleTriggerFactoryBean = new SimpleTriggerFactoryBean();
		// Set before computing the next time, otherwise the server's default zone would be used.
		cronExpression.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC));
		// The first cron match strictly after now; for an expression with no future match this is
		// null.
		Date startTimeFromCron = cronExpression.getNextValidTimeAfter(new Date());
		simpleTriggerFactoryBean.setStartTime(startTimeFromCron);
		simpleTriggerFactoryBean.setName(triggerName);
		simpleTriggerFactoryBean.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
		// Repeat count 0 means the trigger fires exactly once.
		simpleTriggerFactoryBean.setRepeatCount(0);
		simpleTriggerFactoryBean.afterPropertiesSet();
		logger.info(() -> "Create simple trigger:" + simpleTriggerFactoryBean + ". Will be executed at " + startTimeFromCron);
		return simpleTriggerFactoryBean.getObject();
	}
}
