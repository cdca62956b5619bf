package com.solvodor.iwds;

import android.os.Build;

/*!
 * \~English
 * \ingroup utility
 * \brief Used for control debug output.
 *
 * \par BuildOptions
 * Used for control debug output.
 *
 * \~Chinese
 * \ingroup utility
 * \brief 用于IWDS调试信息输出控制.
 *
 * \par BuildOptions
 * 用于IWDS调试信息输出控制.
 */
public class BuildOptions extends Build {
    /**
     * Compile-time constants: callers inline these values, so changing them requires rebuilding
     * those callers.
     */
    public static final boolean DEBUG = true;
    public static final int IWDS_VERSION_INT = 10100;
}
