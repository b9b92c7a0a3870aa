/*
 * Builds Elasticsearch search bodies, sends them over HTTP, and turns the hits into chart-ready
 * JSON or .xlsx workbooks. A caller runs prepare first. It resets the shared query tree and sets
 * the day-named index list, the output columns, a time-range filter and a default descending sort;
 * addSearchCondition and addSort then change that same tree in place. executeSearch pages with
 * from/size, while openScroll followed by repeated getNextScroll walks all hits through a scroll
 * id held in a field, and both record the hit total for getTotalRows. fetchGraphData and
 * buildExcelDoc drive that scroll loop; the latter can also run as a background thread that
 * publishes progress through ESShareUtils.setStatus under a caller-given id.
 */
package com.dorrilin.web.lib.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Thread so one prepared instance can export in the background: buildExcelPrepare stores
 * the id and page size, start() calls run, and setStop from another thread ends the export loop
 * after the current page. Each instance holds one query's state, so separate queries need separate
 * instances.
 */
public class ESUtils extends Thread {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Set by setStop and read only by the Excel export loops; prepare clears it.
	 */
	protected boolean m_isStop = false;
	/**
	 * Hit total from the last openScroll or executeSearch response; -1 means no search has
	 * returned since prepare.
	 */
	protected long    m_totalRows = -1;
	/**
	 * Scroll id from the latest scroll response; getNextScroll sends it and replaces it with the
	 * one returned.
	 */
	protected String  m_strScrollId = null;
	protected String  m_esBaseUrl = null;
	protected String  m_strIndexes = null;  //comma separated day list, e.g. "2018-12-16,2018-12-17"
	/**
	 * Second path segment of the search URL, also used as the sheet-name prefix.
	 */
	protected String  m_strTableName = null;
	/**
	 * Merged title above this query's columns; shown for chained queries, and for this one only
	 * when others are chained onto it.
	 */
	protected String  m_strExcelTitle = null;
	
	/**
	 * Whole request body; m_searchCondJArray and m_sortJArray are the same objects held inside it,
	 * so appending to them edits this body.
	 */
	protected JSONObject  m_totalSearchJObj = null;
	protected JSONArray   m_searchCondJArray = null;
	/**
	 * Open OR group: the should array of the last bool created by an OR condition, reused by
	 * following ORs until an AND closes it.
	 */
	protected JSONArray   m_searchLastORJArray = null;
	protected JSONArray   m_sortJArray = null;
	
	/**
	 * Parallel lists matched by position: source field ids, header names and cell types handed to
	 * ExcelUtils; prepare appends to them from the comma strings.
	 */
	protected List<String>   m_outColIdList = new ArrayList<String>();
	protected List<String>   m_outColNameList = new ArrayList<String>();
	protected List<String>   m_outColTypeList = new ArrayList<String>();

	protected String  m_excelUuid = null;
	protected String  m_excelFileName = null;
	/**
	 * Page size used by run(), set by buildExcelPrepare.
	 */
	protected long    m_excelFetchSize = 10000;
	/**
	 * Further instances whose results buildExcelDoc appends under this one's rows in the same
	 * workbook, each with its own title and header.
	 */
	protected List<ESUtils> m_addExcelESUtilList = new ArrayList<ESUtils>();
	
	/**
	 * Rebuilds the body as {"query":{"constant_score":{"filter":{"bool":{"must":[]}}}},"sort":[]},
	 * dropping any _source, from or size set earlier. The must and sort arrays are kept in fields
	 * so later conditions and sorts land in this tree. A constant_score filter matches without
	 * relevance scoring, so results are ordered only by the explicit sort.
	 */
	public void  clearQuery() {
		m_totalSearchJObj = null;
		
		m_totalSearchJObj = new JSONObject();
		JSONObject  queryJObj = new JSONObject();
		JSONObject  constantScoreJObj = new JSONObject();
		JSONObject  filterJObj = new JSONObject();
		JSONObject  boolJObj = new JSONObject();
		
		m_searchCondJArray = null;
		m_searchCondJArray = new JSONArray();
		
		m_sortJArray = null;
		m_sortJArray = new JSONArray();
		
		// Must be linked after the arrays are created; this wiring is what lets a put into
		// m_searchCondJArray or m_sortJArray still change the request.
		boolJObj.put("must", m_searchCondJArray);
		filterJObj.put("bool", boolJObj);
		constantScoreJObj.put("filter", filterJObj);
		queryJObj.put("constant_score", constantScoreJObj);
		
		m_totalSearchJObj.put("query", queryJObj);
		m_totalSearchJObj.put("sort", m_sortJArray);
	}
	
