/*
 * Keeps one shared last-error code and message in static fields, which every caller reads and
 * writes through static accessors.
 */
package com.dorrilin.web.lib.utils;

public class CommUtils {

	protected static int m_errno = 0;
	protected static String m_strErrMsg = "success";
	protected static final String PRC_DELIM = "^|";
	
    public static int getLastErrno() {return m_errno;}
    public static void setLastErrno(int errno) {m_errno = errno;}  
    public static String getLastErrMsg() {return m_strErrMsg;}
    public static void setLastErrMsg(String strErrMsg) {m_strErrMsg = strErrMsg;}
    /**
     * Restores both fields to their starting values, 0 and "success", so later reads show only
     * errors set after this call.
     */
    public static void resetError() { m_errno = 0; m_strErrMsg = "success";}
    
}
