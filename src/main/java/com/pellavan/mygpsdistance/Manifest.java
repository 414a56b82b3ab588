/*
 * Holds the app's custom maps permission name as a string constant.
 */
package com.pellavan.mygpsdistance;

public final class Manifest { 
 	public static final class permission { 
		public static final String MAPS_RECEIVE= "com.pellavan.mygpsdistance.permission.MAPS_RECEIVE"; 
	}

}
