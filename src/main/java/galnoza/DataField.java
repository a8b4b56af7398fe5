package galnoza;

/**
 * One field of a data file line: its name, the value read, how it is used (yes, no, entity,
 * date), the operator and operand that filter or compute it, its type (text, date, numeric) and
 * its mode.
 */
final class DataField {
	private String m_name;
	private String m_value;
	private String m_use;
	private String m_operator;
	private String m_operand;
	private String m_type;
	private String m_mode;

	DataField(String p_name, String p_value, String p_use, String p_operator,
			String p_operand, String p_type, String p_mode) {
		m_name = p_name;
		m_value = p_value;
		m_use = p_use;
		m_operator = p_operator;
		m_operand = p_operand;
		m_type = p_type;
		m_mode = p_mode;
	}

	final String getName() {
		return m_name;
	}

	final void setName(String p_name) {
		m_name = p_name;
	}

	final String getValue() {
		return m_value;
	}

	final void setValue(String p_value) {
		m_value = p_value;
	}

	final String getUse() {
		return m_use;
	}

	final void setUse(String p_use) {
		m_use = p_use;
	}

	final String getOperator() {
		return m_operator;
	}

	final void setOperator(String p_operator) {
		m_operator = p_operator;
	}

	final String getOperand() {
		return m_operand;
	}

	final void setOperand(String p_operand) {
		m_operand = p_operand;
	}

	final String getType() {
		return m_type;
	}

	final void setType(String p_type) {
		m_type = p_type;
	}

	final String getMode() {
		return m_mode;
	}

	final void setMode(String p_mode) {
		m_mode = p_mode;
	}
}
