/*
 * Bean Validation check for the SmsCode annotation: null or blank strings pass, and any other
 * value must fully match a pattern.
 */
package shz.spring.valid;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import shz.Validator;

public class SmsCodeValidator implements ConstraintValidator<SmsCode, String> {

    String regexp;

    @Override
    public void initialize(SmsCode annotation) {
        // With regexp left at ".*", the built-in pattern needs 4 to 6 letters or digits, so "a1B2"
        // passes and "1234567" fails.
        if (".*".equals(annotation.regexp()))
            regexp = "^[0-9a-zA-Z]{4,6}$";
        else
            regexp = annotation.regexp();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return Validator.isBlank(value) || value.matches(regexp);
    }

}
