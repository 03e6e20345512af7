/*
 * Holds either a success value or an error. unwrap, getErr, filterValue and mapValue branch on
 * isOk to pick one path. The private constructor leaves Ok and Err, the two nested subclasses, as
 * the only variants, so the casts to them cannot fail.
 */
package org.cyberix.radius.nbi.tools.sso;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Either a value ({@link Ok}) or an error ({@link Err}).
 */
public abstract class Result<T, E> {

    private Result() {
    }

    public abstract boolean isOk();

    public boolean isErr() {
        return !isOk();
    }

    /**
     * For an Err this throws IllegalStateException with the error in its message, so check isOk
     * first. The cast below is reached only for an Ok.
     */
    public T unwrap() {
        if (isErr()) {
            throw new IllegalStateException("unwrap of Err: " + getErr());
        }
        return ((Ok<T, E>) this).value;
    }

    public E getErr() {
        // Gives null for an Ok, and also for an Err that was built with a null error.
        return isErr() ? ((Err<T, E>) this).error : null;
    }

    /** Keeps an Ok whose value passes the test; else an Err from the supplier. */
    public Result<T, E> filterValue(Predicate<T> test, Supplier<E> error) {
        if (isOk() && !test.test(unwrap())) {
            return new Err<>(error.get());
        }
        return this;
    }

    public <U> Result<U, E> mapValue(Function<T, U> mapper) {
        // An Err is rebuilt with the same error under the new value type. The mapper runs only for
        // an Ok.
        return isOk() ? new Ok<>(mapper.apply(unwrap())) : new Err<>(getErr());
    }

    public static final class Ok<T, E> extends Result<T, E> {
        private final T value;

        public Ok(T value) {
            this.value = value;
        }

        @Override
        public boolean isOk() {
            return true;
        }
    }

    public static final class Err<T, E> extends Result<T, E> {
        private final E error;

        public Err(E error) {
            this.error = error;
        }

        @Override
        public boolean isOk() {
            return false;
        }
    }
}
