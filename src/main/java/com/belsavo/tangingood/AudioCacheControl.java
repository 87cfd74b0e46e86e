package com.belsavo.tangingood;

/**
 * What controls the audio cache: the cache service.
 */
interface AudioCacheControl
{
}
