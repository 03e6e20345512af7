package org.cyberix.softwlc.ted.web.utils.validators;

import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Валидатор для запроса Guest-Charge.
 *
 */
public class GuestChargeRequestValidator
    implements Validator {

    /**
     * Метод проверяет, является ли объект экземпляром GuestChargeRequest
     * или его потомком.
     *
     * @param clazz валидируемый класс
     * @return true если является экземпляром GuestChargeRequest или его
     * потомком
     */
    @Override
    public boolean supports(final Class<?> clazz) {
        // Subclasses of GuestChargeRequest are accepted as well; validate reads fields only by
        // name through errors.
        return GuestChargeRequest.class.isAssignableFrom(clazz);
    }

    /**
     * Метод валидирует GuestChargeRequest и регистрирует ошибки в errors.
     *
     * @param target  целевой объект для валидации
     * @param errors  объект для регистрации ошибок
     */
    @Override
    public void validate(
        final Object target,
        final Errors errors) {

        // required fields

        ValidationUtils.rejectIfEmptyOrWhitespace(
            errors,
            "roomNumber",
            "roomNumber.empty");

        // Checks do not stop at the first failure; each missing field adds its own error code.
        ValidationUtils.rejectIfEmptyOrWhitespace(
            errors,
            "guestName",
            "guestName.empty");

        // hotelId is not among the required fields here, unlike the check-in, check-out and
        // guest-change validators.
        ValidationUtils.rejectIfEmptyOrWhitespace(
            errors,
            "domain",
            "domain.empty");

        // Whitespace-only text counts as empty, just like a missing value.
        ValidationUtils.rejectIfEmptyOrWhitespace(
            errors,
            "tariffCode",
            "tariffCode.empty");

        // Values are tested by their string form, so a non-string property is rejected only when
        // null.
        ValidationUtils.rejectIfEmptyOrWhitespace(
            errors,
            "tariffPrice",
            "tariffPrice.empty");
    }
}
