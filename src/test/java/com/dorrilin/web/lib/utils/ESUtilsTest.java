package com.dorrilin.web.lib.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

public class ESUtilsTest {

	@Test
	public void prepareListsOneIndexPerDayAcrossMonthEnd() {
		ESUtils  esUtils = new ESUtils();
		
		assertTrue(esUtils.prepare("http://localhost:9200", "StartTime", "time", "STRING", "StartTime", "2018-11-29 00:00", "2018-12-02 23:55", "NetTraffic-5min"));
		assertEquals("2018-11-29,2018-11-30,2018-12-01,2018-12-02", esUtils.m_strIndexes);
	}
	
	@Test
	public void buildExcelDocWritesGridRows() throws Exception {
		ESUtils  esUtils = new ESUtils();
		esUtils.prepare("http://localhost:9200", "Name,eth0_in_bps", "이름,bps", "STRING,NUMBER", "StartTime", "2018-12-16 00:00", "2018-12-16 23:55", "NetTraffic");
		
		assertTrue(esUtils.buildExcelDoc("grid_test", "[{\"Name\":\"sv1\",\"eth0_in_bps\":10}, {\"eth0_in_bps\":\"2.5\"}]"));
		
		File  file = new File(System.getProperty("java.io.tmpdir"), "grid_test.xlsx");
		try (XSSFWorkbook  workbook = new XSSFWorkbook(file)) {
			Sheet  sheet = workbook.getSheet("NetTraffic_1");
			assertEquals("이름", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("bps", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("sv1", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(1).getCellType());
			assertEquals(10.0, sheet.getRow(1).getCell(1).getNumericCellValue());
			assertEquals(null, sheet.getRow(2).getCell(0));
			assertEquals(2.5, sheet.getRow(2).getCell(1).getNumericCellValue());
		}
		file.delete();
	}
}
