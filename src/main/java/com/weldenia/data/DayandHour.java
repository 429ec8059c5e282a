/*
 * Pairs a display label with an int value, both set by the constructor.
 */
package com.weldenia.data;

public class DayandHour {

	public String displayMember;
	public int valueMember;
	public DayandHour(String displayMember,int valueMember){
		this.displayMember=displayMember;
		this.valueMember=valueMember;
	}
}
