/*
 * Specialises ProviderTransactionModel for LocaleInfo by passing LocaleInfo.CREATOR, so the base
 * class can rebuild LocaleInfo objects from incoming data and hand them to the callback.
 */
package com.solvodor.iwds.datatransactor.elf;

import android.content.Context;

import com.solvodor.iwds.datatransactor.ProviderTransactionModel;

public class LocaleInfoTransactionModel extends ProviderTransactionModel<LocaleInfo> {
	
	public static interface LocaleInfoTransactionModelCallback extends 
	ProviderTransactionModel.ProviderTransactionModelCallback<LocaleInfo>{
	}

	public LocaleInfoTransactionModel(Context context, LocaleInfoTransactionModelCallback callback, String uuid) {
		super(context, LocaleInfo.CREATOR, callback,uuid);
	}

}
