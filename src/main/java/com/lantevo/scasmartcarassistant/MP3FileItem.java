/*
 * Holds one browser list row: a name, a path, an icon key and a position. Rows sort by name.
 */
package com.lantevo.scasmartcarassistant;

public class MP3FileItem  implements Comparable<MP3FileItem>{
	private String name;
	private String path;
	private String image;
	private int position;

	public MP3FileItem(String n,String p, String img,int pos) {
		name = n;
		path = p;
		image = img;
		position = pos;
	}
	public String getName()
	{
		return name;
	}
	public String getAbsolutePath(){
		return path;
	}
	public String getImage() {
		return image;
	}
	public int getPosition() {
		return position;
	}

	/**
	 * Compares lowercased names, so "apple" sorts before "Banana". It throws when this item's name
	 * is null.
	 */
	@Override
	public int compareTo(MP3FileItem o) {
		if(this.name != null)
			return this.name.toLowerCase().compareTo(o.getName().toLowerCase()); 
		else
			throw new IllegalArgumentException();
	}
}