	/**
	 * Must run before any other query call; the public addSearchCondition refuses to work until
	 * the URL, index list and table name are set here. strSearchFromDt and strSearchToDt must be
	 * non-null "yyyy-MM-dd HH:mm" strings, since their first eight digits are sliced. Returns
	 * false if a date step fails to parse, otherwise the result of adding the default sort.
	 */
	public boolean  prepare(String esBaseUrl, String strOutColIds, String strOutColNames, String strOutColTypes,
			String strDefColId, String strSearchFromDt, String strSearchToDt, String strTableName) {
		m_esBaseUrl = esBaseUrl;
		m_strTableName = strTableName;
		m_strExcelTitle = strTableName;
		
		m_totalRows = -1;
		m_isStop = false;
		m_strScrollId = null;
		
		clearQuery();
		
		// A null id list leaves _source unset, so hits carry their whole document.
		if ( strOutColIds != null ) {
			String[]  colIdArray = strOutColIds.split(",");
			for (String strColId : colIdArray)  m_outColIdList.add(strColId);
			
			// The include list limits each hit's _source to the output columns.
			JSONArray outColJArray = new JSONArray(m_outColIdList);
			JSONObject includeJObj = new JSONObject();
			includeJObj.put("include", outColJArray);
			m_totalSearchJObj.put("_source", includeJObj);
		}
		if ( strOutColNames != null ) {
			String[]  colNameArray = strOutColNames.split(",");
			for (String strColName : colNameArray)  m_outColNameList.add(strColName);
		}
		if ( strOutColTypes != null ) {
			String[]  colTypeArray = strOutColTypes.split(",");
			for (String strColType : colTypeArray)  m_outColTypeList.add(strColType);
		}
		
		//build index list
		//strSearchFromDt - "2018-12-14 00:00"
		//strSearchToDt; - "2018-12-16 23:55"
		String  strFromDate = strSearchFromDt.replace("-", "").replace(":", "").replace(" ", ""); //201812140000
		// Stripping "-", ":" and " " leaves yyyyMMddHHmm, so the first eight characters are the
		// day.
		String  strToDate   = strSearchToDt.replace("-", "").replace(":", "").replace(" ", ""); //201812162355
		
		String  strRangeFromDay = strFromDate.substring(0, 8); //20181214
		String  strRangeToDay   = strToDate.substring(0, 8); //20181216
		// Seeds the list with the start day, re-dashed as yyyy-MM-dd to match the day-named
		// indexes.
		StringBuffer  sb = new StringBuffer();
		sb.append(strRangeFromDay.substring(0, 4));   //2018
		sb.append("-").append(strRangeFromDay.substring(4, 6));  //12
		sb.append("-").append(strRangeFromDay.substring(6, 8));  //14
		
		// Days compare correctly as strings because yyyyMMdd is fixed width. Each pass steps one
		// day and appends it, stopping once the day reaches the end day, so both ends are
		// included: a three-day span gives three comma-joined names. When the end day is not after
		// the start day, only the start day is listed.
		if (strRangeFromDay.compareTo(strRangeToDay) < 0) {
			while (strRangeFromDay.compareTo(strRangeToDay) < 0) {
				try {
					strRangeFromDay = DateUtils.addDate(strRangeFromDay, "yyyyMMdd", 0, 0, 1, 0, 0, 0);  //20181215
					sb.append(",").append(strRangeFromDay.substring(0, 4)); //2018
					sb.append("-").append(strRangeFromDay.substring(4, 6)); //12
					sb.append("-").append(strRangeFromDay.substring(6, 8)); //15
				} catch (ParseException e) {
					logger.error("Exception-", e);
					return  false;
				}
			}
		}
		
		m_strIndexes = sb.toString();
		
		//print
		logger.info("esBaseUrl     : " + m_esBaseUrl);
		logger.info("m_strIndexes  : " + m_strIndexes);
		logger.info("m_strTableName: " + m_strTableName);
		
		//add default start time search
		JSONObject  rangeJObj = new JSONObject();
		JSONObject  colJObj   = new JSONObject();
		JSONObject  valJObj   = new JSONObject();
		
		// ":00.000" pads "HH:mm" to the declared format; gte keeps the from-minute, while lt
		// leaves out the to-minute itself.
		valJObj.put("gte", strSearchFromDt +":00.000"); //from time
		valJObj.put("lt", strSearchToDt +":00.000");    //to time
		valJObj.put("format", "yyyy-MM-dd HH:mm:ss.SSS");
		colJObj.put(strDefColId, valJObj);
		rangeJObj.put("range", colJObj);
		
		// First must entry, so every query is bounded by the time range on strDefColId whatever
		// conditions follow.
		m_searchCondJArray.put(rangeJObj);
		
		//add default sort
		return  addSort(strDefColId, true);
	}
	
	
	/**
	 * AND appends to the must list and closes any open OR group. The first OR after that opens a
	 * nested bool/should placed in must, and later ORs join it, so consecutive ORs mean any-of
	 * while the group as a whole is still ANDed. The sequence AND a, OR b, OR c, AND d, OR e gives
	 * must [range, a, {bool:{should:[b,c]}}, d, {bool:{should:[e]}}]. Other strAndOr values add
	 * nothing.
	 */
	private  void  addSearchCondition(String strAndOr, JSONObject  jsonObj) {
		if ( strAndOr.equals("AND") ) {
			m_searchLastORJArray = null;
			m_searchCondJArray.put(jsonObj);
		}
		else if ( strAndOr.equals("OR") ) {
			if ( m_searchLastORJArray == null ) {
				m_searchLastORJArray = new JSONArray();
				JSONObject  subBoolJObj = new JSONObject();
				JSONObject  subShouldJObj = new JSONObject();
				
				subShouldJObj.put("should", m_searchLastORJArray);
				subBoolJObj.put("bool", subShouldJObj);
				m_searchCondJArray.put(subBoolJObj);
			}
			
			m_searchLastORJArray.put(jsonObj);
		}
	}
	
