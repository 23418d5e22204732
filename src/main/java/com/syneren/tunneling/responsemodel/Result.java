/*
 * Closed result type: the private constructor lets only the nested Success and Error extend it.
 * Error extends the raw type, so it can be returned as any Result<T>.
 */
package com.syneren.tunneling.responsemodel;

/**
 * Outcome of a data source call: Success carries the data, Error carries an error code.
 */
public class Result<T> {

    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        private final T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    public static final class Error extends Result {
        private final int code;

        public Error(int code) {
            this.code = code;
        }
    }
}
