package com.torbetro.sbm;

// One document row of CustomAdapter.
public class CustomArraylist {
	private String doc;

	public CustomArraylist(String doc) {
		this.doc = doc;
	}

	public String getDoc() {
		return doc;
	}
}
