package org.cyberix.softwlc.ted.web.utils.validators;

import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Валидатор для запроса Search.
 *
 */
public class SearchRequestValidator implements Validator {

    /**
     * Метод проверяет, является ли объект экземпляром SearchRequest.
     *
     * @param clazz валидируемый класс
     * @return  true если является экземпляром SearchRequest или его
     * потомком
     */
    @Override
    public boolean supports(final Class<?> clazz) {
        // Subclasses are accepted too. validate never casts the target; fields are read by name
        // through errors and must match SearchRequest properties. No hotelId check exists here.
        // Whitespace-only values count as empty, and all three checks always run.
        return SearchRequest.class.isAssignableFrom(clazz);
    }

    /**
     * Метод валидирует SearchRequest и регистрирует ошибки в errors.
     *
     * @param target  целевой объект для валидации
     * @param errors  объект для регистрации ошибок
     */
    @Override
    public void validate(final Object target, final Errors errors) {

        // required fields

        // номер комнаты
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roomNumber",
                "roomNumber.empty");

        // полное имя
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "guestName",
                "guestName.empty");

        // домен
        ValidationUtils.rejectIfEmptyOrWhitespace(errors,
                "domain", "domain.empty");
    }
}
