/*
 * Serves template lookups and reloads by passing every call straight to a TemplateRepository, with
 * no caching, filtering or error handling of its own. Spring creates this bean only when the
 * sms.outgoing.config property equals skk.conf.
 */
package org.cyberix.softwlc.notification.service.template.impl;

import java.util.List;

import org.cyberix.softwlc.notification.database.template.TemplateRepository;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.template.Template;
import org.cyberix.softwlc.notification.service.template.TemplateService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Сервис для работы с шаблонами.
 */
@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = "skk.conf")
public class SkkTemplateService implements TemplateService {

    private final TemplateRepository repository;


    public SkkTemplateService(@Autowired TemplateRepository repository) {
        this.repository = repository;
    }

    /**
     * Overrides the interface's no-op default so that a reload request refreshes the repository;
     * any NgwException from the repository passes through to the caller.
     */
    @Override
    public void reload() throws NgwException {
        repository.reload();
    }

    @Override
    public List<Template> findByCategory(String categoryName) {
        return repository.findByCategory(categoryName);
    }

    @Override
    public List<Template> getAllTemplates() {
        return repository.getAllTemplates();
    }

    @Override
    public Template getById(int templateId) {
        return repository.getById(templateId);
    }
}
