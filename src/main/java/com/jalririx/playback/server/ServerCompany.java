package com.jalririx.playback.server;

import java.io.Serializable;

/**
 * A company as the metadata server lists it; filled by Gson.
 */
public class ServerCompany implements Serializable {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
