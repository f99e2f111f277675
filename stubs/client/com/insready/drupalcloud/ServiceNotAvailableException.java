/*
 * Stand-in for the drupalcloud client library's exception, which no registry serves: thrown
 * when the store's server can't be reached.
 */
package com.insready.drupalcloud;

public class ServiceNotAvailableException extends Exception {
    public ServiceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
