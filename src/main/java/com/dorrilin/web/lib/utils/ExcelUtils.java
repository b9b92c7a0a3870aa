/*
 * Builds one .xlsx workbook row by row: init creates the workbook, addSheet starts a sheet and
 * resets the row counter, and each add method writes at m_rowNo and then advances it. Calls must
 * come in the order init, addSheet, then rows, make to write the file, and close last.
 */
package com.dorrilin.web.lib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//.xlsx writer of ESUtils.buildExcelDoc. streaming (SXSSF): a sheet may reach 1,048,575 rows
public class ExcelUtils {
	protected static final Logger logger = LoggerFactory.getLogger(ExcelUtils.class);
	
	/**
	 * Null until init runs, and set back to null by close.
	 */
	protected SXSSFWorkbook  m_workbook = null;
	protected SXSSFSheet     m_sheet = null;
	/**
	 * Index of the next row to create on the current sheet; addSheet resets it to 0.
	 */
	protected int            m_rowNo = 0;
	
	public void  init() {
		m_workbook = new SXSSFWorkbook();
	}
	
	public void  addSheet(String strSheetName) {
		m_sheet = m_workbook.createSheet(strSheetName);
		m_rowNo = 0;
	}
	
	//title cell merged across columnCount columns
	public void  addCellMergedTitle(int columnCount, String strTitle) {
		m_sheet.createRow(m_rowNo).createCell(0).setCellValue(strTitle);
		// A width of 0 or 1 skips the merge, since that range would span only one cell.
		if ( columnCount > 1 )  m_sheet.addMergedRegion(new CellRangeAddress(m_rowNo, m_rowNo, 0, columnCount - 1));
		m_rowNo++;
	}
	
	public void  addRowTitle(List<String> colNameList) {
		Row  row = m_sheet.createRow(m_rowNo++);
		for (int i=0; i<colNameList.size(); i++)  row.createCell(i).setCellValue(colNameList.get(i));
	}
	
	//a search hit: values come from its _source
	public void  addRowData(List<String> colIdList, List<String> colTypeList, JSONObject hitJObj) {
		addRowData2(colIdList, colTypeList, hitJObj.getJSONObject("_source"));
	}
	
	//a row that holds the values itself. NUMBER column -> numeric cell, others text, missing value -> empty cell
	public void  addRowData2(List<String> colIdList, List<String> colTypeList, JSONObject rowJObj) {
		Row  row = m_sheet.createRow(m_rowNo++);
		for (int i=0; i<colIdList.size(); i++) {
			String  strColId = colIdList.get(i);
			// A key that is absent or holds JSON null gets no cell, so that cell stays empty.
			if ( rowJObj.isNull(strColId) )  continue;
			
			Cell  cell = row.createCell(i);
			// optDouble gives NaN when the value can't be read as a number: "12" becomes 12.0, but
			// "abc" becomes NaN and falls back to text.
			double  numValue = rowJObj.optDouble(strColId);
			// Columns past the end of colTypeList are written as text.
			if ( i < colTypeList.size()  &&  colTypeList.get(i).equals("NUMBER")  &&  !Double.isNaN(numValue) )  cell.setCellValue(numValue);
			else  cell.setCellValue(rowJObj.optString(strColId));
		}
	}
	
	public void  addEmptyRow(int count) {
		// Skipped indices get no Row object, so they show as blank rows.
		m_rowNo += count;
	}
	
	public void  make(String strDir, String strFileName) throws IOException {
		File  file = new File(strDir, strFileName);
		try (FileOutputStream  out = new FileOutputStream(file)) {
			m_workbook.write(out);
		}
		logger.info("Excel file made: " + file.getPath());
	}
	
	public void  close() {
		try {
			if ( m_workbook != null )  m_workbook.close();
		} catch(Exception e) {
			logger.error("Exception-", e);
		}
		m_workbook = null;
	}
}
