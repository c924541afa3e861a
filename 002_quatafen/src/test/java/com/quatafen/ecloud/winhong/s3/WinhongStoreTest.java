/*
 * Reruns every S3StoreTest case with the store type set to winhong, against the same local S3Proxy
 * that the parent starts.
 */
package com.quatafen.ecloud.winhong.s3;

import com.quatafen.ecloud.aws.s3.S3StoreTest;

/**
 * The store jobs through the "winhong" provider (WinhongProvider extends S3Provider; S3Connect
 * builds its client with the custom endpoint and region) against the same S3Proxy as
 * S3StoreTest, started in this JVM on 127.0.0.1.
 */
public class WinhongStoreTest extends S3StoreTest {
	@Override
	protected String storeType() {
		return "winhong";
	}

	@Override
	protected String dataKey() {
		return null; // the encrypted round trip runs in S3StoreTest
	}
}
