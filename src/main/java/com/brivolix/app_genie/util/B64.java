package com.brivolix.app_genie.util;

import java.util.Base64;

/** Standard Base64, as the server's request encoding uses it. */
public class B64
{
	public static String encodeBytes(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String b64)
	{
		return Base64.getDecoder().decode(b64);
	}
}
