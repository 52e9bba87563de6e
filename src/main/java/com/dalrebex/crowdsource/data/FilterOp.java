package com.dalrebex.crowdsource.data;

/**
 * One filter of a data dump: the value field compared with a value. Gson writes these fields as
 * they are into the query.
 */
public class FilterOp {

	/**
	 * Gson writes these field names into the query, so renaming a field changes the query.
	 */
	String name;
	String op;
	String value;

	public FilterOp(String name, String op, String value) {
		this.name = name;
		this.op = op;
		this.value = value;
	}
}
