/*
 * Holds the custom push-message permission name as a string constant.
 */
package com.alvolor.pocketfamily;

public final class Manifest
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.alvolor.pocketfamily.permission.C2D_MESSAGE";
	}
}
