/*
 * Turns two slash-separated "column:value" audit strings into a JSON array of rows holding column,
 * oldvalue and newvalue, pairing entries by position. The method splits both strings and walks the
 * longer list, taking each row's column name from that list and the values from the same index on
 * each side, then returns the array as text. Any exception is logged, and the rows built so far
 * are still returned. A main method runs it on a sample with an empty after-string.
 */
package com.dorrilin.web.lib.utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogUtils {
	
	protected static final Logger logger = LoggerFactory.getLogger(AuditLogUtils.class);
	
    //DB col:oldvalue/DB col:oldvalue/DB col:oldvalue/DB col:oldvalue/
    public static String auditLogToJSONArray(String strAuditBeforeData, String strAuditAfterData) {
	    JSONArray resultJArray = new JSONArray();
    	String[] beforeStrArray = null;
	    String[] afterStrArray = null;
    	String[] basisArray = null;
	    try {
	    	
	    	// When both sides are null or empty, "[]" is returned without splitting.
	    	if((strAuditBeforeData == null || strAuditBeforeData.length() == 0) && 
		   		(strAuditAfterData == null  || strAuditAfterData.length() == 0)) {
		    	return resultJArray.toString();
		    }    
	    	if(strAuditBeforeData == null)
	    	   strAuditBeforeData = "";
	    	
	    	if(strAuditAfterData == null)
	    		strAuditAfterData = "";
	    	
	    	
	    	// An empty string splits into one empty element, so a missing side only yields blank
	    	// values.
	    	beforeStrArray = strAuditBeforeData.split("/");
	    	afterStrArray = strAuditAfterData.split("/");
	
	    	// use the longer of the two arrays as the basis
	    	if(beforeStrArray != null && beforeStrArray.length > 0) {
	    		basisArray = beforeStrArray;
	    	}
	    	// On equal lengths the before array stays the basis, so column names come from it.
	    	if(afterStrArray != null && afterStrArray.length > beforeStrArray.length) {
	    		basisArray = afterStrArray;
	    	}
	    	
	    	
	    	
	    	for(int i = 0; i < basisArray.length; i++) {
	    		
	    		// Limit 2 keeps colons inside the value. An entry without a colon, such as the
	    		// "국내" half of "국내/국제:" in the sample, is skipped.
	    		String[] strKeyValuePair = basisArray[i].split(":", 2);
	    		
	    		if(strKeyValuePair == null || strKeyValuePair.length != 2)
	    			continue;
	    		
	    		String strColumnName = strKeyValuePair[0];
	    		
	    		String strOldValue = "";
	    		String strNewValue = "";
	    		// Values are matched by index, not by column name, so both strings must list
	    		// columns in the same order.
	    		if(beforeStrArray != null && beforeStrArray.length > i) {
	    			String[] strBeforeKeyValuePair = beforeStrArray[i].split(":", 2);
	    			if(strBeforeKeyValuePair != null && strBeforeKeyValuePair.length == 2) {
	    				strOldValue = strBeforeKeyValuePair[1];
	    			}
	    		}
	    		if(afterStrArray != null && afterStrArray.length > i) {
	    			String[] strAfterKeyValuePair = afterStrArray[i].split(":", 2);
	    			if(strAfterKeyValuePair != null && strAfterKeyValuePair.length == 2) {
	    				strNewValue = strAfterKeyValuePair[1];
	    			}
	    		}

	    		JSONObject jObjRow = new JSONObject();
	    		jObjRow.put("column", strColumnName);
	    		jObjRow.put("oldvalue", strOldValue);
	    		jObjRow.put("newvalue", strNewValue);
	    		
	    		resultJArray.put(jObjRow);
	    	}
	    	
	    } catch(Exception e) {
			logger.error("Exception: ", e);
	    }
	    return resultJArray.toString();
    }
    
    public static void main(String[] argString) throws Exception {
    	
		String strOld = "순서:99999/장비명:pusan/GNOC타이명:/TS:/GNOC_Tie (DSX/DCSA No):/STP TIE(부산용):/GNOC NDCS/NDCS TIE:/SHELF:/SLOT:3/PORT(e1):2/Time Slot:0/CH Number:/MAPPING(부산용):/CRC(부산용):/사용상태:/국내/국제:/NA:/APC:/SLC:/Error Connection:/국가명:/사업자명:/CLLI:/Bearer:/Bearer Time Slot(서울용):/케이블:/설명:/연결상태:끊김/DASHBOARD 출력 여부:N";
		
	    // With "" as the after-string, every row gets an empty newvalue.
	    String strJsonString = AuditLogUtils.auditLogToJSONArray(strOld, "");
	    
		System.out.println("resultJArray.toString(): " + strJsonString); 

    }

}
