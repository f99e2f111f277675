/*
 * Carries the outcome of registering or unregistering a device token: whether it succeeded, and
 * the server's message about it.
 */
package com.brinoto.ikoid;

public class GCMResult {
    private boolean success;
    private String message;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
