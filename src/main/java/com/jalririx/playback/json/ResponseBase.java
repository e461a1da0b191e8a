/*
 * Serializable code-and-message pair; only message has a getter, and the no-arg constructor leaves
 * both at defaults.
 */
package com.jalririx.playback.json;

import java.io.Serializable;

public class ResponseBase implements Serializable {
	private int code;
	private String message;

	public ResponseBase() {
	}

	public ResponseBase(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
