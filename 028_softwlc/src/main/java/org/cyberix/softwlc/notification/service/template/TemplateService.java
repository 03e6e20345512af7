/*
 * Contract for looking up message templates by category, by id or as a full list; reload is
 * optional and does nothing unless an implementation overrides it.
 */
package org.cyberix.softwlc.notification.service.template;

import java.util.List;

import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.template.Template;

public interface TemplateService {

    /**
     * Перезагрузить список всех шаблонов. По умолчанию ничего не делает.
     */
    default void reload() throws NgwException {
    }

    List<Template> findByCategory(String category);

    List<Template> getAllTemplates();

    Template getById(int templateId);

}
