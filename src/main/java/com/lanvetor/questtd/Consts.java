package com.lanvetor.questtd;

/**
 * Run options that MainActivity sets at start: "DEBUG_TRUE"/"DEBUG_FALSE" and
 * "ENCRYPTION_TRUE"/"ENCRYPTION_FALSE".
 */
public class Consts
{
	private static boolean debug = false;
	private static boolean encryption = false;

	public static void SetOption( String _debug, String _encryption )
	{
		debug = "DEBUG_TRUE".equals( _debug );
		encryption = "ENCRYPTION_TRUE".equals( _encryption );
	}

	public static boolean DEBUG()
	{
		return debug;
	}
}
