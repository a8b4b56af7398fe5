/*
 * Checked exception that carries a numeric formula error code. Creating one reports it at once:
 * the constructor calls the overridden printStackTrace. That method writes the number to standard
 * error and, when EtlRun is in debug mode with a level of 0 or more, a text for codes 1 to 41.
 * getErrorNumber exposes the code to package code.
 */
package galnoza;

public final class EtlFormulaException extends Exception {

	/**
	 * The only constructor overwrites this default, so 0 appears only when 0 is passed in.
	 */
	private int m_errorNumber = 0;

	// Constructor with the specific error number
	public EtlFormulaException(int p_errorNumber) {
		this.m_errorNumber = p_errorNumber;

		// Print the generated error
		printStackTrace();
	}

	// The error number, shown by the window's formula preview
	final int getErrorNumber() {
		return this.m_errorNumber;
	}

	/**
	 * Replaces the inherited trace output entirely: no stack frames are printed, only the code
	 * and, in debug mode, its text.
	 */
	@Override
	public final void printStackTrace() {
		System.err.println("Error number: " + this.m_errorNumber);

		// Any level of 0 or above passes, so in debug mode the text appears unless the level is
		// negative.
		if (EtlRun.isDebugMode()
				&& EtlRun.getDebugLevel() >= 0) {
			// Codes are tested one by one with no else, and at most one branch matches; codes
			// outside 1 to 41, such as 0 or 42, print only the number line.
			if (this.m_errorNumber == 1) {
				System.err.println("There are too much fields in the line");
			}
			if (this.m_errorNumber == 2) {
				System.err.println("Trouble with Like operator");
			}
			if (this.m_errorNumber == 3) {
				System.err.println("Trouble with Unlike operator");
			}
			if (this.m_errorNumber == 4) {
				System.err.println("Regex parsed is wrong");
			}
			if (this.m_errorNumber == 5) {
				System.err.println("Trouble with part");
			}
			if (this.m_errorNumber == 6) {
				System.err.println("Trouble with date");
			}
			if (this.m_errorNumber == 7) {
				System.err.println("Trouble with entity");
			}
			// Codes 8, 10, 12 and 14 report a failed comparison of the raw data against an
			// operand.
			if (this.m_errorNumber == 8) {
				System.err
						.println("Raw data date is not greater than operand");
			}
			// Several codes share a text: 9, 11, 13 and 15 all print the date-not-valid line, and
			// 7 and 20 both print the entity line, so only the number line tells them apart.
			if (this.m_errorNumber == 9) {
				System.err.println("Raw data date is not valid");
			}
			if (this.m_errorNumber == 10) {
				System.err
						.println("Raw data is not greater than or equal to operand");
			}
			if (this.m_errorNumber == 11) {
				System.err.println("Raw data date is not valid");
			}
			if (this.m_errorNumber == 12) {
				System.err.println("Raw data date is not lesser than operand");
			}
			if (this.m_errorNumber == 13) {
				System.err.println("Raw data date is not valid");
			}
			if (this.m_errorNumber == 14) {
				System.err
						.println("Raw data date is not lesser than or equal to operand");
			}
			if (this.m_errorNumber == 15) {
				System.err.println("Raw data date is not valid");
			}
			// Codes 16 to 41 each name one formula function, from Plus to If.
			if (this.m_errorNumber == 16) {
				System.err.println("Trouble with Plus function");
			}
			if (this.m_errorNumber == 17) {
				System.err.println("Trouble with Minus function");
			}
			if (this.m_errorNumber == 18) {
				System.err.println("Trouble with Divide function");
			}
			if (this.m_errorNumber == 19) {
				System.err.println("Trouble with Multiply function");
			}
			if (this.m_errorNumber == 20) {
				System.err.println("Trouble with entity");
			}
			if (this.m_errorNumber == 21) {
				System.err.println("Trouble with Max function");
			}
			if (this.m_errorNumber == 22) {
				System.err.println("Trouble with Min function");
			}
			if (this.m_errorNumber == 23) {
				System.err.println("Trouble with Avg function");
			}
			if (this.m_errorNumber == 24) {
				System.err.println("Trouble with Dist function");
			}
			if (this.m_errorNumber == 25) {
				System.err.println("Trouble with Round function");
			}
			if (this.m_errorNumber == 26) {
				System.err.println("Trouble with Ceil function");
			}
			if (this.m_errorNumber == 27) {
				System.err.println("Trouble with Floor function");
			}
			if (this.m_errorNumber == 28) {
				System.err.println("Trouble with Square function");
			}
			if (this.m_errorNumber == 29) {
				System.err.println("Trouble with Pow function");
			}
			if (this.m_errorNumber == 30) {
				System.err.println("Trouble with Exp function");
			}
			if (this.m_errorNumber == 31) {
				System.err.println("Trouble with Log function");
			}
			if (this.m_errorNumber == 32) {
				System.err.println("Trouble with Asin function");
			}
			if (this.m_errorNumber == 33) {
				System.err.println("Trouble with Sin function");
			}
			if (this.m_errorNumber == 34) {
				System.err.println("Trouble with Acos function");
			}
			if (this.m_errorNumber == 35) {
				System.err.println("Trouble with Cos function");
			}
			if (this.m_errorNumber == 36) {
				System.err.println("Trouble with Atan function");
			}
			if (this.m_errorNumber == 37) {
				System.err.println("Trouble with Tan function");
			}
			if (this.m_errorNumber == 38) {
				System.err.println("Trouble with Inv function");
			}
			if (this.m_errorNumber == 39) {
				System.err.println("Trouble with Abs function");
			}
			if (this.m_errorNumber == 40) {
				System.err.println("Trouble with Substr function");
			}
			if (this.m_errorNumber == 41) {
				System.err.println("Trouble with If function");
			}
		}
	}
}