	/**
	 * The three checks only confirm prepare has run; the operator decides the clause. strAndOr and
	 * strOper must be non-null, and strValue must be non-null for every operator except NOTNULL
	 * and ISNULL because it is lowercased or placed in a range. Returns true once a clause is
	 * built, even if strAndOr matched neither AND nor OR.
	 */
	public boolean  addSearchCondition(String strAndOr, String  strColumnId, String  strOper, String  strValue) {
		if ( m_esBaseUrl == null  ||  m_esBaseUrl.length() < 10 ) {
			logger.error("m_esBaseUrl is null. Please call prepare(...) before call this function.");
			return  false;
		}
		
		if ( m_strIndexes == null  ||  m_strIndexes.length() < 1 ) {
			logger.error("m_strIndexes is null. Please call prepare(...) before call this function.");
			return  false;
		}
		
		if ( m_strTableName == null  ||  m_strTableName.length() < 1 ) {
			logger.error("m_strTableName is null. Please call prepare(...) before call this function.");
			return  false;
		}
		
		JSONObject  valJObj   = new JSONObject();
		JSONObject  colJObj   = new JSONObject();
		JSONObject  wildJObj  = new JSONObject();

		// NOTNULL matches rows where the field exists; ISNULL wraps the same exists clause in
		// must_not.
		if ( strOper.equals("NOTNULL") ) {
			valJObj.put("field", strColumnId);
			colJObj.put("exists", valJObj);
			addSearchCondition(strAndOr, colJObj);
		}
		else if ( strOper.equals("ISNULL") ) {
			valJObj.put("field", strColumnId);
			colJObj.put("exists", valJObj);
			wildJObj.put("must_not", colJObj);
			JSONObject  boolJObj = new JSONObject();
			boolJObj.put("bool", wildJObj);
			addSearchCondition(strAndOr, boolJObj);
		}
		else if ( strOper.equals("lt") ||  strOper.equals("lte") ||  strOper.equals("gt") ||  strOper.equals("gte") ) {
			valJObj.put(strOper, strValue);
			colJObj.put(strColumnId, valJObj);
			wildJObj.put("range", colJObj);
			addSearchCondition(strAndOr, wildJObj);
		}else if ( strOper.equals("!=") ) {
			valJObj.put("value", "*"+ strValue.toLowerCase() +"*");
			colJObj.put(strColumnId, valJObj);
			wildJObj.put("wildcard", colJObj);
			JSONObject  notJObj = new JSONObject();
			notJObj.put("must_not", wildJObj);
			JSONObject  boolJObj = new JSONObject();
			boolJObj.put("bool", notJObj);
			addSearchCondition(strAndOr, boolJObj);
		}else {
			valJObj.put("value", "*"+ strValue.toLowerCase() +"*");
			colJObj.put(strColumnId, valJObj);
			wildJObj.put("wildcard", colJObj);
			addSearchCondition(strAndOr, wildJObj);
		}
		
		return  true;
	}
	
	
	/**
	 * Appends {column: "desc" or "asc"} after existing sorts, so call order is priority order.
	 * Returns false only if put throws, which is caught and logged; m_sortJArray must exist, so
	 * prepare or clearQuery must have run.
	 */
	public boolean  addSort(String strColumnId, boolean  isDesc) {
		boolean   b_ret = true;
		JSONObject  sortJObj = new JSONObject();
		
		try {
			sortJObj.put(strColumnId, isDesc  ?  "desc"  :  "asc");
			m_sortJArray.put(sortJObj);
		} catch(Exception e) {
			logger.error("Exception-", e);
			b_ret = false;
		}
		
		return  b_ret;
	}
	
	
	/**
	 * Fetches one page of hits by offset: startPos 200 with fetchSize 100 asks for hits 201 to 300
	 * in sort order. Returns the hits array as a JSON string, or null on a status outside 200 to
	 * 399 or any caught exception. Each successful call updates m_totalRows.
	 */
	public String  executeSearch(long startPos, long fetchSize) {
		URL  urlObj   = null;
		HttpURLConnection  con = null;
		JSONArray  rowArray = null;
		DataOutputStream wr = null;
		BufferedReader in = null;
		
		try {
			// Indexes and table form the path, as in base/day1,day2/table/_search; the comma list
			// searches all listed day indexes in one request.
			String url = String.format(m_esBaseUrl +"/%s/%s/_search", m_strIndexes, m_strTableName);
			logger.info("Call Url: " + url);
			
			urlObj = new URL(url);
			con = (HttpURLConnection)urlObj.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "StpMD1.1");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
	
			// from and size are written into the shared body and stay there; openScroll removes
			// from again.
			m_totalSearchJObj.put("from", startPos);
			m_totalSearchJObj.put("size", fetchSize);
			
			logger.info("total query: \n" + m_totalSearchJObj.toString(4) );
	
			// Send post request
			con.setDoOutput(true);
			wr = new DataOutputStream(con.getOutputStream());
			// The body is sent as UTF-8 bytes to match the charset declared in Content-Type.
			wr.write(m_totalSearchJObj.toString().getBytes("UTF-8"));
			wr.flush();
			wr.close();
			wr = null;
	
			int resultCode = con.getResponseCode();
			logger.info("response code : " + resultCode);
			if(resultCode < 200 || resultCode >= 400) return  null;
			
			in = new BufferedReader( new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			in = null;
			String strResponse = response.toString();
	
			JSONObject retJObj = new JSONObject(strResponse);
			// getLong requires hits.total to be readable as a number; if it is not, the exception
			// is caught and the method returns null.
			m_totalRows = retJObj.getJSONObject("hits").getLong("total");
			logger.info("m_totalRows="+ m_totalRows);
			
			rowArray = retJObj.getJSONObject("hits").getJSONArray("hits");
			
			logger.info("rowArray.size(): "+ rowArray.length());
		}
		catch (MalformedURLException e) {
			logger.error("MalformedURLException", e);
		}
		catch (ProtocolException e) {
			logger.error("ProtocolException", e);
		}
		catch (IOException e) {
			logger.error("IOException", e);
		}
		catch (Exception e) {
			logger.error("Exception", e);
		}
		finally {
			// Closes whatever the try left open if it stopped early; after a normal close the try
			// sets each stream to null, so these are skipped.
			if ( in != null)  try { in.close(); } catch(Exception e) {}
			if ( wr != null)  try { wr.close(); } catch(Exception e) {}
			if ( con != null)  con.disconnect();
		}
	
		return  rowArray == null  ?  null  :  rowArray.toString();
	}
	
	
	/**
	 * Starts a scroll and returns its first page of up to fetchSize hits, storing the scroll id
	 * and the total for getNextScroll and getTotalRows. Returns null on a status outside 200 to
	 * 399 or any caught exception, leaving the previous scroll id in place.
	 */
	public JSONArray  openScroll(long fetchSize) {
		URL  urlObj   = null;
		HttpURLConnection  con = null;
		JSONArray  rowArray = null;
		DataOutputStream wr = null;
		BufferedReader in = null;
		
		try {
			// scroll=1m asks the server to keep the scroll context for one minute between page
			// requests, so each getNextScroll must follow within that time.
			String url = String.format(m_esBaseUrl +"/%s/%s/_search?scroll=1m", m_strIndexes, m_strTableName);
			logger.info("Call Url: " + url);
			
			urlObj = new URL(url);
			con = (HttpURLConnection)urlObj.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "StpMD1.1");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
	
			// Drops a "from" left by executeSearch so the scroll starts at the first hit; size
			// here is the page size for every later scroll page.
			if ( m_totalSearchJObj.has("from") == true )  m_totalSearchJObj.remove("from");
			m_totalSearchJObj.put("size", fetchSize);
			
			logger.debug("total query: \n" + m_totalSearchJObj.toString(4) );
	
			con.setDoOutput(true);
			wr = new DataOutputStream(con.getOutputStream());
			wr.write(m_totalSearchJObj.toString().getBytes("UTF-8"));
			wr.flush();
			wr.close();
			wr = null;
			
			logger.debug("response code : " + con.getResponseCode());
			if(con.getResponseCode() < 200 || con.getResponseCode() >= 400) return  rowArray;
			
			in = new BufferedReader( new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			in = null;
			String strResponse = response.toString();
	
			JSONObject retJObj = new JSONObject(strResponse);
			m_strScrollId = retJObj.getString("_scroll_id");
			m_totalRows = retJObj.getJSONObject("hits").getLong("total");
			rowArray = retJObj.getJSONObject("hits").getJSONArray("hits");
		}
		catch (MalformedURLException e) {
			logger.error("MalformedURLException", e);
		}
		catch (ProtocolException e) {
			logger.error("ProtocolException", e);
		}
		catch (IOException e) {
			logger.error("IOException", e);
		}
		catch (Exception e) {
			logger.error("Exception", e);
		}
		finally {
			if ( in != null)  try { in.close(); } catch(Exception e) {}
			if ( wr != null)  try { wr.close(); } catch(Exception e) {}
			if ( con != null)  con.disconnect();
		}
	
		return  rowArray;
	}
	
	
	/**
	 * Fetches the next page using m_strScrollId and replaces it with the returned id. Only
	 * openScroll sets the total, so m_totalRows stays unchanged here. Returns null on a status of
	 * 400 or above or any caught exception, and callers treat null as the end of data.
	 */
	public JSONArray  getNextScroll() {
		URL  urlObj   = null;
		HttpURLConnection  con = null;
		JSONArray  rowArray = null;
		DataOutputStream wr = null;
		BufferedReader in = null;
		
		try {
			// Scroll requests go to the base URL without index or table.
			String url = String.format(m_esBaseUrl +"/_search/scroll");
			logger.info("Call Url: " + url);
			
			urlObj = new URL(url);
			con = (HttpURLConnection)urlObj.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "StpMD1.1");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			
			JSONObject  jsonObj = new JSONObject();
			// Renews the one-minute keep-alive with each page.
			jsonObj.put("scroll", "1m");
			jsonObj.put("scroll_id", m_strScrollId);
			logger.debug("send post param: "+ jsonObj.toString(4));
	
			con.setDoOutput(true);
			wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(jsonObj.toString());
			wr.flush();
			wr.close();
			wr = null;
			
			logger.info("response code : " + con.getResponseCode());
			if(con.getResponseCode() >= 400) return  rowArray;
			
			in = new BufferedReader( new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			in = null;
			String strResponse = response.toString();
	
			JSONObject retJObj = new JSONObject(strResponse);
			m_strScrollId = retJObj.getString("_scroll_id");
			rowArray = retJObj.getJSONObject("hits").getJSONArray("hits");
			
			logger.debug("rowArray.size(): "+ rowArray.length());
		}
		catch (MalformedURLException e) {
			logger.error("MalformedURLException", e);
		}
		catch (ProtocolException e) {
			logger.error("ProtocolException", e);
		}
		catch (IOException e) {
			logger.error("IOException", e);
		}
		catch (Exception e) {
			logger.error("Exception", e);
		}
		finally {
			if ( in != null)  try { in.close(); } catch(Exception e) {}
			if ( wr != null)  try { wr.close(); } catch(Exception e) {}
			if ( con != null)  con.disconnect();
		}
		
		return  rowArray;
	}
	

