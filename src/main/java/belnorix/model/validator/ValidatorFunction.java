package belnorix.model.validator;

/**
 * One check on an object; returns a result, or null when there is nothing to report.
 */
public interface ValidatorFunction<T> {
	ValidatorResult validate(T obj);
}
