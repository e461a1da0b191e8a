/*
 * Read-only holder for a user's id and name; with no setters, its fields are only set
 * reflectively, such as by JSON deserialization.
 */
package com.jalririx.playback.json;

public class UserIdentity {
    private String id;
    private String name;

    public UserIdentity() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