	/**
	 * Stays -1 until a search response is parsed after prepare.
	 */
	public long  getTotalRows() {
		return  m_totalRows;
	}
	
	
	/**
	 * Only sets the flag; the export loops check it after each page fetch, so stopping takes
	 * effect between pages.
	 */
	public void setStop() {
		logger.info("setStop is called for " + m_excelUuid);
		m_isStop = true;
	}
	
	public boolean isStop() {
		return  m_isStop;
	}
	
	
	/**
	 * Turns collected hits into chart points from each hit's _source. With strTgtType COLVAL it
	 * groups by the value of the first target column and sums the y columns; with COLNAME each
	 * target column name is a series and its value is y. strTgtColumnIdList must be non-null since
	 * it is split before the try. Returns null for an unsupported graph type, missing y columns
	 * under COLVAL, or a caught exception.
	 */
	protected String  makeGraphData(JSONArray rowAllArray, String strGraphType,
			String strXColumnId, String strTgtType, String strTgtColumnIdList, String strYColumnIdList) {
		String  strResultJSon = null;
		String[]  tgtColumns = strTgtColumnIdList.split(",");
		String[]  yColumns = null;
		
		if ( strYColumnIdList != null  &&  strYColumnIdList.length() > 0 ) yColumns = strYColumnIdList.split(",");
		
		if ( tgtColumns == null || tgtColumns.length < 1) {
			logger.error("Invalid strTgtColumnIdList: {}", strTgtColumnIdList);
			return  null;
		}
		
		if ( strTgtType.equals("COLVAL")  &&  (yColumns == null || yColumns.length < 1) ) {
			logger.error("Invalid strYColumnIdList: {}", strYColumnIdList);
			return  null;
		}
		
		try {
			// PIE sums across all rows into one total per series; with HashMap iteration order,
			// the output slices come in no set order.
			if ( strGraphType.equals("PIE") ) {
				Map<String, Long>  resultMap = new HashMap<String, Long>();
				
				for (int i=0; i<rowAllArray.length(); i++) {
					JSONObject  rowJObj = rowAllArray.getJSONObject(i);
					
					// Rows {Name:A, a:10, b:5}, {Name:A, a:3} and {Name:B, a:7} with y columns a,b
					// give A=18 and B=7; a missing y column adds nothing, and a row without the
					// target column is skipped.
					if ( strTgtType.equals("COLVAL") ) {
						String strTgtColumn = tgtColumns[0];
						String strTgtValue = null;
						
						if ( rowJObj.getJSONObject("_source").has(strTgtColumn) == true ) {
							strTgtValue = rowJObj.getJSONObject("_source").optString(strTgtColumn);
							long  addValue = 0;
							if ( resultMap.containsKey(strTgtValue) )  addValue = resultMap.get(strTgtValue);
							
							long  rowSumValue = 0;
							for (int yi=0; yi<yColumns.length; yi++) {
								if ( rowJObj.getJSONObject("_source").has(yColumns[yi]) == true ) {
									// optLong yields 0 for a value that cannot be read as a
									// number.
									rowSumValue += rowJObj.getJSONObject("_source").optLong(yColumns[yi]);
								}
							}
							
							resultMap.put(strTgtValue, addValue + rowSumValue);
						}
					}
					else if ( strTgtType.equals("COLNAME") ) {
						for (int ti=0; ti<tgtColumns.length; ti++) {
							if ( rowJObj.getJSONObject("_source").has(tgtColumns[ti]) == true ) {
								long  plusValue = rowJObj.getJSONObject("_source").optLong(tgtColumns[ti]);
								long  addValue = 0;
								
								if ( resultMap.containsKey(tgtColumns[ti]) )  addValue = resultMap.get(tgtColumns[ti]);
								resultMap.put(tgtColumns[ti], addValue + plusValue);
							}
						}
					}
				}
				
				JSONArray  resultJArray = new JSONArray();
				
				for (String key : resultMap.keySet()) {
					JSONObject  resultJObj = new JSONObject();
					resultJObj.put("tgt_name", key);
					resultJObj.put("yval", resultMap.get(key));
					resultJArray.put(resultJObj);
				}
				
				strResultJSon = resultJArray.toString(4);
			}
			else if ( strGraphType.equals("LINE")  || strGraphType.equals("BAR") ) {
				JSONArray  resultJArray = new JSONArray();
				
				for (int i=0; i<rowAllArray.length(); i++) {
					JSONObject  rowJObj = rowAllArray.getJSONObject(i);
					
					if ( rowJObj.getJSONObject("_source").has(strXColumnId) == false ) {
						logger.warn("xval columnid: {}. row does not have this column. skipping...", strXColumnId);
						continue;
					}
					String strXValue = rowJObj.getJSONObject("_source").optString(strXColumnId);
					if ( strXValue == null ) {
						logger.warn("xval columnid: {}. this row have column. But column value is null. skipping...", strXColumnId);
						continue;
					}
					if (  strTgtType.equals("COLVAL") ) {
						String strTgtColumn = tgtColumns[0];
						String strTgtValue = null;
						
						if ( rowJObj.getJSONObject("_source").has(strTgtColumn) == true ) {
							strTgtValue = rowJObj.getJSONObject("_source").optString(strTgtColumn);
							long  yValue = 0;
							
							for (int yi=0; yi<yColumns.length; yi++) {
								if ( rowJObj.getJSONObject("_source").has(yColumns[yi]) == true ) {
									yValue += rowJObj.getJSONObject("_source").optLong(yColumns[yi]);
								}
							}
							
							JSONObject  resultJObj = new JSONObject();
							resultJObj.put("xval", strXValue);
							resultJObj.put("tgt_name", strTgtValue);
							resultJObj.put("yval", yValue);
							resultJArray.put(resultJObj);
						}
					}
					else if ( strTgtType.equals("COLNAME") ) {
						for (int ti=0; ti<tgtColumns.length; ti++) {
							if ( rowJObj.getJSONObject("_source").has(tgtColumns[ti]) == true ) {
								long  yValue = rowJObj.getJSONObject("_source").optLong(tgtColumns[ti]);
								JSONObject  resultJObj = new JSONObject();
								resultJObj.put("xval", strXValue);
								resultJObj.put("tgt_name", tgtColumns[ti]);
								resultJObj.put("yval", yValue);
								resultJArray.put(resultJObj);
							}
						}
					}
				}
				
				//rows come sorted descending; reverse into ascending order
				JSONArray  resultJArrayAsc = new JSONArray();
				// Walks from the last index down, so the first point ends up last.
				for(int i=resultJArray.length()-1; i>=0; i--) {
					 resultJArrayAsc.put(resultJArray.get(i));
				}
				strResultJSon = resultJArrayAsc.toString(4);
			}
			else {
				logger.error("Unsupported GraphType: {}", strGraphType);
			}
		} catch(Exception e) {
			logger.error("Exception-", e);
		}
		
		return  strResultJSon;
	}
	
	
	/**
	 * Reads every hit through the scroll into memory and hands the full set to makeGraphData, so
	 * memory grows with the hit count. The loop stops once the received count reaches the total
	 * from openScroll, or when getNextScroll returns null. If openScroll fails, reading the null
	 * page throws, the exception is caught, and the result is null.
	 */
	public String  fetchGraphData(String strGraphType, String strXColumnId, String strTgtType, String strTgtColumnIdList, String strYColumnIdList,
			long fetchSize) {
		String   strJsonResult = null;
		long  totalRecvRowCount = 0;
		long  totalRows = 0;
		
		try {
			JSONArray  rowAllArray = new JSONArray();
			
			JSONArray  rowArray = openScroll(fetchSize);
			// Total captured once from the opening response, since later pages do not update it.
			totalRows = getTotalRows();
			
			while( true ) {
				for (int i=0; i<rowArray.length(); i++) {
					rowAllArray.put(rowArray.getJSONObject(i));
					totalRecvRowCount++;
				}
				
				logger.debug("fetchGraphData Current recvCount: "+ totalRecvRowCount +",  totalRows: "+totalRows);
				//check end loop
				if ( totalRecvRowCount >= totalRows )  break;
				
				rowArray = getNextScroll();
				if ( rowArray == null ) {
					logger.debug("rowArray is null for getNextScroll");
					break;
				}
				
				//check end loop
				if ( totalRecvRowCount >= totalRows )  break;
			}
			
			strJsonResult = makeGraphData(rowAllArray, strGraphType, strXColumnId, strTgtType, strTgtColumnIdList, strYColumnIdList);
		}
		catch (Exception e) {
			logger.error("Exception-", e);
		}
		
		return  strJsonResult;
	}
	
