/*
 * A per-class singleton from instanceOf, created without a context; initialize can supply one
 * later.
 */
package com.solvodor.iwds.cloud;

import com.solvodor.iwds.ServiceProxy;

public class CloudServiceProxy extends ServiceProxy {

	public static CloudServiceProxy getInstance() {
		return instanceOf(CloudServiceProxy.class, null);
	}
}
