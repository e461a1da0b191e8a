/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package com.jalririx.playback.server;

public interface ServerViewConstants {
}
