package com.jalririx.playback.server;

/**
 * Gson target of the upload, update and delete calls; their bodies are not read.
 */
public class StandardResponse {
}
