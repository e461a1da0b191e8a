package com.jalririx.playback.server;

/**
 * Response class for getting response information when a new metadata or project is created in the server
 *
 */
public class NameObjectCreationResponse extends StandardResponse {
	/**
	 * Filled by Gson from the response JSON. Both fields stay null if the server omits them.
	 */
	private String name;
	private String id;

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
}
