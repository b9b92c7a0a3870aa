/*
 * Checks that AuditLogUtils.auditLogToJSONArray turns a before string and an after string of
 * slash-separated col:value pairs into JSON array text holding one object per column, with its
 * column, oldvalue and newvalue.
 */
package com.dorrilin.web.lib.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

public class AuditLogUtilsTest {

	@Test
	public void beforeAndAfterGiveOneObjectPerColumn() {
		// time:10:30 keeps 10:30 as its value, so only the first colon splits column from value,
		// and slot, absent from the after string, is expected to get an empty newvalue.
		JSONArray  jArray = new JSONArray(AuditLogUtils.auditLogToJSONArray("name:pusan/slot:3/desc/time:10:30", "name:seoul"));
		
		assertEquals(3, jArray.length()); //desc is not a col:value pair
		assertEquals("name", jArray.getJSONObject(0).getString("column"));
		assertEquals("pusan", jArray.getJSONObject(0).getString("oldvalue"));
		assertEquals("seoul", jArray.getJSONObject(0).getString("newvalue"));
		assertEquals("slot", jArray.getJSONObject(1).getString("column"));
		assertEquals("3", jArray.getJSONObject(1).getString("oldvalue"));
		assertEquals("", jArray.getJSONObject(1).getString("newvalue"));
		assertEquals("10:30", jArray.getJSONObject(2).getString("oldvalue"));
		
		// A null before string is accepted, and slot with an empty value still takes index 0,
		// leaving port at index 1.
		jArray = new JSONArray(AuditLogUtils.auditLogToJSONArray(null, "slot:/port:2"));
		assertEquals("port", jArray.getJSONObject(1).getString("column"));
		assertEquals("2", jArray.getJSONObject(1).getString("newvalue"));
	}
	
	@Test
	public void emptyStringsGiveEmptyArray() {
		// Two empty strings give the text [] and not null.
		assertEquals("[]", AuditLogUtils.auditLogToJSONArray("", ""));
	}
}
