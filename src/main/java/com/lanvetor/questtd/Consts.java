package com.lanvetor.questtd;

/**
 * Run options that MainActivity sets at start: "DEBUG_TRUE"/"DEBUG_FALSE" and
 * "ENCRYPTION_TRUE"/"ENCRYPTION_FALSE". Nothing reads the encryption choice.
 */
public class Consts
{
	private static boolean debug = false;

	public static void SetOption( String _debug, String _encryption )
	{
		// Any value other than exactly "DEBUG_TRUE", null included, turns debug off.
		debug = "DEBUG_TRUE".equals( _debug );
	}

	public static boolean DEBUG()
	{
		return debug;
	}
}
