package com.brivolix.app_genie.util;

import java.nio.charset.StandardCharsets;

/** Undoes ____E: UTF-8 bytes back to a string. */
public class ____D
{
	public static String DDD(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
