/*
 * Exercises ESUtils search paging, search conditions, chart data and Excel export against one
 * Elasticsearch node that is started once for the whole class on a free port. Every ESUtils comes
 * from newESUtils with the end fixed at 2018-12-18 23:55, so d6 at 23:58 never shows in any
 * expected result. The export tests read the workbook back from the temporary directory as the
 * uuid plus .xlsx and check the ESShareUtils status string, both after a direct build and after
 * running ESUtils as a thread.
 */
package com.dorrilin.web.lib.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

//ESUtils against a real Elasticsearch 6.8 node (EsNode) holding 5 rows in 2018-12-16..18 and one past the range
public class ESUtilsTest {

	/**
	 * Shared by all tests; the node lives from startNode to stopNode.
	 */
	private static EsNode  m_node;
	private static String  m_esBaseUrl;
	/**
	 * Columns requested in the search tests; eth1_in_bps exists only on d1.
	 */
	private static final String  OUT_COL_IDS = "StartTime,SystemGroup,Name,eth0_in_bps,eth0_in_pps,eth1_in_bps";
	
	@BeforeAll
	public static void startNode() throws Exception {
		int  port;
		// Opening and at once closing a socket on port 0 gets a free port number from the system
		// for the node to use.
		try (ServerSocket  socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		m_node = new EsNode(port);
		m_esBaseUrl = "http://localhost:" + port;
		// Each document goes into an index named by its day, so these calls create indexes for
		// 2018-12-16, 17 and 18; d4 to d6 lack SystemGroup, which the null tests rely on.
		m_node.addDoc("NetTraffic", "d1", "{\"StartTime\":\"2018-12-16 10:00:00.000\",\"SystemGroup\":\"G1\",\"Name\":\"ServerA\",\"eth0_in_bps\":10,\"eth0_in_pps\":1,\"eth1_in_bps\":100}");
		m_node.addDoc("NetTraffic", "d2", "{\"StartTime\":\"2018-12-16 11:00:00.000\",\"SystemGroup\":\"G1\",\"Name\":\"ServerB\",\"eth0_in_bps\":20,\"eth0_in_pps\":2}");
		m_node.addDoc("NetTraffic", "d3", "{\"StartTime\":\"2018-12-17 10:00:00.000\",\"SystemGroup\":\"G2\",\"Name\":\"ServerA\",\"eth0_in_bps\":30,\"eth0_in_pps\":3}");
		m_node.addDoc("NetTraffic", "d4", "{\"StartTime\":\"2018-12-17 11:00:00.000\",\"Name\":\"ServerB\",\"eth0_in_bps\":40,\"eth0_in_pps\":4}");
		m_node.addDoc("NetTraffic", "d5", "{\"StartTime\":\"2018-12-18 10:00:00.000\",\"Name\":\"ServerA\",\"eth0_in_bps\":50,\"eth0_in_pps\":5}");
		m_node.addDoc("NetTraffic", "d6", "{\"StartTime\":\"2018-12-18 23:58:00.000\",\"Name\":\"ServerC\",\"eth0_in_bps\":60,\"eth0_in_pps\":6}");
	}
	
	@AfterAll
	public static void stopNode() throws Exception {
		m_node.close();
	}
	
	/**
	 * Only the columns and the start vary between tests; the range column StartTime, the end and
	 * NetTraffic stay fixed, and prepare must succeed before any search.
	 */
	private static ESUtils  newESUtils(String strOutColIds, String strOutColNames, String strOutColTypes, String strFromDt) {
		ESUtils  esUtils = new ESUtils();
		assertTrue(esUtils.prepare(m_esBaseUrl, strOutColIds, strOutColNames, strOutColTypes, "StartTime", strFromDt, "2018-12-18 23:55", "NetTraffic"));
		return  esUtils;
	}
	
	/**
	 * The _id of each hit, in order, so order and paging can be compared.
	 */
	private static List<String>  ids(String strJSon) {
		List<String>  idList = new ArrayList<String>();
		JSONArray  rowArray = new JSONArray(strJSon);
		for (int i=0; i<rowArray.length(); i++)  idList.add(rowArray.getJSONObject(i).getString("_id"));
		return  idList;
	}
	
	private static List<String>  values(JSONArray jArray, String strKey) {
		List<String>  valueList = new ArrayList<String>();
		for (int i=0; i<jArray.length(); i++)  valueList.add(jArray.getJSONObject(i).get(strKey).toString());
		return  valueList;
	}
	
	//column 0 of every row of every sheet, "-" for a row that is not there
	private static List<String>  firstColumn(String strUUID) throws Exception {
		List<String>  cellList = new ArrayList<String>();
		File  file = new File(System.getProperty("java.io.tmpdir"), strUUID + ".xlsx");
		try (XSSFWorkbook  workbook = new XSSFWorkbook(file)) {
			for (Sheet sheet : workbook) {
				cellList.add(sheet.getSheetName());
				for (int i=0; i<=sheet.getLastRowNum(); i++)  cellList.add(sheet.getRow(i) == null || sheet.getRow(i).getCell(0) == null ? "-" : sheet.getRow(i).getCell(0).getStringCellValue());
			}
		}
		// Deleted once read, so the export file does not stay in the temporary directory.
		file.delete();
		return  cellList;
	}
	
	@Test
	public void prepareListsOneIndexPerDayAcrossMonthEnd() {
		ESUtils  esUtils = new ESUtils();
		
		assertTrue(esUtils.prepare("http://localhost:9200", "StartTime", "time", "STRING", "StartTime", "2018-11-29 00:00", "2018-12-02 23:55", "NetTraffic-5min"));
		// The start day, the end day and every day in between, across the month end, joined by
		// commas; the NetTraffic-5min argument does not appear in the list.
		assertEquals("2018-11-29,2018-11-30,2018-12-01,2018-12-02", esUtils.m_strIndexes);
	}
	
	@Test
	public void executeSearchPagesHitsInRangeNewestFirst() {
		ESUtils  esUtils = newESUtils(OUT_COL_IDS, null, null, "2018-12-16 00:00");
		
		// Newest StartTime first, and d6 past the end is not counted, so the total is 5.
		assertEquals(List.of("d5", "d4", "d3", "d2", "d1"), ids(esUtils.executeSearch(0, 10)));
		assertEquals(5, esUtils.getTotalRows());
		// The arguments act as offset and size: skipping two hits gives the third and fourth
		// newest.
		assertEquals(List.of("d3", "d2"), ids(esUtils.executeSearch(2, 2)));
	}
	
	@Test
	public void executeSearchAppliesConditions() {
		ESUtils  esUtils = newESUtils(OUT_COL_IDS, null, null, "2018-12-16 00:00");
		// LIKE ignores case, so SERVERA finds ServerA; with bps of at least 20, d1 (10) drops out,
		// leaving d5 and d3.
		assertTrue(esUtils.addSearchCondition("AND", "Name", "LIKE", "SERVERA"));
		esUtils.addSearchCondition("AND", "eth0_in_bps", "gte", "20");
		assertEquals(List.of("d5", "d3"), ids(esUtils.executeSearch(0, 10)));
		
		esUtils = newESUtils(OUT_COL_IDS, null, null, "2018-12-16 00:00");
		// The OR conditions form one group that the AND applies to: (serverb or bps under 15)
		// gives d1, d2 and d4, and NOTNULL on SystemGroup drops d4.
		esUtils.addSearchCondition("OR", "Name", "LIKE", "serverb");
		esUtils.addSearchCondition("OR", "eth0_in_bps", "lt", "15");
		esUtils.addSearchCondition("AND", "SystemGroup", "NOTNULL", null);
		assertEquals(List.of("d2", "d1"), ids(esUtils.executeSearch(0, 10)));
		
		esUtils = newESUtils(OUT_COL_IDS, null, null, "2018-12-16 00:00");
		// ISNULL keeps d4 and d5, and != ServerA leaves d4.
		esUtils.addSearchCondition("AND", "SystemGroup", "ISNULL", null);
		esUtils.addSearchCondition("AND", "Name", "!=", "ServerA");
		assertEquals(List.of("d4"), ids(esUtils.executeSearch(0, 10)));
		
		// Returns false on an ESUtils that was never prepared.
		assertFalse(new ESUtils().addSearchCondition("AND", "Name", "LIKE", "a"));
	}
	
	@Test
	public void fetchGraphDataSumsOverScrollPages() {
		ESUtils  esUtils = newESUtils(OUT_COL_IDS, null, null, "2018-12-16 00:00");
		
		// Pages of 2 hits are summed over the whole scroll: ServerA 10+1+30+3+50+5 = 99, ServerB
		// 20+2+40+4 = 66; maps are compared because slice order is not fixed.
		JSONArray  jArray = new JSONArray(esUtils.fetchGraphData("PIE", "StartTime", "COLVAL", "Name", "eth0_in_bps,eth0_in_pps", 2));
		assertEquals(Map.of("ServerA", 99, "ServerB", 66), Map.of(jArray.getJSONObject(0).getString("tgt_name"), jArray.getJSONObject(0).getInt("yval"), jArray.getJSONObject(1).getString("tgt_name"), jArray.getJSONObject(1).getInt("yval")));
		
		// COLNAME makes each listed column a slice: eth0 10+20+30+40+50 = 150, and eth1 is 100
		// from d1 alone.
		jArray = new JSONArray(esUtils.fetchGraphData("PIE", "StartTime", "COLNAME", "eth0_in_bps,eth1_in_bps", null, 2));
		assertEquals(Map.of("eth0_in_bps", 150, "eth1_in_bps", 100), Map.of(jArray.getJSONObject(0).getString("tgt_name"), jArray.getJSONObject(0).getInt("yval"), jArray.getJSONObject(1).getString("tgt_name"), jArray.getJSONObject(1).getInt("yval")));
		
		// LINE gives one point per hit, oldest first: xval is StartTime, tgt_name the Name value,
		// yval the column.
		jArray = new JSONArray(esUtils.fetchGraphData("LINE", "StartTime", "COLVAL", "Name", "eth0_in_bps", 2));
		assertEquals(List.of("2018-12-16 10:00:00.000", "2018-12-16 11:00:00.000", "2018-12-17 10:00:00.000", "2018-12-17 11:00:00.000", "2018-12-18 10:00:00.000"), values(jArray, "xval"));
		assertEquals(List.of("ServerA", "ServerB", "ServerA", "ServerB", "ServerA"), values(jArray, "tgt_name"));
		assertEquals(List.of("10", "20", "30", "40", "50"), values(jArray, "yval"));
		
		jArray = new JSONArray(esUtils.fetchGraphData("LINE", "StartTime", "COLNAME", "eth0_in_bps,eth0_in_pps", null, 2));
		// Two points per hit, both at that hit's StartTime; within a hit the pps value comes
		// before the bps value.
		assertEquals(List.of("1", "10", "2", "20", "3", "30", "4", "40", "5", "50"), values(jArray, "yval"));
		assertEquals("2018-12-16 10:00:00.000", jArray.getJSONObject(0).getString("xval"));
	}
	
	@Test
	public void buildExcelDocWritesEveryHitAndAddedSections() throws Exception {
		// Ids, titles and types line up by position, and NUMBER columns are expected as numeric
		// cells.
		ESUtils  esUtils = newESUtils("StartTime,Name,eth0_in_bps", "time,name,bps", "STRING,STRING,NUMBER", "2018-12-16 00:00");
		ESUtils  addESUtils = newESUtils("Name,eth0_in_pps", "name,pps", "STRING,NUMBER", "2018-12-16 00:00");
		// The added ESUtils brings its own condition and title and is written below the main part
		// of the same sheet.
		addESUtils.addSearchCondition("AND", "Name", "LIKE", "ServerA");
		addESUtils.addExcelTitle("ServerA rows");
		esUtils.addExcelESUtils(addESUtils);
		
		// With pages of 2, both parts need several pages; the final status S/3/3 matches the three
		// hits of the added part, not the five of the main one.
		assertTrue(esUtils.buildExcelDoc("es_test", 2));
		assertEquals("S/3/3", ESShareUtils.getStatus("es_test"));
		
		File  file = new File(System.getProperty("java.io.tmpdir"), "es_test.xlsx");
		try (XSSFWorkbook  workbook = new XSSFWorkbook(file)) {
			// Row 0 is the sheet title and row 1 the column titles, so row 2 is d5, whose bps is
			// the number 50; the added title row at A10 comes after two empty rows.
			Row  row = workbook.getSheet("NetTraffic_1").getRow(2);
			assertEquals(CellType.NUMERIC, row.getCell(2).getCellType());
			assertEquals(50.0, row.getCell(2).getNumericCellValue());
			assertEquals("A1:C1", workbook.getSheet("NetTraffic_1").getMergedRegion(0).formatAsString());
			assertEquals("A10:B10", workbook.getSheet("NetTraffic_1").getMergedRegion(1).formatAsString());
		}
		//one sheet, titles once, though each part takes more than one scroll page
		assertEquals(Arrays.asList("NetTraffic_1", "NetTraffic", "time", "2018-12-18 10:00:00.000", "2018-12-17 11:00:00.000",
				"2018-12-17 10:00:00.000", "2018-12-16 11:00:00.000", "2018-12-16 10:00:00.000",
				"-", "-", "ServerA rows", "name", "ServerA", "ServerA", "ServerA"), firstColumn("es_test"));
	}
	
	@Test
	public void buildExcelDocWritesGridRows() throws Exception {
		// A non-ASCII column title checks that it survives into the sheet unchanged.
		ESUtils  esUtils = newESUtils("Name,eth0_in_bps", "이름,bps", "STRING,NUMBER", "2018-12-16 00:00");
		
		// Rows come from JSON text instead of a search; both the number 10 and the string 2.5
		// become numeric cells, and the second row's missing Name leaves no cell.
		assertTrue(esUtils.buildExcelDoc("grid_test", "[{\"Name\":\"sv1\",\"eth0_in_bps\":10}, {\"eth0_in_bps\":\"2.5\"}]"));
		
		File  file = new File(System.getProperty("java.io.tmpdir"), "grid_test.xlsx");
		try (XSSFWorkbook  workbook = new XSSFWorkbook(file)) {
			Sheet  sheet = workbook.getSheet("NetTraffic_1");
			assertEquals("bps", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(1).getCellType());
			assertEquals(10.0, sheet.getRow(1).getCell(1).getNumericCellValue());
			assertEquals(2.5, sheet.getRow(2).getCell(1).getNumericCellValue());
		}
		assertEquals(List.of("NetTraffic_1", "이름", "sv1", "-"), firstColumn("grid_test"));
	}
	
	@Test
	public void backgroundExportReportsStatusAndStops() throws Exception {
		ESUtils  esUtils = newESUtils("StartTime", "time", "STRING", "2018-12-16 00:00");
		// No status exists before buildExcelPrepare, which sets W/UNK/0 before the thread runs.
		assertNull(ESShareUtils.getStatus("bg_test"));
		esUtils.buildExcelPrepare("bg_test", 2);
		assertEquals("W/UNK/0", ESShareUtils.getStatus("bg_test"));
		// ESUtils runs the export as a thread, and join waits until the status is final.
		esUtils.start();
		esUtils.join();
		assertEquals("S/5/5", ESShareUtils.getStatus("bg_test"));
		assertEquals(7, firstColumn("bg_test").size()); //1 sheet: name, title row and 5 rows
		
		esUtils = newESUtils("StartTime", "time", "STRING", "2018-12-16 00:00");
		esUtils.buildExcelPrepare("bg_stop_test", 2);
		// Stopping before start still lets one page of 2 in: the status ends as C/5/2, with a
		// total of 5 and 2 received.
		esUtils.setStop();
		esUtils.start();
		esUtils.join();
		assertEquals("C/5/2", ESShareUtils.getStatus("bg_stop_test"));
		
		esUtils = newESUtils("StartTime", "time", "STRING", "2018-12-15 00:00"); //no index for 2018-12-15
		esUtils.buildExcelPrepare("bg_fail_test", 2);
		esUtils.start();
		esUtils.join();
		// The missing index makes the export end with a status that starts with F/.
		assertTrue(ESShareUtils.getStatus("bg_fail_test").startsWith("F/"));
	}
}
