/*
 * Names the keywords found in a CMap program as public string constants, so that code matching
 * them against parsed tokens spells them one way.
 */
package com.solvalio.pdf.objects;

public class CMapOperators {
	/**
	 * Each BEGIN_ keyword opens a section of entries and the matching END_ keyword closes it; in a
	 * CMap the entry count precedes the begin keyword.
	 */
	public static final String BEGIN_BFCHAR = "beginbfchar";
	public static final String END_BFCHAR = "endbfchar";
	public static final String BEGIN_BFRANGE = "beginbfrange";
	public static final String END_BFRANGE = "endbfrange";
	public static final String BEGIN_CODESPACERANGE = "begincodespacerange";
	public static final String END_CODESPACERANGE = "endcodespacerange";
	public static final String BEGIN_CIDRANGE = "begincidrange";
	public static final String END_CIDRANGE = "endcidrange";
	public static final String BEGIN_CIDCHAR = "begincidchar";
	public static final String END_CIDCHAR = "endcidchar";
	public static final String BEGIN_NOTDEFRANGE = "beginnotdefrange";
	public static final String END_NOTDEFRANGE = "endnotdefrange";
	public static final String BEGIN_NOTDEFCHAR = "beginnotdefchar";
	public static final String END_NOTDEFCHAR = "endnotdefchar";
	/**
	 * Unlike the others, WMode is a dictionary key rather than an operator, and keeps its
	 * capitals.
	 */
	public static final String WMODE = "WMode";
	public static final String USECMAP = "usecmap";
	public static final String END_CMAP = "endcmap";
}
