/*
 * Receives the status that StreamInfoTask read, with isComplete always true.
 */
package com.belsavo.tangingood;

interface StreamInfoListener
{
	void onStreamInfoResult(StreamInfo info, boolean isComplete);
}
