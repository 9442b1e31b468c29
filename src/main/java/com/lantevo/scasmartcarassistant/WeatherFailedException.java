/*
 * Checked exception carrying the HTTP status code of a failed weather request.
 */
package com.lantevo.scasmartcarassistant;

public class WeatherFailedException extends Exception{
	private int requestCode;
	
	public WeatherFailedException(int code) {
		requestCode=code;
	}
	
	public int getRequestCode(){
		return requestCode;
	}
}
