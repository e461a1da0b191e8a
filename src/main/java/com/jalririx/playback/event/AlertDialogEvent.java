package com.jalririx.playback.event;

/**
 * An alert to show to the user, posted from any thread.
 */
public class AlertDialogEvent {

    private String title;
    private String message;

    public AlertDialogEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
