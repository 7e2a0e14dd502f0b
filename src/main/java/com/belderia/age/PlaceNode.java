package com.belderia.age;

/**
 * One poi row of the city database. The list screens build it with its distance in meters from the
 * current location; the description and map screens with its text and coordinates.
 */
public class PlaceNode {
	private int number;
	private String title;
	private String desc;
	private float lat, lon, alt;
	private float distance;

	public PlaceNode(int number, String title, float distance) {
		this.number = number;
		this.title = title;
		this.distance = distance;
	}

	/**
	 * The third argument is the place's picture; every caller passes null, since the pictures are
	 * read from the resources table instead.
	 */
	public PlaceNode(int number, String title, Object picture, String desc,
			float lat, float lon, float alt) {
		this.number = number;
		this.title = title;
		this.desc = desc;
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
	}

	public int getNumber() {
		return number;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public float getLat() {
		return lat;
	}

	public float getLon() {
		return lon;
	}

	public float getAlt() {
		return alt;
	}

	public float getDistance() {
		return distance;
	}
}
