package com.brivolix.app_genie.util;

import java.nio.charset.StandardCharsets;

/** The first step of the request encoding: a string's UTF-8 bytes. */
public class ____E
{
	public static byte[] EEE(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
