/*
 * Kinds of account used when registering, resetting a password or changing user info.
 */
package com.gizwits.gizdataaccess.entity;

public enum GizDataAccessAccountType {
	/** 普通账号类型 */
	kGizDataAccessAccountTypeNormal,
	/** 手机注册 */
	kGizDataAccessAccountTypePhone,
	/** 邮箱注册 */
	kGizDataAccessAccountTypeEmail
}
