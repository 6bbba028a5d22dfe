/*
 * Data holder with a year, month label, usage text, date and an int type, with constants TYPE_YEAR
 * and TYPE_MONTH.
 */
package com.ralvavan.rskompas;

import java.util.Calendar;

public class UsageItem {

	int year;
	public String month;
	public String usageInfo;
	public int type;
	public Calendar date;
	static public final int TYPE_YEAR = 0;
	static public final int TYPE_MONTH = 1;
	
}
