package com.jalririx.playback.server;

/**
 * Class used by POST Retrofit method to pass parameters for creating a new project in the server
 *
 */
public class ProjectCreationRequestBody {
	/**
	 * Gson serializes this field as the JSON body, so its name is the key the server sees.
	 */
	private String name;

	public ProjectCreationRequestBody(String name) {
		super();
		this.name = name;
	}
}
