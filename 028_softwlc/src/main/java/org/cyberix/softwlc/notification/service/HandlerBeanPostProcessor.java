/*
 * Registers each Spring bean that is a RequestHandler annotated with AsyncHandler in the
 * HandlerRegistry, under the annotation's request name. This happens in two phases: before
 * initialization the name is read from the bean's class and stored under the bean name, and after
 * initialization that name is looked up and the bean is registered. Beans without the annotation
 * or with an empty name are returned untouched.
 */
package org.cyberix.softwlc.notification.service;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.bean.HandlerRegistry;
import org.cyberix.softwlc.notification.service.handler.RequestHandler;
import org.jetbrains.annotations.NotNull;
import org.jooq.tools.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

@Component
public class HandlerBeanPostProcessor implements BeanPostProcessor {
  private final Map<String, String> handlers;
  private final HandlerRegistry registry;

  public HandlerBeanPostProcessor(final HandlerRegistry registry) {
    this.registry = registry;
    this.handlers = new HashMap<>();
  }

  @Override
  public Object postProcessBeforeInitialization(@NotNull Object bean, @NotNull String beanName)
      throws BeansException {
    if (bean instanceof RequestHandler) {
      AsyncHandler annotation = bean.getClass().getAnnotation(AsyncHandler.class);
      if (annotation != null) {
        String name = annotation.request();
        if (!StringUtils.isEmpty(name)) {
          // Keyed by bean name because the after-initialization phase may receive a different
          // object for the same bean.
          this.handlers.put(beanName, name);
        }
      }
    }

    return bean;
  }

  @Override
  public Object postProcessAfterInitialization(@NotNull Object bean, @NotNull String beanName)
      throws BeansException {
    if (bean instanceof RequestHandler) {
      String name = this.handlers.get(beanName);
      if (!StringUtils.isBlank(name)) {
        registry.registerHandler(name, (RequestHandler) bean);
      }
    }
    return bean;
  }
}
