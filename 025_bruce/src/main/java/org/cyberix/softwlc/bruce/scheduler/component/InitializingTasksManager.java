package org.cyberix.softwlc.bruce.scheduler.component;

import java.util.List;

import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.ScheduleTemplate;
import org.cyberix.softwlc.bruce.scheduler.mysql.service.ScheduleTemplateService;
import org.cyberix.softwlc.bruce.scheduler.services.ScheduleService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Recreates the schedules of all stored templates once the application context is refreshed.
 */
@Component
public class InitializingTasksManager implements ApplicationListener<ContextRefreshedEvent> {

	/**
	 * Defaults to an empty string when the property is unset, so the jdbc check below is false and
	 * templates are always rescheduled.
	 */
	@Value("${spring.quartz.job-store-type:}")
	private String jobStoreType;

	private final ScheduleService scheduleService;

	private final ScheduleTemplateService scheduleTemplateService;

	@Autowired
	public InitializingTasksManager(ScheduleService scheduleService, ScheduleTemplateService scheduleTemplateService) {
		this.scheduleService = scheduleService;
		this.scheduleTemplateService = scheduleTemplateService;
	}

	/**
	 * Reschedule all the jobs on application startup
	 *
	 * @param event event passed to {@link ApplicationListener}
	 */
	@Override
	public void onApplicationEvent(final ContextRefreshedEvent event) {

		// get the list of stored schedule templates
		List<ScheduleTemplate> schedulerList = scheduleTemplateService.getAll();
		// With a jdbc job store and no stored templates there is nothing to recreate, so startup
		// leaves the scheduler untouched; otherwise every template is scheduled again.
		if ("jdbc".equals(jobStoreType) && schedulerList.isEmpty()) {
			return;
		}

		for (ScheduleTemplate schedule : schedulerList) {
			// Runs on every context refresh, so a second refresh schedules each template again.
			scheduleService.createSchedule(schedule, false);
		}

	}

}
