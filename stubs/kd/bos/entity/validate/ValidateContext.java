/*
 * Stand-in for the host platform's validation context of one operation run.
 */
package kd.bos.entity.validate;

public class ValidateContext {

    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
