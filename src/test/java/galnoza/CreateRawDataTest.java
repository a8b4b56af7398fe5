/*
 * Checks how the loader turns one ';'-separated line into field values, and which error number it
 * gives when it rejects the line. Each case builds a fresh loader with the date format dd/MM/yyyy
 * HH:mm:ss and five base fields, then appends the extra field descriptions. It registers that
 * loader as the current one, so createRawData reads that date format. It then feeds the line
 * through compute, which answers 0 or the EtlFormulaException's number. computed then reads the
 * value left on the last field, so it only makes sense after a compute call.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// The rules that decide whether a line is inserted and what its computed fields hold
class CreateRawDataTest {
	/**
	 * Five values for the five base fields, with the date in the loader's format; amount 12.5 and
	 * qty 3 are field3 and field4 in the formulas below.
	 */
	private static final String LINE = "alpha;10/01/2024 12:30:00;12.5;3;ok";
	/**
	 * Replaced on each compute call, so computed always reads the fields of the most recent call.
	 */
	private DataSourceLoader m_loader;

	/**
	 * Computes the line with the fields name, when, amount, qty, status, then the extra fields
	 * described (name|use|operator|operand|type); answers the error number, 0 when none.
	 */
	private int compute(String p_line, String... p_extraFields) throws Exception {
		// A new loader on each call keeps extra fields from earlier cases out of the fields list.
		m_loader = new DataSourceLoader(false);
		m_loader.setDateFormat("dd/MM/yyyy HH:mm:ss");
		// Must come before createRawData, which takes its date format from the registered loader,
		// not from m_loader directly.
		TestSupport.setCurrentLoader(m_loader);
		TestSupport.addFields(m_loader, "name|entity|none|none|text", "when|date|none|none|date",
				"amount|yes|none|none|numeric", "qty|yes|none|none|numeric",
				"status|yes|none|none|text");
		TestSupport.addFields(m_loader, p_extraFields);
		try {
			m_loader.createRawData(p_line, 1, false);
			return 0;
		} catch (EtlFormulaException e) {
			return e.getErrorNumber();
		}
	}

	// The value computed for the last field
	private String computed() {
		// The extra field is added last, so it holds the computed value; with no extras this is
		// status.
		return ((DataField) m_loader.getFields().get(m_loader.getFields().size() - 1)).getValue();
	}

	@Test
	void filtersRejectLinesWithTheirErrorNumber() throws Exception {
		// like keeps "a" and rejects "b" with 2; unlike rejects a match with 3. Two values more
		// than there are fields give 1, and a blank entity gives 20.
		assertEquals(0, compute(LINE + ";a", "s|yes|like|a|text"));
		assertEquals(2, compute(LINE + ";b", "s|yes|like|a|text"));
		assertEquals(0, compute(LINE + ";a", "s|yes|unlike|b|text"));
		assertEquals(3, compute(LINE + ";b", "s|yes|unlike|b|text"));
		assertEquals(1, compute(LINE + ";extra;more"));
		assertEquals(20, compute(LINE.replace("alpha", " ")));
	}

	@Test
	void datesAreCheckedAgainstTheFormatAndTheOperand() throws Exception {
		// A date not in the set format gives 6.
		assertEquals(6, compute(LINE.replace("10/01/2024 12:30:00", "2024-01-10")));
		// The operands are midnight on the 9th and on the 11th, around the line's 10th at 12:30.
		// Each operator passes on one side and gives its own number on the other: gt 8, geq 10, lt
		// 12, leq 14. An unparsable operand gives 9.
		String before = "|09/01/2024 00:00:00|date";
		String after = "|11/01/2024 00:00:00|date";
		String line = LINE + ";10/01/2024 12:30:00";
		assertEquals(0, compute(line, "w|yes|gt" + before));
		assertEquals(8, compute(line, "w|yes|gt" + after));
		assertEquals(9, compute(line, "w|yes|gt|junk|date"));
		assertEquals(0, compute(line, "w|yes|geq" + before));
		assertEquals(10, compute(line, "w|yes|geq" + after));
		assertEquals(0, compute(line, "w|yes|lt" + after));
		assertEquals(12, compute(line, "w|yes|lt" + before));
		assertEquals(0, compute(line, "w|yes|leq" + after));
		assertEquals(14, compute(line, "w|yes|leq" + before));
	}

	@Test
	void partFormulasComputeFromTheLineOrGiveTheirErrorNumber() throws Exception {
		// 12.5 + 3 = 15.5. Using field1 ("alpha") as a number gives 16.
		assertEquals(0, compute(LINE, "total|yes|part|plus(field3;field4)|numeric"));
		assertEquals("15.5", computed());
		assertEquals(16, compute(LINE, "total|yes|part|plus(field3;field1)|numeric"));
		// 12.5 >= 10 gives big and 3 < 10 gives small; == against the text field gives 41.
		assertEquals(0, compute(LINE, "size|yes|part|if(field3>=10;big;small)|text"));
		assertEquals("big", computed());
		assertEquals(0, compute(LINE, "size|yes|part|if(field4>=10;big;small)|text"));
		assertEquals("small", computed());
		assertEquals(41, compute(LINE, "size|yes|part|if(field1==10;big;small)|text"));
		// substr(field1;0;3) on "alpha" gives "alp"; a non-numeric start gives 40.
		assertEquals(0, compute(LINE, "short|yes|part|substr(field1;0;3)|text"));
		assertEquals("alp", computed());
		assertEquals(40, compute(LINE, "short|yes|part|substr(field1;a;3)|text"));
		// "1,4" on "abcdef" gives "bcd", characters 1 to 3. An end of 9 past the 3 characters of
		// "abc" gives 5.
		assertEquals(0, compute(LINE + ";abcdef", "code|yes|part|1,4|text"));
		assertEquals("bcd", computed());
		assertEquals(5, compute(LINE + ";abc", "code|yes|part|1,9|text"));
		// No match gives 4. On "b7" the optional group does not match, and the digit group gives
		// "7".
		assertEquals(4, compute(LINE + ";abc", "code|yes|part|regex([0-9]+)|text"));
		assertEquals(0, compute(LINE + ";b7", "code|yes|part|regex((a)?b([0-9]))|text"));
		assertEquals("7", computed());
		assertEquals(0, compute(LINE + ";abc", "code|yes|part|uppercase|text"));
		assertEquals("ABC", computed());
		// line_number gives "2" for the 1 passed to createRawData.
		assertEquals(0, compute(LINE, "lineno|yes|part|line_number|numeric"));
		assertEquals("2", computed());
		// round(12.5) gives 13; rounding text gives 25.
		assertEquals(0, compute(LINE, "r|yes|part|round(field3)|numeric"));
		assertEquals("13", computed());
		assertEquals(25, compute(LINE, "r|yes|part|round(field1)|numeric"));
	}

	@Test
	void floatPrecisionRoundsComputedValues() throws Exception {
		m_loader = new DataSourceLoader(false);
		// With the default precision the sum 12.3456 + 3 keeps all four decimals.
		compute(LINE.replace("12.5", "12.3456"), "total|yes|part|plus(field3;field4)|numeric");
		assertEquals("15.3456", computed());
		m_loader.setFloatPrecision("2");
		// The same line again, on the loader compute built, now rounded to 2 decimals; either
		// decimal separator is accepted.
		m_loader.createRawData(LINE.replace("12.5", "12.3456"), 1, false);
		assertTrue(computed().matches("15[.,]35"), computed());
	}
}
