/*
 * Holds what a registration call yields: whether it succeeded and the new user id, or else error
 * texts for the e-mail field, the password field and the request as a whole.
 */
package com.brinoto.ikoid;

public class RegisterResult {
    private boolean success;
    private int uid;
    /**
     * Each field error is text ready for display, and both field errors can be set by the same
     * failed call.
     */
    private String mailError;
    private String passError;
    private String error;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getMailError() {
        return mailError;
    }

    public void setMailError(String mailError) {
        this.mailError = mailError;
    }

    public String getPassError() {
        return passError;
    }

    public void setPassError(String passError) {
        this.passError = passError;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
