package com.dorrilin.web.lib.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//status table of the Excel exports: uuid -> "W/UNK/0", "I/total/recv", "S/...", "C/..." or "F/..."
public class ESShareUtils {

	protected static final Map<String, String>  m_statusMap = new ConcurrentHashMap<String, String>();
	
	public static void setStatus(String strUUID, ESUtils esUtils, String strStatus) {
		m_statusMap.put(strUUID, strStatus);
	}
	
	//null for an uuid that was never set
	public static String getStatus(String strUUID) {
		return  m_statusMap.get(strUUID);
	}
}
