/*
 * Reuses the inherited S3 provider and only writes its own type string into the option that the
 * parent builds.
 */
package com.quatafen.ecloud.winhong.s3;

import com.quatafen.ecloud.aws.s3.S3Provider;
import com.quatafen.ecloud.env.StoreOption;

public class WinhongProvider extends S3Provider {
	@Override
	public String getType() {
		return "winhong";
	}
	
	@Override
	public StoreOption createOption() {
		super.createOption();
		sopt.set("type", getType());
		return sopt;
	}

}
