package com.solvalio.pdf.annot.ui;

/*
 *  This class holds three object references, which all start out as the same object.
 * 	
 */
public class StateHolder {
	private Object first;
	private Object second;
	private Object third;
	
	/**
	 * All three slots start as the same object until one is set on its own.
	 */
	public StateHolder(Object o) {
		first = o;
		second = o;
		third = o;
	}
	
	public void setFirst(Object first) {
		this.first = first;
	}
	public void setSecond(Object second) {
		this.second = second;
	}
	public void setThird(Object third) {
		this.third = third;
	}
	public Object getFirst() {
		return first;
	}
	public Object getSecond() {
		return second;
	}
	public Object getThird() {
		return third;
	}
	
	
}
