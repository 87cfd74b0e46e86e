/*
 * One callback that is handed a MetadataWrapper and an isComplete flag.
 */
package com.belsavo.tangingood;

interface MetadataListener
{
	void onMetadataResult(MetadataWrapper metadata, boolean isComplete);
}
