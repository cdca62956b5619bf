/*
 * Result codes passed to the listeners. Each constant carries its numeric code, and valueOf(int)
 * looks up a constant from a number.
 */
package com.gizwits.gizdataaccess.entity;

public enum GizDataAccessErrorCode {
	/** 没有错误 */
	kGizDataAccessErrorNone(0),
	/** 连接失败 */
	kGizDataAccessErrorConnectionFailed(8001),
	/** socket超时 */
	kGizDataAccessErrorConnectionTimeout(8002),
	/** 传入参数错误 */
	kGizDataAccessErrorInvalidParameters(8003),
	/** 无效的product key */
	kGizDataAccessErrorInvalidProductKey(9002),
	/** 无效的appID */
	kGizDataAccessErrorInvalidAppID(9003),
	/** 无效的token */
	kGizDataAccessErrorInvalidToken(9004),
	/** 用户不存在 */
	kGizDataAccessErrorUserNotExist(9005),
	/** token过期 */
	kGizDataAccessErrorTokenExpired(9006),
	/** 服务器内部错误 */
	kGizDataAccessErrorServer(9008),
	/** 验证码已过期 */
	kGizDataAccessErrorCodeExpired(9009),
	/** 验证码错误 */
	kGizDataAccessErrorCodeInvalid(9010),
	/** 手机号码已注册不可用 */
	kGizDataAccessErrorPhoneUnavailable(9018),
	/** 用户名已被占用 */
	kGizDataAccessErrorUserNameUnavailable(9019),
	/** 错误的用户名或密码 */
	kGizDataAccessErrorUsernameOrPasswordError(9020),
	/** 其他错误 */
	kGizDataAccessErrorOtherwise(9999);

	/**
	 * Overwritten by the constructor for every constant, so the 0 default is never observed.
	 */
	private int result = 0;

	private GizDataAccessErrorCode(int errorCode) {
		result = errorCode;
	}

	/**
	 * Overloads the enum's built-in valueOf(String) with a lookup by numeric code, sending any
	 * unlisted number to kGizDataAccessErrorOtherwise. Example: 9007 and 9999 both give
	 * kGizDataAccessErrorOtherwise, whose getResult() is 9999, so a code missing from the switch
	 * does not round-trip.
	 */
	public static GizDataAccessErrorCode valueOf(int errorCode) {
		GizDataAccessErrorCode retEnum;
		// Every constant except kGizDataAccessErrorOtherwise has its own case. A new constant
		// needs a case here too, or its code will map to kGizDataAccessErrorOtherwise.
		switch (errorCode) {
		case 0:
			retEnum = kGizDataAccessErrorNone;
			break;
		case 8001:
			retEnum = kGizDataAccessErrorConnectionFailed;
			break;
		case 8002:
			retEnum = kGizDataAccessErrorConnectionTimeout;
			break;
		case 8003:
			retEnum = kGizDataAccessErrorInvalidParameters;
			break;
		case 9002:
			retEnum = kGizDataAccessErrorInvalidProductKey;
			break;
		case 9003:
			retEnum = kGizDataAccessErrorInvalidAppID;
			break;
		case 9004:
			retEnum = kGizDataAccessErrorInvalidToken;
			break;
		case 9005:
			retEnum = kGizDataAccessErrorUserNotExist;
			break;
		case 9006:
			retEnum = kGizDataAccessErrorTokenExpired;
			break;
		case 9008:
			retEnum = kGizDataAccessErrorServer;
			break;
		case 9009:
			retEnum = kGizDataAccessErrorCodeExpired;
			break;
		case 9010:
			retEnum = kGizDataAccessErrorCodeInvalid;
			break;
		case 9018:
			retEnum = kGizDataAccessErrorPhoneUnavailable;
			break;
		case 9019:
			retEnum = kGizDataAccessErrorUserNameUnavailable;
			break;
		case 9020:
			retEnum = kGizDataAccessErrorUsernameOrPasswordError;
			break;
		default:
			retEnum = kGizDataAccessErrorOtherwise;
			break;
		}

		return retEnum;
	}

	/**
	 * Returns the numeric code, e.g. 9004 for kGizDataAccessErrorInvalidToken.
	 */
	public int getResult() {
		return result;
	}
}
