package galnoza;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Converts the first sheet of an .xls file into a tab-separated text file beside it, whose name
 * is the .xls name with xls replaced by txt.
 */
final class ExcelConverter {

	private ExcelConverter() {
	}

	// Returns the text file written, or null when the .xls can not be read or the text not written
	static File convert(File p_xls, DataSourceLoader p_loader) {
		String dateFormat = p_loader != null && p_loader.getDateFormat() != null
				? p_loader.getDateFormat() : FileLoader.DATE_FORMATS[0];
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		File text = new File(p_xls.getParentFile(), p_xls.getName().replace("xls", "txt"));
		try (InputStream in = new FileInputStream(p_xls);
				HSSFWorkbook workbook = new HSSFWorkbook(in);
				PrintWriter out = new PrintWriter(text)) {
			Sheet sheet = workbook.getSheetAt(0);
			for (Row row : sheet) {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < row.getLastCellNum(); i++) {
					if (i > 0) {
						line.append('\t');
					}
					Cell cell = row.getCell(i);
					if (cell == null) {
						continue;
					}
					CellType type = cell.getCellType() == CellType.FORMULA
							? cell.getCachedFormulaResultType() : cell.getCellType();
					if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
						line.append(sdf.format(cell.getDateCellValue()));
					} else if (type == CellType.NUMERIC) {
						line.append(BigDecimal.valueOf(cell.getNumericCellValue())
								.stripTrailingZeros().toPlainString());
					} else if (type == CellType.STRING) {
						line.append(cell.getStringCellValue());
					} else if (type == CellType.BOOLEAN) {
						line.append(cell.getBooleanCellValue());
					}
				}
				out.println(line);
			}
			return text;
		} catch (IOException | RuntimeException e) {
			if (EtlRun.isVerbose()) {
				System.out.println("Can not convert " + p_xls + ": " + e);
			}
			return null;
		}
	}
}
