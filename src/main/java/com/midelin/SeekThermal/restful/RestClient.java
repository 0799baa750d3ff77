/*
 * Declares an empty public class with no fields or methods.
 */
package com.midelin.SeekThermal.restful;

public class RestClient {
	
}
