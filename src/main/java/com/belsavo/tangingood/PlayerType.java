package com.belsavo.tangingood;

/**
 * How the player gets its tracks. This app streams them (or plays the downloaded copy).
 */
enum PlayerType
{
	STREAM
}
