// Stand-in for Play services (not served by any registry here): a result's status and its message.
package com.google.android.gms.common.api;

public class Status {
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    public String W() {
        return message;
    }
}