	/**
	 * Chained instances must already be prepared; their column lists and titles are read directly
	 * during export.
	 */
	public  void  addExcelESUtils(ESUtils  addExcelESUtils) {
		m_addExcelESUtilList.add(addExcelESUtils);
	}
	
	/**
	 * Replaces the default title, which prepare sets to the table name.
	 */
	public  void  addExcelTitle(String strExcelTitle) {
		m_strExcelTitle = strExcelTitle;
	}
	
	/**
	 * Streams all hits of this query, then of each chained query, into one workbook written as
	 * strUUID plus ".xlsx" in the JVM temp directory. Progress goes to ESShareUtils.setStatus:
	 * "W/UNK/0" at start, "I/total/received" after each page, then "C/..." when stopped, "S/..."
	 * after the file is written, or "F/..." when the last fetch returned null or an exception
	 * occurred, with the exception message in place of the count. Returns true only in the "S"
	 * case.
	 */
	public boolean  buildExcelDoc(String strUUID, long fetchSize) {
		boolean  b_ret = false;
		int  sheetNo = 0;
		// 1048575 data rows plus one header row fill the 1048576-row limit of an .xlsx sheet.
		int  sheetRowMax = 1048575;
		String  uploadPath = System.getProperty("java.io.tmpdir");
		String  excelFileName = strUUID + ".xlsx";
		ExcelUtils  excelUtils = new ExcelUtils();
		long  totalRecvRowCount = 0;
		long  totalRows = 0;
		
		try {
			ESShareUtils.setStatus(strUUID, this, "W/UNK/0");
			
			excelUtils.init();
			JSONArray  rowArray = openScroll(fetchSize);
			totalRows = getTotalRows();
			
			while( true ) {
				if ( totalRecvRowCount == 0 ) {
					// Runs on the first page only: opens sheet _1 with the header, adding the
					// merged title row only when chained queries follow, to label this section.
					excelUtils.addSheet(m_strTableName + "_" + (++sheetNo));
					if ( m_addExcelESUtilList.size() > 0 ) {
						excelUtils.addCellMergedTitle(m_outColNameList.size(), m_strExcelTitle);
					}
					
					excelUtils.addRowTitle(m_outColNameList);
				}
				
				for (int i=0; i<rowArray.length(); i++) {
					// The modulo test uses the count before the increment and the second test the
					// count after. At 0 the second test fails, since the sheet was already opened
					// above; at 1048575 both pass and sheet _2 starts, so each sheet holds 1048575
					// rows.
					if ( totalRecvRowCount++ % sheetRowMax == 0  &&  totalRecvRowCount >= sheetRowMax ) {
						excelUtils.addSheet(m_strTableName + "_" + (++sheetNo));
						excelUtils.addRowTitle(m_outColNameList);
					}
					
					excelUtils.addRowData(m_outColIdList, m_outColTypeList, rowArray.getJSONObject(i));
				}
				
				logger.debug("buildExcel Current recvCount: "+ totalRecvRowCount +",  totalRows: "+totalRows);
				ESShareUtils.setStatus(strUUID, this, "I/" + totalRows +"/"+ totalRecvRowCount);
				
				//check end loop
				if ( totalRecvRowCount >= totalRows )  break;
				rowArray = getNextScroll();
				if ( rowArray == null ) {
					System.err.println("rowArray is null for getNextScroll");
					break;
				}
				
				//check cancel
				if ( isStop() ) {
					logger.info("User reqeust stop. break.");
					break;
				}
			}
			
			// Each chained query gets fresh counters and its own scroll. Its section starts two
			// empty rows below the current position on the current sheet, while overflow sheets
			// are still named after this instance's table.
			for (ESUtils  addExcelESUtils : m_addExcelESUtilList)  {
				totalRecvRowCount = 0;
				totalRows = 0;
				rowArray = addExcelESUtils.openScroll(fetchSize);
				totalRows = addExcelESUtils.getTotalRows();
				
				while( true ) {
					if ( totalRecvRowCount == 0 ) {
						excelUtils.addEmptyRow(2);
						excelUtils.addCellMergedTitle(addExcelESUtils.m_outColNameList.size(), addExcelESUtils.m_strExcelTitle);
						excelUtils.addRowTitle(addExcelESUtils.m_outColNameList);
					}
					
					for (int i=0; i<rowArray.length(); i++) {
						if ( totalRecvRowCount++ % sheetRowMax == 0  &&  totalRecvRowCount >= sheetRowMax ) {
							excelUtils.addSheet(m_strTableName + "_" + (++sheetNo));
							excelUtils.addRowTitle(addExcelESUtils.m_outColNameList);
						}
						
						excelUtils.addRowData(addExcelESUtils.m_outColIdList, addExcelESUtils.m_outColTypeList, rowArray.getJSONObject(i));
					}
					
					logger.debug("buildExcel Current recvCount: "+ totalRecvRowCount +",  totalRows: "+totalRows);
					// Counts restart for each chained query, so the "I/" status reflects only the
					// section being read.
					ESShareUtils.setStatus(strUUID, this, "I/" + totalRows +"/"+ totalRecvRowCount);
					
					//check end loop
					if ( totalRecvRowCount >= totalRows )  break;
					rowArray = addExcelESUtils.getNextScroll();
					if ( rowArray == null ) {
						logger.info("rowArray is null for getNextScroll");
						break;
					}
					
					//check cancel
					if ( isStop() ) {
						logger.info("User reqeust stop. break.");
						break;
					}
				}//while
			}//for(addExcelESUtils)
			
			// A stop ends here without writing the file.
			if ( isStop() ) {
				ESShareUtils.setStatus(strUUID, this, "C/" + totalRows +"/"+ totalRecvRowCount);
				return  b_ret;
			}
			
			// rowArray holds the last page fetched, so null here means the final openScroll or
			// getNextScroll returned nothing.
			if ( rowArray != null  ) {
				excelUtils.make(uploadPath, excelFileName);
				ESShareUtils.setStatus(strUUID, this, "S/" + totalRows +"/"+ totalRecvRowCount);
				b_ret = true;
			} else {
				ESShareUtils.setStatus(strUUID, this, "F/" + totalRows +"/"+ totalRecvRowCount);
			}
		}
		catch (Exception e) {
			ESShareUtils.setStatus(strUUID, this, "F/" + totalRows +"/" + e.getMessage());
			logger.error("Exception-", e);
		}
		finally {
			// Runs on every path, including the early return after a stop.
			excelUtils.close();
		}
		
		return  b_ret;
	}
	
	
	/**
	 * Writes an already fetched hits array, given as JSON text, instead of querying, using the
	 * same output column lists; no status is published. Returns true once the file is made.
	 */
	public boolean  buildExcelDoc(String strUUID, String strJSon) {
		boolean  b_ret = false;
		int  sheetNo = 0;
		int  sheetRowMax = 1048575;
		String  uploadPath = System.getProperty("java.io.tmpdir");
		String  excelFileName = strUUID + ".xlsx";
		ExcelUtils  excelUtils = new ExcelUtils();
		long  totalWriteRowCount = 0;
		
		try {
			//init
			excelUtils.init();
			
			JSONArray  rowArray = new JSONArray(strJSon);
			for (int i=0; i<rowArray.length(); i++) {
				//new sheet at first row and every sheetRowMax rows
				if ( totalWriteRowCount++ % sheetRowMax == 0 ) {
					excelUtils.addSheet(m_strTableName + "_" + (++sheetNo));
					excelUtils.addRowTitle(m_outColNameList);
				}
				
				excelUtils.addRowData2(m_outColIdList, m_outColTypeList, rowArray.getJSONObject(i));
			}
			
			excelUtils.make(uploadPath, excelFileName);
			b_ret = true;
		}
		catch (Exception e) {
			logger.error("Exception-", e);
		}
		finally {
			excelUtils.close();
		}
		
		return  b_ret;
	}
	
	
	/**
	 * Must precede start(): stores the id and page size that run() uses, and publishes "W/UNK/0"
	 * so a poller finds a status before the thread begins.
	 */
	public  void  buildExcelPrepare(String strUUID, long  fetchSize) {
		m_excelUuid = strUUID;
		m_excelFetchSize = fetchSize;
		
		ESShareUtils.setStatus(strUUID, this, "W/UNK/0");
	}
	
