/*
 * Third-party sign-in providers accepted by loginWithThirdAccountType.
 */
package com.gizwits.gizdataaccess.entity;

public enum GizDataAccessThirdAccountType {
	/** 新浪微博原认证 */
	kGizDataAccessThirdAccountTypeSINA,
	/** 百度账号认证 */
	kGizDataAccessThirdAccountTypeBAIDU,
	/** 腾讯QQ认证 */
	kGizDataAccessThirdAccountTypeQQ
}
