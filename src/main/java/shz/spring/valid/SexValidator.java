/*
 * Bean Validation check for the Sex annotation: null or blank strings pass, and any other value
 * must fully match a pattern.
 */
package shz.spring.valid;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import shz.Validator;

public class SexValidator implements ConstraintValidator<Sex, String> {

    String regexp;

    @Override
    public void initialize(Sex annotation) {
        // An annotation regexp left at ".*" selects a built-in pattern instead.
        if (".*".equals(annotation.regexp()))
            regexp = "^M|F|P$";
        else
            regexp = annotation.regexp();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return Validator.isBlank(value) || value.matches(regexp);
    }

}
