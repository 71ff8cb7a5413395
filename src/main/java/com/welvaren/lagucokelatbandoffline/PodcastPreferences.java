/*
 * Reads the stored player type by name, STREAM when none is stored; an unknown stored name makes
 * valueOf throw.
 */
package com.welvaren.lagucokelatbandoffline;

import android.content.Context;

/**
 * The stored player settings.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences("com.welvaren.lagucokelatbandoffline.PodcastPreferences", Context.MODE_PRIVATE)
			.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
