/*
 * Holds what a login call yields: whether it succeeded, and then the user id, user name and
 * session cookie, or otherwise the error text to show.
 */
package com.brinoto.ikoid;

public class LoginResult {
    private boolean success;
    private int uid;
    private String user;
    private String session;
    /**
     * LoginActivity shows this text as it is when success is false.
     */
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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