	/**
	 * Thread entry point; the boolean result is dropped, so callers read the outcome from the
	 * published status.
	 */
	@Override
	public  void run() {
		buildExcelDoc(m_excelUuid, m_excelFetchSize);
	}
	
	
	/**
	 * Four prepared instances, the last three chained onto the first, produce one workbook named
	 * gxrx_summary.xlsx with four titled sections on shared sheets.
	 */
	public static void testMultiExcel() {
		String  esBaseUrl = "http://es-server.example:3102";
		
		ESUtils  esUtils1 = new ESUtils();
		ESUtils  esUtils2 = new ESUtils();
		ESUtils  esUtils3 = new ESUtils();
		ESUtils  esUtils4 = new ESUtils();
		
		//Gx
		String  outColIds1 = "StartTime,CCRIMessagesReceivedCount,CCAIFailureMessagesSentCount,CCRUMessagesReceivedCount,CCAUFailureMessagesSentCount,CCRTMessagesReceivedCount,CCATFailureMessagesSentCount,RARMessagesSentCount,RAAFailureMessagesReceivedCount";
		String  outColNames1 = "통계기준일시,CCRIMsgRecvCnt,CCAIFailMsgSendCnt,CCRUMsgRecvCnt,CCAUFailMsgSendCnt,CCRTMsgRecvCnt,CCATFailMsgSendCnt,RARMsgSendCnt,RAAFailMsgRecvCnt";
		String  outColTypes1 = "STRING,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER";
		String  strIndexType1 = "MySumDiameterMraPcefPeerStats-60min";
		
		//Rx
		String  outColIds2 = "StartTime,AARMessagesReceivedCount,AAAFailureMessagesSentCount,RARMessagesSentCount,RAAFailureMessagesReceivedCount,ASRMessagesSentCount,ASAFailureMessagesReceivedCount,STRMessagesReceivedCount,STAFailureMessagesSentCount";
		String  outColNames2 = "통계기준일시,AARMsgRecvCnt,AAAFailMsgSendCnt,RARMsgSendCnt,RAAFailMsgRecvCnt,ASRMsgSendCnt,ASAFailMsgRecvCnt,STRMsgRecvCnt,STAFailMsgSendCnt";
		String  outColTypes2 = "STRING,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER";
		String  strIndexType2 = "MySumDiameterMraAfPeerStats-60min";
		
		//Sh
		String  outColIds3 = "StartTime,SNRMessagesSentCount,SNAFailureMessagesReceivedCount,UDRMessagesSentCount,UDAFailureMessagesReceivedCount,PURMessagesSentCount,PUAFailureMessagesReceivedCount,PNRMessagesReceivedCount,PNAFailureMessagesSentCount";
		String  outColNames3 = "통계기준일시,SNRMsgSendCnt,SNAFailMsgRecvCnt,UDRMsgSendCnt,UDAFailMsgRecvCnt,PURMsgSendCnt,PUAFailMsgRecvCnt,PNRMsgRecvCnt,PNAFailMsgSendCnt";
		String  outColTypes3 = "STRING,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER";
		String  strIndexType3 = "MySumDiameterShPeerStats-60min";
		
		//Sy
		String  outColIds4 = "StartTime,SLRMessagesSentCount,SLAFailureMessagesReceivedCount,SNRMessagesReceivedCount,SNAFailureMessagesSentCount,STRMessagesSentCount,STAFailureMessagesReceivedCount";
		String  outColNames4 = "통계기준일시,SLRMsgSentCnt,SLAFailMsgRecvCnt,SNRMsgRecvCnt,SNAFailMsgSendCnt,STRMsgSend,STAFailMsgRecvCnt";
		String  outColTypes4 = "STRING,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER";
		String  strIndexType4 = "MySumDiameterSyPeerStats-60min";
		
		// All four use the same range and default column, so each covers the same day indexes of
		// its own table.
		esUtils1.prepare(esBaseUrl, outColIds1, outColNames1, outColTypes1, "StartTime", "2019-04-10 00:00", "2019-04-12 23:55", strIndexType1);
		esUtils2.prepare(esBaseUrl, outColIds2, outColNames2, outColTypes2, "StartTime", "2019-04-10 00:00", "2019-04-12 23:55", strIndexType2);
		esUtils3.prepare(esBaseUrl, outColIds3, outColNames3, outColTypes3, "StartTime", "2019-04-10 00:00", "2019-04-12 23:55", strIndexType3);
		esUtils4.prepare(esBaseUrl, outColIds4, outColNames4, outColTypes4, "StartTime", "2019-04-10 00:00", "2019-04-12 23:55", strIndexType4);

		esUtils1.addExcelTitle("Gx - DiameterMraPcefPeerStats");
		esUtils2.addExcelTitle("Rx - DiameterMraAfPeerStats");
		esUtils3.addExcelTitle("Sh - DiameterShPeerStats");
		esUtils4.addExcelTitle("Sy - DiameterSyPeerStats");
		
		esUtils1.addExcelESUtils(esUtils2);
		esUtils1.addExcelESUtils(esUtils3);
		esUtils1.addExcelESUtils(esUtils4);

		esUtils1.buildExcelDoc("gxrx_summary", 1000);
	}
	
