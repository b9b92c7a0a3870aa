/*
 * Runs DBUtils reads, counts, updates, a stored procedure call and a table copy against fresh
 * HSQLDB databases, and checks both the returned values and the error number and message that
 * CommUtils keeps for the last call. Before each test, table t holds rows 1/a and 2/b, autocommit
 * is off and the CommUtils error is cleared; after each test the connection is closed. Committed
 * and uncommitted changes are told apart by rolling back and then reading through the same
 * connection.
 */
package com.dorrilin.web.lib.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

//DBUtils against HSQLDB in memory
public class DBUtilsTest {

	/**
	 * Counter that gives each newDb call its own database name (db1, db2 and so on), so no test
	 * sees another test's rows; it is static because JUnit makes a new test instance for each test
	 * method.
	 */
	private static int  m_dbNo = 0;
	private Connection  m_conn;
	/**
	 * Bind values looked up by name when a bind spec such as :name is passed; the tests fill it
	 * before each call.
	 */
	private Map<String, String>  m_bindMap = new HashMap<String, String>();
	
	/**
	 * Opens a new database as SA with an empty password and runs the statements in order; the
	 * statement is closed, but the connection is returned open for the caller to close.
	 */
	private static Connection  newDb(String... sqls) throws Exception {
		Connection  conn = DriverManager.getConnection("jdbc:hsqldb:mem:db" + (++m_dbNo), "SA", "");
		try (Statement  stmt = conn.createStatement()) {
			for (String sql : sqls)  stmt.execute(sql);
		}
		return  conn;
	}
	
	private String  name(int id) {
		// Reads through DBUtils on the same connection, so it also sees changes that have not been
		// committed yet.
		return  DBUtils.dbToObjectMap(m_conn, "select name from t where id = " + id, null, null, false).get("name");
	}
	
	@BeforeEach
	public void setUp() throws Exception {
		m_conn = newDb("create table t (id int, name varchar(20))", "insert into t values (1, 'a')", "insert into t values (2, 'b')");
		// With autocommit off, a later rollback undoes only what DBUtils did not commit, which is
		// how the update test tells the two apart.
		m_conn.setAutoCommit(false);
		// The last error number and message are kept between calls, so without this a previous
		// test's error could show up here.
		CommUtils.resetError();
	}
	
	@AfterEach
	public void tearDown() {
		DBUtils.attemptClose(m_conn);
	}
	
	@Test
	public void dbToObjectMapReadsOneRow() {
		m_bindMap.put("name", "b");
		// The spec :name,2 binds the map value b to the first ? and the literal 2 to the second;
		// with the last flag true, each key becomes the lower-case column name, a colon and the
		// lower-case type, as in id:integer.
		assertEquals(Map.of("id", "2", "name", "b"), DBUtils.dbToObjectMap(m_conn, "select id, name from t where name = ? and id = ?", m_bindMap, ":name,2", false));
		assertEquals(Map.of("id:integer", "1", "name:varchar", "a"), DBUtils.dbToObjectMap(m_conn, "select ID, NAME from t where id = 1", m_bindMap, null, true));
	}
	
	@Test
	public void dbToArrayMapReadsAllRowsAndRefusesEmptyQuery() {
		List<Map<String, String>>  rows = DBUtils.dbToArrayMap(m_conn, "select id, name from t order by id", m_bindMap, null, false);
		assertEquals(List.of(Map.of("id", "1", "name", "a"), Map.of("id", "2", "name", "b")), rows);
		
		// An empty query gives an empty list, not null, and leaves error number 1002.
		assertTrue(DBUtils.dbToArrayMap(m_conn, "", m_bindMap, null, false).isEmpty());
		assertEquals(1002, CommUtils.getLastErrno());
	}
	
	@Test
	public void selectCountQueryCountsRows() {
		m_bindMap.put("id", "0");
		// :id binds 0, so rows 1 and 2 both match and the count comes back as the text 2 under
		// total_cnt.
		assertEquals("2", DBUtils.selectCountQuery(m_conn, "select * from t where id > ?", m_bindMap, ":id", false).get("total_cnt"));
	}
	
