/*
 * Holds one result name, given at construction and replaceable later through the setter.
 */
package com.bellevan.exampl.model;

public class AllOrNone {
	public AllOrNone(String resultname) {
		super();
		this.resultname = resultname;
	}
	String resultname;
	public String getResultname() {
		return resultname;
	}
	public void setResultname(String resultname) {
		this.resultname = resultname;
	}
}
