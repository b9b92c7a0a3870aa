/*
 * Static JDBC helpers that run SQL or a stored procedure with values taken from a name-to-string
 * map, and turn result rows into string maps. Each query helper prepares a statement, fills its
 * parameters through applySQLBindList, executes, copies columns keyed by lower-cased label (or
 * "label:type"), and closes the statement and result set in a finally block through the
 * attemptClose overloads. Database errors inside the try blocks are caught, logged and recorded
 * through CommUtils' last-error setters, so callers get an empty, null, zero or false result
 * instead of an exception. The update, procedure and copy helpers commit or roll back on the
 * caller's connection, but no helper closes a connection it is given.
 */
package com.dorrilin.web.lib.utils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {
    /**
     * Class-level logger; subclasses that log through it also log under the DBUtils category.
     */
    protected static final Logger logger = LoggerFactory.getLogger(DBUtils.class);

    /**
     * Each attemptClose overload skips null and prints any exception from close to stderr instead
     * of logging or rethrowing it. Because of this, finally blocks can call several in a row
     * without one failure stopping the rest.
     */
    public static void attemptClose(Connection conn) {
        try {
            if (conn != null)
                conn.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void attemptClose(Statement o) {
        try {
            if (o != null)
                o.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Java picks this overload over the Statement one for a CallableStatement argument; the
     * behaviour is the same.
     */
    public static void attemptClose(CallableStatement o) {
        try {
            if (o != null)
                o.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void attemptClose(PreparedStatement o) {
        try {
            if (o != null)
                o.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void attemptClose(ResultSet o) {
        try {
            if (o != null)
                o.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when an update touches zero rows; a failed rollback is only printed and not recorded as
     * the last error.
     */
    public static void attemptRollback(Connection o) {
        try {
            if (o != null)
                o.rollback();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same swallow-and-print pattern, so a failed commit is visible only on stderr.
     */
    public static void attemptCommit(Connection o) {
        try {
            if (o != null)
                o.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An end of 0 means "now". Example: start 1000 and end 3500 give (3500 - 1000) / 1000.0 = 2.5
     * seconds.
     */
    protected static double getElapsedSecond(long startdt, long enddt) {
        if (enddt == 0L) {
            enddt = System.currentTimeMillis();
        }

        double elapsed_second = (enddt - startdt) / 1000.0D;

        return elapsed_second;
    }

    /**
     * Builds the single data argument for upsertProcedure. Each list entry loses its first
     * character and the rest is looked up in bindMap. A missing key becomes an empty string. Every
     * value is followed by the delimiter, including the last. Example: list ":a,:b" with map {a=1}
     * gives "1", delimiter, "", delimiter. A null or empty list gives "".
     */
    protected static String makeDataParam(Map<String, String> bindMap, String strSQLBindList)
    {
        StringBuffer sb = new StringBuffer(1024);
        if ((strSQLBindList == null) || (strSQLBindList.length() == 0)) {
            return "";
        }
        String[] strSQLBindArray = strSQLBindList.split(",");

        for (int i = 0; ((strSQLBindArray != null) && (i < strSQLBindArray.length)); i++) {
            // Entries are not trimmed. In ":a, :b" the second name becomes ":b" and its lookup
            // misses.
            String strBindName = strSQLBindArray[i].substring(1);

            String strBindValue = bindMap.get(strBindName);

            if (strBindValue == null) {
                logger.warn("strBindValue is null for key=" + strBindName);
                logger.warn("strBindValue set to ''");
                strBindValue = "";
            }

            // values are joined with the "^|" delimiter
            sb.append(strBindValue);
            sb.append(CommUtils.PRC_DELIM);
            logger.debug("Append Bind Variables index=" + i + ", name=" + strBindName + ", value=" + strBindValue);
        }
        return sb.toString();
    }

    /**
     * Binds list entries to parameters by position (entry i goes to parameter i+1), so the list
     * order must match the order of '?' in the SQL. Entries starting with ':' are looked up in
     * bindMap; any other entry is bound as a literal. Example: ":id,Y" binds bindMap.get("id")
     * then "Y". Every value is bound as a string. A failed setString makes the result false but
     * binding continues.
     */
    protected static boolean applySQLBindList(PreparedStatement pstatement, Map<String, String> bindMap, String strSQLBindList)
    {
        boolean b_ret = true;
        String strBindName = "";
        String strBindValue = "";
        String[] strSQLBindArray = null;

        // A null or empty list binds nothing, so SQL containing '?' fails later at execute time.
        if ((strSQLBindList != null) && (strSQLBindList.length() > 0)) {
            strSQLBindArray = strSQLBindList.split(",");
        }

        for (int i = 0; ((strSQLBindArray != null) && (i < strSQLBindArray.length)); i++) {
            if (strSQLBindArray[i].startsWith(":")) {
                strBindName = strSQLBindArray[i].substring(1);
                strBindValue = bindMap.get(strBindName);
            } else {
                strBindValue = strSQLBindArray[i];
            }

            // Only map lookups can be null here; the value is replaced by an empty string rather
            // than SQL NULL.
            if (strBindValue == null) {
                logger.warn("strBindValue is null for key=" + strBindName);
                logger.warn("strBindValue set to ''");
                strBindValue = "";
            }

            try
            {
                pstatement.setString(i + 1, strBindValue);
            } catch (SQLException e) {
                b_ret = false;
                logger.error("SQLException", e);
            }
        }

        return b_ret;
    }

    /**
     * Reads only the first row. Values come from getString, so SQL NULL becomes a null map value.
     * When there is no row or a failure occurs, an empty map is returned, so an empty result alone
     * does not tell the two cases apart.
     */
    public static Map<String, String> dbToObjectMap(Connection conn, String strQuery, Map<String, String> bindMap, String strSQLBindList, boolean isTypeNeed)
    {
        PreparedStatement l_pstatement = null;
        ResultSet l_result_set = null;
        Map<String, String> row = new HashMap<>();

        try
        {
            l_pstatement = conn.prepareStatement(strQuery);

            applySQLBindList(l_pstatement, bindMap, strSQLBindList);

            l_result_set = l_pstatement.executeQuery();

            ResultSetMetaData rsmd = l_result_set.getMetaData();

            int numColumns = rsmd.getColumnCount();

            if (l_result_set.next()) {
                for (int i = 1; i <= numColumns; i++) {
                    // Labels are lower-cased, so callers must use lower-case keys. Two columns
                    // with the same label overwrite each other.
                    String colName = rsmd.getColumnLabel(i).toLowerCase();

                    String val = l_result_set.getString(i);

                    if (isTypeNeed) {
                        String colType = rsmd.getColumnTypeName(i).toLowerCase();

                        row.put(colName + ":" + colType, val);
                    }
                    else {
                        row.put(colName, val);
                    }
                }
                // Returning inside try still runs the finally block, so the result set and
                // statement are closed before the caller gets the map.
                return row;
            }

        }
        catch (SQLException e1)
        {
            // Records the driver's vendor error code. Non-SQL failures below record -1.
            CommUtils.setLastErrno(e1.getErrorCode());
            CommUtils.setLastErrMsg("SQLException. errMsg: " + e1.getMessage());

            logger.error("SQLException. errMsg: " + e1.getMessage(), e1);
        } catch (Exception e) {
            CommUtils.setLastErrno(-1);
            CommUtils.setLastErrMsg(e.getMessage());
            logger.error("Exception: ", e);
        } finally {
            attemptClose(l_result_set);
            attemptClose(l_pstatement);
        }

        return row;
    }

    /**
     * Wraps the query as a derived table, so the result is one row keyed "total_cnt" (or
     * "total_cnt:<type>"). The binds still apply unchanged because the placeholders keep their
     * order inside the wrapper. Unlike dbToObjectMap, a failure returns null, with errno -13 for
     * SQL errors and -14 for others.
     */
    public static Map<String, String> selectCountQuery(Connection conn, String strQuery, Map<String, String> bindMap, String strSQLBindList, boolean isTypeNeed)
    {
        PreparedStatement l_pstatement = null;
        ResultSet l_result_set = null;
        Map<String, String> row = new HashMap<>();

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT COUNT(1) AS TOTAL_CNT FROM (\n");
        sb.append(strQuery);
        // The newline after the inner query stops a trailing "--" comment in it from hiding the
        // closing ") X".
        sb.append("\n");
        sb.append(") X");
        strQuery = sb.toString();

        try
        {
            // Turns auto-commit off on the caller's connection, and it stays off after this method
            // returns.
            conn.setAutoCommit(false);
            l_pstatement = conn.prepareStatement(strQuery);

            applySQLBindList(l_pstatement, bindMap, strSQLBindList);

            logger.info(" Start  Execute Query.");
            long startdt = System.currentTimeMillis();
            l_result_set = l_pstatement.executeQuery();
            // The elapsed seconds are appended with no separator, for example "Finish Execute
            // Query.0.42".
            logger.info(" Finish Execute Query." + getElapsedSecond(startdt, 0L));

            ResultSetMetaData rsmd = l_result_set.getMetaData();

            int numColumns = rsmd.getColumnCount();

            if (l_result_set.next()) {
                for (int i = 1; i <= numColumns; i++) {
                    String colName = rsmd.getColumnLabel(i).toLowerCase();
                    String val = l_result_set.getString(i);

                    if (isTypeNeed) {
                        String colType = rsmd.getColumnTypeName(i).toLowerCase();

                        row.put(colName + ":" + colType, val);
                    }
                    else {
                        row.put(colName, val);
                    }
                }
                return row;
            }

        }
        catch (SQLException e1)
        {
            CommUtils.setLastErrno(-13);
            CommUtils.setLastErrMsg("SQLException. errMsg: " + e1.getMessage());
            logger.error(CommUtils.getLastErrMsg());

            row = null;
        } catch (Exception e) {
            CommUtils.setLastErrno(-14);
            CommUtils.setLastErrMsg("Exception. errMsg: " + e.getMessage());
            logger.error(CommUtils.getLastErrMsg());

            row = null;
        } finally {
            attemptClose(l_result_set);
            attemptClose(l_pstatement);
        }
        return row;
    }

    /**
     * Returns one map per row, in result order. A null or empty query sets errno 1002 and returns
     * an empty list before the connection is touched. If reading fails partway through, the list
     * keeps the rows added before the failure.
     */
    public static List<Map<String, String>> dbToArrayMap(Connection conn, String strQuery, Map<String, String> bindMap, String strSQLBindList, boolean isTypeNeed)
    {
        PreparedStatement l_pstatement = null;
        ResultSet l_result_set = null;
        List<Map<String, String>> arrayList = new ArrayList<>();

        if ((strQuery == null) || (strQuery.length() == 0)) {
            CommUtils.setLastErrno(1002);
            CommUtils.setLastErrMsg("Invalid parameter-strQuery is null");
            logger.error("strQuery is null.");
            return arrayList;
        }

        try
        {
            l_pstatement = conn.prepareStatement(strQuery);

            applySQLBindList(l_pstatement, bindMap, strSQLBindList);

            l_result_set = l_pstatement.executeQuery();

            ResultSetMetaData rsmd = l_result_set.getMetaData();

            int numColumns = rsmd.getColumnCount();

            while (l_result_set.next())
            {
                // A new map for each row, so the rows in the list never share state.
                Map<String, String> row = new HashMap<>();

                for (int i = 1; i <= numColumns; i++){
                    String colName = rsmd.getColumnLabel(i).toLowerCase();
                    String val = l_result_set.getString(i);

                    if (isTypeNeed) {
                        String colType = rsmd.getColumnTypeName(i).toLowerCase();

                        row.put(colName + ":" + colType, val);
                    }
                    else {
                        row.put(colName, val);
                    }
                }

                arrayList.add(row);
            }

        }
        catch (SQLException e1)
        {
            CommUtils.setLastErrno(e1.getErrorCode());
            CommUtils.setLastErrMsg("SQLException. errMsg: " + e1.getMessage());

            logger.error("SQLException. errMsg: " + e1.getMessage(), e1);
        } catch (Exception e) {
            CommUtils.setLastErrno(-1);
            CommUtils.setLastErrMsg(e.getMessage());
            logger.error("Exception: ", e);
        } finally {
            attemptClose(l_result_set);
            attemptClose(l_pstatement);
        }

        logger.debug("arrayList: " + arrayList + ", strQuery: " + strQuery);
        // The prefix test is case-sensitive, so only queries starting with lower-case "select" log
        // this warning.
        if ((arrayList.size() == 0) && (strQuery.startsWith("select"))) {
            logger.warn("XXXXXXXXXXXXXXX result count: 0");
        }

        return arrayList;
    }

    /**
     * Executes and ends the transaction itself: a non-zero count commits, while zero rows rolls
     * back, sets errno -1403 and returns 0. The count is assigned before commit, so if the commit
     * then fails, the non-zero count is still returned along with the recorded error.
     */
    public static int updateQuery(Connection conn, String strQuery, Map<String, String> bindMap, String strSQLBindList)
    {
        int updateCount = 0;

        PreparedStatement l_pstatement = null;
        ResultSet l_result_set = null;
        try
        {
            l_pstatement = conn.prepareStatement(strQuery);

            applySQLBindList(l_pstatement, bindMap, strSQLBindList);

            logger.debug(" Start  Execute Query.");
            updateCount = l_pstatement.executeUpdate();

            // Rollback also discards any earlier uncommitted work on the same connection, not just
            // this statement.
            if (updateCount == 0) {
                attemptRollback(conn);
                CommUtils.setLastErrno(-1403);
                CommUtils.setLastErrMsg("Update Executed. But update row count: " + updateCount + ", query: " + strQuery);

                logger.error("Update Executed. But update row count: " + updateCount + ", query: " + strQuery);
            }
            else {
                conn.commit();
            }
        }
        catch (SQLException e1)
        {
            CommUtils.setLastErrno(e1.getErrorCode());
            CommUtils.setLastErrMsg("errMsg: " + e1.getMessage());

            logger.error("SQLException. errMsg: " + e1.getMessage(), e1);
        } catch (Exception e) {
            CommUtils.setLastErrno(-1);
            CommUtils.setLastErrMsg(e.getMessage());
            logger.error("Exception: ", e);
        } finally {
            attemptClose(l_result_set);
            attemptClose(l_pstatement);
        }

        return updateCount;
    }

    /**
     * With doCommit false, neither commit nor rollback is issued and the caller ends the
     * transaction. A zero count still records -1403.
     */
    public static int updateQuery(Connection conn, String strQuery, Map<String, String> bindMap, String strSQLBindList, boolean doCommit)
    {
        int updateCount = 0;

        PreparedStatement l_pstatement = null;
        ResultSet l_result_set = null;
        try
        {
            l_pstatement = conn.prepareStatement(strQuery);

            applySQLBindList(l_pstatement, bindMap, strSQLBindList);

            logger.debug(" Start  Execute Query.");
            updateCount = l_pstatement.executeUpdate();

            if (updateCount == 0) {
                if (doCommit) attemptRollback(conn);
                CommUtils.setLastErrno(-1403);
                CommUtils.setLastErrMsg("Update Executed. But update row count: " + updateCount + ", query: " + strQuery);

                logger.error("Update Executed. But update row count: " + updateCount + ", query: " + strQuery);
            }
            else if (doCommit) {
                conn.commit();
            }
        }
        catch (SQLException e1)
        {
            CommUtils.setLastErrno(e1.getErrorCode());
            CommUtils.setLastErrMsg("errMsg: " + e1.getMessage());

            logger.error("SQLException. errMsg: " + e1.getMessage(), e1);
        } catch (Exception e) {
            CommUtils.setLastErrno(-1);
            CommUtils.setLastErrMsg(e.getMessage());
            logger.error("Exception: ", e);
        } finally {
            attemptClose(l_result_set);
            attemptClose(l_pstatement);
        }

        return updateCount;
    }

    /**
     * Calls a procedure taking four parameters: an environment string, the delimited data string
     * from makeDataParam, an integer out-code and a text out-message. It returns true only when
     * the out-code is 0. It adds login_id to the caller's own bindMap when absent, so that map is
     * changed. A null procedure name or map throws, because those lines run before the try.
     */
    public static boolean upsertProcedure(Connection conn, String strPrc, Map<String, String> bindMap, String strSQLBindList)
    {
        boolean bRet = false;
        CallableStatement cstmt = null;
        String strEnv = "";
        String strDataParam = "";

        // Line breaks are stripped and the name is trimmed before being spliced into the call
        // escape.
        strPrc = strPrc.replace("\n", "").replace("\r", "");
        strPrc = strPrc.trim();

        if (!bindMap.containsKey("login_id")) {
            bindMap.put("login_id", "ApiGW1.0");
        }

        // Example: login_id "u1" gives "KOR", delimiter, "u1", delimiter.
        strEnv = "KOR" + CommUtils.PRC_DELIM + bindMap.get("login_id") + CommUtils.PRC_DELIM;

        strDataParam = makeDataParam(bindMap, strSQLBindList);
        try
        {
            logger.debug("PRC : " + strPrc);
            logger.debug("ENV : " + strEnv);
            logger.debug("DATAPARAM : " + strDataParam);

            cstmt = conn.prepareCall("{ call " + strPrc + " (?, ?, ?, ?) }");

            cstmt.setString(1, strEnv);
            cstmt.setString(2, strDataParam);
            cstmt.registerOutParameter(3, Types.INTEGER);
            cstmt.registerOutParameter(4, Types.VARCHAR);

            logger.debug(" Start  Execute Query.-{ call " + strPrc + " (?, ?, ?, ?) }");

            cstmt.execute();

            // The commit runs before the out-code is read, so the call's work is committed even
            // when the procedure reports a non-zero code.
            conn.commit();

            // The procedure's own code and message become the last error, including code 0 on
            // success.
            CommUtils.setLastErrno(cstmt.getInt(3));
            CommUtils.setLastErrMsg(cstmt.getString(4));

            logger.debug("DB RET.CODE    : " + cstmt.getInt(3));
            logger.debug("DB RET.MESSAGE : " + cstmt.getString(4));

            bRet = cstmt.getInt(3) == 0;
        }
        catch (SQLException e1)
        {
            CommUtils.setLastErrno(e1.getErrorCode());
            CommUtils.setLastErrMsg("SQLException. errMsg: " + e1.getMessage());

            logger.error("SQLException. errMsg: " + e1.getMessage(), e1);
        } catch (Exception e) {
            CommUtils.setLastErrno(-1);
            CommUtils.setLastErrMsg(e.getMessage());
            logger.error("Exception: ", e);
        } finally {
            attemptClose(cstmt);
        }
        return bRet;
    }

    /**
     * Copies every row of a table from the source connection into the same-named table on the
     * destination. The insert is built from the source column labels, one '?' per column. All rows
     * go into one transaction, since auto-commit is turned off first. On failure no rollback is
     * issued, so rows already inserted stay uncommitted on dstConn for the caller to handle, and
     * false is returned.
     */
    public static boolean dbToDbTable(Connection srcConn, Connection dstConn, String strTable)
    {
        boolean b_ret = true;
        int numRowCount = 0;

        PreparedStatement l_pstatement = null;
        ResultSet l_result_set = null;
        Statement l_statement = null;
        PreparedStatement l_insert = null;

        StringBuffer sbHeader = new StringBuffer();
        StringBuffer sbValues = new StringBuffer();
        try
        {
            dstConn.setAutoCommit(false);
            l_pstatement = srcConn.prepareStatement("select * from " + strTable);

            l_result_set = l_pstatement.executeQuery();
            l_statement = dstConn.createStatement();

            ResultSetMetaData rsmd = l_result_set.getMetaData();

            int numColumns = rsmd.getColumnCount();

            sbHeader.append("insert into ");
            sbHeader.append(strTable);
            sbHeader.append("(");

            sbValues.append(" values(");
            // Example: source columns ID and NAME give "insert into t(id,name) values(?,?)".
            for (int i = 1; i <= numColumns; i++) {
                String colName = rsmd.getColumnLabel(i).toLowerCase();

                if (i > 1) {
                    sbHeader.append(",");
                    sbValues.append(",");
                }
                sbHeader.append(colName);
                sbValues.append("?");
            }

            sbHeader.append(")");
            sbValues.append(")");

            String strInsert = sbHeader.toString() + sbValues.toString();
            l_insert = dstConn.prepareStatement(strInsert);

            while (l_result_set.next())
            {
                for (int i = 1; i <= numColumns; i++) {
                    String strColType = rsmd.getColumnTypeName(i).toLowerCase();
                    Object val;

                    // character and date/time values are passed as strings
                    if ((strColType.startsWith("char")) || (strColType.startsWith("varchar")) || (strColType.startsWith("date")) || (strColType.startsWith("time")) || (strColType.startsWith("timestamp")))
                    {
                        val = l_result_set.getString(i);
                    }
                    else {
                        val = l_result_set.getObject(i);
                    }

                    if (val == null) {
                        // Nulls are bound with the source column's JDBC type code, so the
                        // destination driver must accept that type.
                        l_insert.setNull(i, rsmd.getColumnType(i));
                    }
                    else {
                        l_insert.setObject(i, val);
                    }
                }

                logger.info("executing destination sql: " + strInsert);
                l_insert.executeUpdate();

                numRowCount++;
            }

            // The commit is sent as SQL text through a separate Statement instead of calling
            // dstConn.commit().
            l_statement.execute("commit");
            // The row count is only logged and is not returned.
            logger.info("Total processing row count: " + numRowCount);
        }
        catch (SQLException e1)
        {
            b_ret = false;
            CommUtils.setLastErrno(e1.getErrorCode());
            CommUtils.setLastErrMsg("SQLException. errMsg: " + e1.getMessage());

            logger.error("SQLException. errMsg: " + e1.getMessage(), e1);
        } catch (Exception e) {
            b_ret = false;
            CommUtils.setLastErrno(-1);
            CommUtils.setLastErrMsg(e.getMessage());
            logger.error("Exception: ", e);
        } finally {
            attemptClose(l_result_set);
            attemptClose(l_pstatement);
            attemptClose(l_insert);
            attemptClose(l_statement);
        }

        return b_ret;
    }
}