	@Test
	public void updateQueryCommitsOrRollsBack() throws Exception {
		m_bindMap.put("name", "x");
		// The four-argument form commits, so the rollback that follows still leaves x.
		assertEquals(1, DBUtils.updateQuery(m_conn, "update t set name = ? where id = 1", m_bindMap, ":name"));
		DBUtils.attemptRollback(m_conn);
		assertEquals("x", name(1));
		
		// With the trailing false nothing is committed, and the rollback brings x back.
		assertEquals(1, DBUtils.updateQuery(m_conn, "update t set name = 'y' where id = 1", m_bindMap, null, false));
		assertEquals("y", name(1));
		DBUtils.attemptRollback(m_conn);
		assertEquals("x", name(1));
		
		DBUtils.updateQuery(m_conn, "update t set name = 'z' where id = 2", m_bindMap, null, false);
		assertEquals(0, DBUtils.updateQuery(m_conn, "update t set name = 'z' where id = 9", m_bindMap, null, false));
		assertEquals("z", name(2)); //the caller's transaction stays
		// The four-argument form with no matching row returns 0 and sets -1403, and the pending
		// change of row 2 to z is gone afterwards, so b reads again.
		assertEquals(0, DBUtils.updateQuery(m_conn, "update t set name = 'z' where id = 9", m_bindMap, null));
		assertEquals(-1403, CommUtils.getLastErrno());
		assertEquals("b", name(2));
	}
	
	@Test
	public void upsertProcedureSendsEnvAndData() throws Exception {
		try (Statement  stmt = m_conn.createStatement()) {
			// The procedure sets rc to 1 only for empty data and returns env followed by data in
			// msg, so both strings can be read back through the last error number and message.
			stmt.execute("create procedure p(in env varchar(200), in data varchar(2000), out rc int, out msg varchar(200)) modifies sql data begin atomic "
					+ "set rc = case when data = '' then 1 else 0 end; set msg = env || data; end");
		}
		m_bindMap.put("name", "n1");
		// The name with a trailing newline still runs p; :id is not in the map and goes out as an
		// empty field, giving data n1^|^| after the env part KOR^|ApiGW1.0^|.
		assertTrue(DBUtils.upsertProcedure(m_conn, "p\n", m_bindMap, ":name,:id"));
		assertEquals(0, CommUtils.getLastErrno());
		assertEquals("KOR^|ApiGW1.0^|n1^|^|", CommUtils.getLastErrMsg());
		
		m_bindMap.put("login_id", "kim");
		// With login_id kim in the map, the env part becomes KOR^|kim^|; a null spec sends empty
		// data, so rc is 1, the call returns false, and 1 becomes the error number.
		assertFalse(DBUtils.upsertProcedure(m_conn, "p", m_bindMap, null));
		assertEquals(1, CommUtils.getLastErrno());
		assertEquals("KOR^|kim^|", CommUtils.getLastErrMsg());
	}
	
	@Test
	public void dbToDbTableCopiesEveryRowAndFailsWithoutDestination() throws Exception {
		// Integer, text, date, timestamp and decimal columns, plus an all-null second row, so the
		// copy is checked for each kind of value.
		String  strCreate = "create table c (id int, name varchar(20), day date, ts timestamp, amt decimal(10,2))";
		Connection  srcConn = newDb(strCreate, "insert into c values (1, 'a', '2018-12-16', '2018-12-16 10:00:00', 1.50)", "insert into c values (2, null, null, null, null)");
		Connection  dstConn = newDb(strCreate);
		try {
			assertTrue(DBUtils.dbToDbTable(srcConn, dstConn, "c"));
			// Both sides are read with the same call and null binds, so the comparison covers
			// every column value rendered as text.
			assertEquals(DBUtils.dbToArrayMap(srcConn, "select * from c order by id", null, null, false), DBUtils.dbToArrayMap(dstConn, "select * from c order by id", null, null, false));
			
			// m_conn has no table c, so the copy returns false.
			assertFalse(DBUtils.dbToDbTable(srcConn, m_conn, "c"));
		} finally {
			DBUtils.attemptClose(srcConn);
			DBUtils.attemptClose(dstConn);
		}
	}
	
	@Test
	public void sqlErrorSetsErrnoAndMessage() {
		// A query on an unknown table returns an empty list, and the message carries the table
		// name upper-cased, as HSQLDB reports unquoted names.
		assertTrue(DBUtils.dbToArrayMap(m_conn, "select * from nothing", m_bindMap, null, false).isEmpty());
		assertTrue(CommUtils.getLastErrno() != 0);
		assertTrue(CommUtils.getLastErrMsg().startsWith("SQLException. errMsg: "));
		assertTrue(CommUtils.getLastErrMsg().contains("NOTHING"));
	}
}
