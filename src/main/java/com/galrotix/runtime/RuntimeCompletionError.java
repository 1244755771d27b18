/*
 * Carries an error's type code, message and status code for JSON output through
 * RuntimeCompletionErrorSerializer.
 */
package com.galrotix.runtime;

public class RuntimeCompletionError {

    /**
     * Integer codes for the type field. The constructor does not check type against them.
     */
    public class ErrorCodeEnum {
        public static final int None = 0;
        public static final int ProviderNotInitialized = 1;
        public static final int ProviderNotAvailable = 2;
        public static final int Error = 3;
        public static final int NativeError = 4;
    };

    public RuntimeCompletionError(int type, String message, int statusCode) {
        this.type = type;
        this.message = message;
        this.statusCode = statusCode;
    }

    public int type;
    public String message;
    public int statusCode;
}
