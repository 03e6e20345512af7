package org.cyberix.softwlc.executor.dto;

/**
 * Outcome of an operation: either a value (Ok) or an error message (Err).
 */
public abstract class Result<T> {

    public abstract boolean isOk();

    public boolean isErr() {
        return !isOk();
    }

    /**
     * The value of an Ok; an Err throws IllegalStateException with its message.
     */
    public abstract T unwrap();

    /**
     * The message of an Err; null for an Ok.
     */
    public abstract String getErr();

    public static class Ok<T> extends Result<T> {
        private final T value;

        public Ok(T value) {
            this.value = value;
        }

        @Override
        public boolean isOk() {
            return true;
        }

        @Override
        public T unwrap() {
            return value;
        }

        @Override
        public String getErr() {
            return null;
        }
    }

    public static class Err<T> extends Result<T> {
        private final String error;

        public Err(String error) {
            this.error = error;
        }

        @Override
        public boolean isOk() {
            return false;
        }

        @Override
        public T unwrap() {
            throw new IllegalStateException(error);
        }

        @Override
        public String getErr() {
            return error;
        }
    }
}
