// Replacement for the health card library's chained card operation (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.operation;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A lazy chain of steps: nothing runs until subscribe, and each subscribe runs the whole chain
 * again on the calling thread. The first step that throws ends the run with onError.
 */
public final class ResultOperation<T> {

    /**
     * One step of the chain, producing its value.
     */
    public interface Step<T> {
        T run() throws Exception;
    }

    private final Step<T> step;

    public ResultOperation(final Step<T> step) {
        this.step = step;
    }

    public static <T> ResultOperation<T> unitRo(final T value) {
        return new ResultOperation<>(() -> value);
    }

    /**
     * Fails the chain when the check returns false.
     */
    public ResultOperation<T> validate(final Predicate<? super T> check) {
        return new ResultOperation<>(() -> {
            final T value = step.run();
            if (!check.test(value)) {
                throw new IllegalStateException("validation failed for " + value);
            }
            return value;
        });
    }

    public <R> ResultOperation<R> map(final Function<? super T, ? extends R> mapper) {
        return new ResultOperation<>(() -> mapper.apply(step.run()));
    }

    public <R> ResultOperation<R> flatMap(final Function<? super T, ResultOperation<R>> mapper) {
        return new ResultOperation<>(() -> mapper.apply(step.run()).step.run());
    }

    public void subscribe(final Subscriber<? super T> subscriber) {
        final T value;
        try {
            value = step.run();
        } catch (final Exception e) {
            subscriber.onError(e);
            return;
        }
        subscriber.onSuccess(value);
    }
}
