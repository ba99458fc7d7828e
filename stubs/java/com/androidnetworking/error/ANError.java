// Stand-in for the Fast Android Networking library (not served): a request that failed.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
