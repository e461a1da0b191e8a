/*
 * Progress record for a replay, with no setters in the shown code: its fields carry the position
 * (event index out of a total), timing values, the file and request ids, and a state code.
 * toString turns the whole object into JSON through one shared Gson instance, and the is* helpers
 * each compare stateCode against one of the constants.
 */
package com.jalririx.playback.UPDevents;

import com.google.gson.Gson;

/**
 * Indicates progress on a replay.
 */
public class ReplayEvent
{
    /**
     * State codes tested by the is* helpers; an object whose stateCode is left at the int default
     * 0 counts as done.
     */
    public static final int STATE_CODE_DONE = 0;
    public static final int STATE_CODE_PLAYING = 1;
    public static final int STATE_CODE_ERROR_ABORTED = 2;
    public static final int STATE_CODE_STOPPED = 3;

    private static Gson gson = new Gson();

    private String message;
    private String requestId;
    private String file;
    private int eventIndex;
    private int totalNumberOfEvents;
    private int timeIncrement;
    private int elapsedTime;
    private int totalTime;
    private int stateCode;

    /**
     * Gson reads the private fields by reflection, skips the static gson field, and by default
     * leaves out message, requestId or file while they are null.
     */
    public String toString() {
        return gson.toJson(this);
    }

    public String getMessage()
    {
        return message;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public String getFile()
    {
        return file;
    }

    public int getEventIndex()
    {
        return eventIndex;
    }

    public int getTotalNumberOfEvents()
    {
        return totalNumberOfEvents;
    }

    public int getTimeIncrement()
    {
        return timeIncrement;
    }

    public int getElapsedTime()
    {
        return elapsedTime;
    }

    public int getTotalTime()
    {
        return totalTime;
    }

    public int getStateCode()
    {
        return stateCode;
    }

    public boolean isStoppedEvent()
    {
        return stateCode == STATE_CODE_STOPPED;
    }

    public boolean isDoneEvent()
    {
        return stateCode == STATE_CODE_DONE;
    }

    public boolean isProgressEvent()
    {
        return stateCode == STATE_CODE_PLAYING;
    }
}
