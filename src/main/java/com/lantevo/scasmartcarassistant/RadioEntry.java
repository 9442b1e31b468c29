package com.lantevo.scasmartcarassistant;

/**
 * Stores a name and URL pair; both fields are final and set only by the constructor.
 */
public class RadioEntry {
	public RadioEntry(String aName, String aUrl) {
		name = aName;
		url = aUrl;
	}
	
	private final String name;
	private final String url;
	public String getName() {
		return name;
	}
	public String getUrl() {
		return url;
	}
}
