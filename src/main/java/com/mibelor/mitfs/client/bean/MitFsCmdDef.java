/*
 * Holds two-character codes as public string constants, REQ_* for requests and RES_* for
 * responses; the two groups can share a value.
 */
package com.mibelor.mitfs.client.bean;

public class MitFsCmdDef {

	public static final String REQ_01 = "01";

	public static final String REQ_02 = "02";

	public static final String REQ_11 = "11";

	public static final String REQ_13 = "13";

	/**
	 * Has the same value as REQ_01, so a bare "01" does not say which group it belongs to.
	 */
	public static final String RES_01 = "01";

	public static final String RES_00 = "00";

	public static final String RES_12 = "12";

	public static final String RES_14 = "14";

	public static final String RES_99 = "99";

	public static final String RES_78 = "78";

	public static final String RES_79 = "79";
}
