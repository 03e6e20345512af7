package org.cyberix.softwlc.ted.web.utils.validators;

import org.cyberix.softwlc.ted.client.entity.request.CheckOutRequest;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Валидатор для запроса Check-Out.
 *
 */
public class CheckOutRequestValidator implements Validator {

    /**
     * Метод проверяет, является ли объект экземпляром с CheckOutRequest.
     *
     * @param clazz валидируемый класс
     * @return  true если является экземпляром CheckOutRequest или его
     * потомком
     */
    @Override
    public boolean supports(final Class<?> clazz) {
        // Subclasses are accepted too. validate never casts the target and reads fields only
        // through errors by name, so each name must match a CheckOutRequest property. All three
        // checks always run, so one call can report several errors.
        return CheckOutRequest.class.isAssignableFrom(clazz);
    }

    /**
     * Метод валидирует CheckOutRequest и регистрирует ошибки в errors.
     *
     * @param target  целевой объект для валидации
     * @param errors  объект для регистрации ошибок
     */
    @Override
    public void validate(final Object target, final Errors errors) {

        // required fields

        // отель
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "hotelId",
                "hotelId.empty");

        // номер комнаты
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roomNumber",
                "roomNumber.empty");

        // номер регистрации в PMS системе отеля
        ValidationUtils.rejectIfEmptyOrWhitespace(errors,
                "pmsRegistrationNumber", "pmsRegistrationNumber.empty");
    }
}
