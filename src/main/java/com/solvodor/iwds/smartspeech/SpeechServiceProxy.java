/*
 * A shared instance built on the first getInstance, with its context left for initialize to set.
 */
package com.solvodor.iwds.smartspeech;

import com.solvodor.iwds.ServiceProxy;

public class SpeechServiceProxy extends ServiceProxy {

	public static SpeechServiceProxy getInstance() {
		return instanceOf(SpeechServiceProxy.class, null);
	}
}
