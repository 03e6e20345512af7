package org.cyberix.softwlc.ted.web.utils.validators;

import org.cyberix.softwlc.ted.client.entity.request.CheckInRequest;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Валидатор для запроса Check-In.
 *
 */
public class CheckInRequestValidator implements Validator {

    /**
     * Метод проверяет, является ли объект экземпляром
     * CheckInRequest или его потомком.
     *
     * @param clazz валидируемый класс
     * @return true если является экземпляром CheckInRequest или его потомком
     */
    @Override
    public boolean supports(final Class<?> clazz) {
        // isAssignableFrom also accepts subclasses of CheckInRequest, so the same rules apply to
        // derived request types.
        return CheckInRequest.class.isAssignableFrom(clazz);
    }

    /**
     * Метод валидирует CheckInRequest и регистрирует ошибки в errors.
     *
     * @param target  целевой объект для валидации
     * @param errors  объект для регистрации ошибок
     */
    @Override
    public void validate(final Object target, final Errors errors) {

        // A target that is not a CheckInRequest throws ClassCastException here, so callers must
        // check supports first. The field names below are resolved on this bound object and must
        // match its property names.
        CheckInRequest request = (CheckInRequest) target;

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

        // полное имя
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "guestName",
                "guestName.empty");
        // Only null is rejected here, so an empty or blank first name passes, unlike guestName.
        // All checks run and add errors; none stops the rest.
        if (request.getGuestFirstName() == null) {
            errors.rejectValue("guestFirstName",
                    "guestFirstName.null");
        }
    }
}