	/**
	 * Exercises each mode against one prepared query: four graph shapes, one paged search, a
	 * blocking export, then a background export polled once a second.
	 */
	public static void main(String[] args) throws Exception {
		String  esBaseUrl = "http://es-server.example:3102";
		
		String  outColIds = "StartTime,SystemGroup,Name,eth0_in_bps,eth0_out_bps,eth0_in_pps,eth0_out_pps,eth1_in_bps,eth1_out_bps,eth1_in_pps,eth1_out_pps,eth2_in_bps,eth2_out_bps,eth2_in_pps,eth2_out_pps";
		String  outColNames = "통계기준일시,SystemGroup,Name,eth0_in_bps,eth0_out_bps,eth0_in_pps,eth0_out_pps,eth1_in_bps,eth1_out_bps,eth1_in_pps,eth1_out_pps,eth2_in_bps,eth2_out_bps,eth2_in_pps,eth2_out_pps";
		String  outColTypes = "STRING,STRING,STRING,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER,NUMBER";
		long    totalRows = 0;
		
		testMultiExcel();
		
		ESUtils  esUtils = new ESUtils();
		
		esUtils.prepare(esBaseUrl, outColIds, outColNames, outColTypes,  "StartTime", "2018-12-16 00:00", "2018-12-22 23:55","NetTraffic-5min");
		// PIE/COLVAL gives one slice per Name, summing the three in_bps columns.
		String  strJSon = esUtils.fetchGraphData("PIE", "StartTime", "COLVAL", "Name", "eth0_in_bps,eth1_in_bps,eth2_in_bps", 1000);
		System.out.println("fetchGraphData-PIE/COLVAL : " + strJSon);
		
		strJSon = esUtils.fetchGraphData("PIE", "StartTime", "COLNAME", "eth0_in_bps,eth0_in_pps", null, 1000);
		System.out.println("fetchGraphData-PIE/COLNAME: " + strJSon);
		
		strJSon = esUtils.fetchGraphData("LINE", "StartTime", "COLVAL", "Name", "eth0_in_bps", 1000);
		System.out.println("fetchGraphData-LINE/COLVAL : " + strJSon);
		
		strJSon = esUtils.fetchGraphData("LINE", "StartTime", "COLNAME", "eth0_in_bps,eth0_in_pps", null, 1000);
		System.out.println("fetchGraphData-LINE/COLNAME: " + strJSon);
		
		strJSon = esUtils.executeSearch(0, 200);
		if ( strJSon == null ) {
			System.out.println("executeSearch failed.");
			return;
		}
		
		totalRows = esUtils.getTotalRows();
		System.out.println("totalRows=" + totalRows);
		
		esUtils.buildExcelDoc("uuid_sample", 10000);
		
		String  strUuid = "stop_sample_" + DateUtils.getSysdateMilli();
		// A null status ends the polling loop, so the status has to be published here before
		// start().
		esUtils.buildExcelPrepare(strUuid, 1000);
		esUtils.start();
		
		String[]  statusArray;
		while( true ) {
			String   strStatus = ESShareUtils.getStatus(strUuid);
			if ( strStatus == null ) {
				System.out.println("strStatus is null.");
				return;
			}

			statusArray = strStatus.split("/");
			// C, S and F are the final codes buildExcelDoc sets; "W/UNK/0" and "I/..." keep
			// polling. Field 1 is the total and field 2 the received count.
			if ( statusArray[0].equals("C") || statusArray[0].equals("S") || statusArray[0].equals("F") )  break;
			
			System.out.println("Excel downloading.... total: "+ statusArray[1] +", recv: "+ statusArray[2]);
			try { Thread.sleep(1000); } catch(Exception e) { }
		}
		
		System.out.println("Excel download finish. result: " + statusArray[0]);
	}

}
