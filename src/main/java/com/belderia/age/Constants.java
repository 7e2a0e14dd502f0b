/*
 * Holds the base URL that LanguageOBject.getRelUrl puts before relative paths.
 */
package com.belderia.age;

public class Constants {
	public static String base_url = "http://apps.example/age/";
}
