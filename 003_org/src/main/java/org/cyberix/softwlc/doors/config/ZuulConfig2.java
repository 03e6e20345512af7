/*
 * When Spring hands over the application context, looks up Zuul's handler mapping and clears its
 * error controller, but only when a bean named zuulHandlerMapping exists.
 */
package org.cyberix.softwlc.doors.config;

import org.springframework.beans.BeansException;
import org.springframework.cloud.netflix.zuul.web.ZuulHandlerMapping;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ZuulConfig2 implements ApplicationContextAware {
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The name check keeps startup working when Zuul's mapping bean is absent, since getBean
        // would throw in that case.
        if (applicationContext.containsBean("zuulHandlerMapping")){
            ZuulHandlerMapping zuulHandlerMapping= applicationContext.getBean(ZuulHandlerMapping.class);
            zuulHandlerMapping.setErrorController(null);
        }
    }
}
