package org.cyberix.softwlc.notification.database.template;

import java.util.List;

import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.template.Template;

/**
 * Интерфейс для доступа к хранилищу шаблонов сообщений
 */
public interface TemplateRepository {

    /**
     * Выборка шаблонов по категории из кеша
     *
     * @param category категория шаблона
     * @return список шаблонов
     */
    List<Template> findByCategory(String category);

    /**
     * Принудительная перезагрузка шаблонов в кеш
     *
     * @throws NgwException
     */
    void reload() throws NgwException;

    /**
     * Получение списка всех шаблонов из кеша
     *
     * @return список шаблонов
     */
    List<Template> getAllTemplates();

    /**
     * Получение шаблона по его id
     *
     * @param id шаблона
     * @return шаблон или null
     */
    Template getById(int id);
}
