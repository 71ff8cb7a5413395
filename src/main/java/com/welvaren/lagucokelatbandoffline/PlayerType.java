package com.welvaren.lagucokelatbandoffline;

/**
 * How the player gets its tracks.
 */
public enum PlayerType
{
	STREAM
}
