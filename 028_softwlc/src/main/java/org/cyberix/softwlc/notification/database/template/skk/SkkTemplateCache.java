/*
 * Keeps the message templates from a JSON file in memory and answers TemplateRepository lookups
 * from that list. The file path comes from SkkTemplateConfig, and this bean exists only when that
 * configuration bean does. The list is loaded once at construction and replaced as a whole by
 * reload, while lookups scan it in memory.
 */
package org.cyberix.softwlc.notification.database.template.skk;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.softwlc.notification.database.template.TemplateRepository;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.template.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

/**
 * Класс для работы с хранилищем шаблонов.
 *
 * <p>Читает шаблоны сообщений из указанного в настройках файла в формате JSON
 * в кэш для быстрого доступа.</p>
 */
@Component
@ConditionalOnBean(SkkTemplateConfig.class)
public final class SkkTemplateCache implements TemplateRepository {
    private static final Logger log = LoggerFactory.getLogger(SkkTemplateCache.class);
    private final String templatePath;
    private final ObjectMapper mapper = new ObjectMapper();
    private List<Template> templates = new ArrayList<>();

    /**
     * @param config конфигурация шаблонов
     */
    public SkkTemplateCache(@Autowired SkkTemplateConfig config) {
        this.templatePath = config.getTemplatePath();
        // A missing or unreadable file is only logged, so the bean still starts, with an empty
        // template list.
        try {
            loadTemplates();
        } catch (NgwException e) {
            log.error(e.getMessage());
        }
    }

    @Override
    public List<Template> findByCategory(String category) {
        return templates.stream()
                .filter(t -> t.getCategory().equals(category))
                .collect(Collectors.toList());
    }

    @Override
    public void reload() throws NgwException {
        loadTemplates();
    }

    @Override
    public List<Template> getAllTemplates() {
        // Callers get a read-only view of the current list; a later reload assigns a new list and
        // leaves this view on the old one.
        return Collections.unmodifiableList(templates);
    }

    @Override
    public Template getById(int id) {
        // With duplicate ids the first template in file order wins; null means no match.
        return templates.stream()
                .filter(t -> t.getTemplateId() == id)
                .findFirst()
                .orElse(null);
    }

    private void loadTemplates() throws NgwException {
        try {
            // The field is assigned only after parsing succeeds, so a failed reload keeps the
            // previously loaded templates.
            templates = mapper.readValue(
                    new File(templatePath), new TypeReference<List<Template>>() {
                    });
        } catch (IOException e) {
            throw new NgwException("Can't parse templates from json", e);
        }
    }

}
