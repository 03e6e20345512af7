package org.cyberix.softwlc.ted.web.utils.validators;

import org.cyberix.softwlc.ted.client.entity.request.GuestChangeRequest;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Валидатор для запроса Guest-Change.
 *
 */
public class GuestChangeRequestValidator implements Validator {

    /**
     * Метод проверяет, является ли объект экземпляром GuestChangeRequest
     * или его потомком.
     *
     * @param clazz валидируемый класс
     * @return true если является экземпляром GuestChangeRequest или
     * его потомком
     */
    @Override
    public boolean supports(final Class<?> clazz) {
        // isAssignableFrom also accepts subclasses of GuestChangeRequest, so derived request types
        // are validated by the same rules.
        return GuestChangeRequest.class.isAssignableFrom(clazz);
    }

    /**
     * Метод валидирует GuestChangeRequest и регистрирует ошибки в errors.
     *
     * @param target  целевой объект для валидации
     * @param errors  объект для регистрации ошибок
     */
    @Override
    public void validate(final Object target, final Errors errors) {

        // A target that is not a GuestChangeRequest throws ClassCastException here, so supports
        // must be checked first. The field names below must match properties of this object.
        GuestChangeRequest request = (GuestChangeRequest) target;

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
        // Only null is rejected here: an empty or whitespace-only first name passes, unlike
        // guestName. Every check runs, so errors accumulate.
        if (request.getGuestFirstName() == null) {
            errors.rejectValue("guestFirstName",
                    "guestFirstName.null");
        }
    }
}
