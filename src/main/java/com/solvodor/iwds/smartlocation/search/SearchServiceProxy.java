/*
 * One shared instance from instanceOf, whose context stays null until initialize is called.
 */
package com.solvodor.iwds.smartlocation.search;

import com.solvodor.iwds.ServiceProxy;

public class SearchServiceProxy extends ServiceProxy {

	public static SearchServiceProxy getInstance() {
		return instanceOf(SearchServiceProxy.class, null);
	}
}
