/*
 * One shared instance whose context stays null until initialize is called on it.
 */
package com.solvodor.iwds.contactssync;

import com.solvodor.iwds.ServiceProxy;

public class PhoneBookServiceProxy extends ServiceProxy {

	public static PhoneBookServiceProxy getInstance() {
		return instanceOf(PhoneBookServiceProxy.class, null);
	}
}
