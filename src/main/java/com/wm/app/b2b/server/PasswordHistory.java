/*
 * Keeps a bounded list of past password entries whose size limit comes from the server property
 * watt.server.password.historyLength, read at construction and again by update. addPassword,
 * setHistoryValues and update all trim the list through removeExtraEntries, which sorts it and
 * drops entries from the front. The list also converts to and from Values arrays, with the
 * creation date formatted in the caller's locale.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.xform.DateTimeDT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates, Holds and modifies all the history of the past passwords.
 *
 */
public class PasswordHistory {

	/**
	 * Maximum list size, set to 0 when the property does not parse as a number; in that case any
	 * trim empties the list.
	 */
	private int              noOfEntriesToKeep;
	private List<PasswordEntry> listHistory;


	public PasswordHistory() {

		super();
		listHistory = new ArrayList<PasswordEntry>();
		setNumberOfEntries();
	}

	public List<PasswordEntry> getListHistory() {
	
		return listHistory;
	}

	public void setListHistory(List<PasswordEntry> listHistory) {
	
		// Copies the entries into the existing list rather than keeping the caller's list, and
		// does not trim to the limit.
		this.listHistory.clear();
		this.listHistory.addAll(listHistory);
	}

	public void addPassword(PasswordEntry entry) {
		
		if (!Strings.isEmpty(entry.getValue())) {

			this.listHistory.add(entry);
			removeExtraEntries();
		}
	}

	public Values[] getHistoryValues() {

		Values[] historyArray = new Values[this.listHistory.size()];
		Values v = null;
		int i = 0;
		for (PasswordEntry e : listHistory) {
			v = new Values();
			v.put("dateCreated", DateTimeDT.convertDate(e.getDateCreated(),
					"yyyy-MM-dd HH:mm:ss z", null, InvokeState
							.getCurrentLocale()));
			v.put("value", e.getValue());
			historyArray[i] = v;
			i++;
		}
		return historyArray;
	}

	/**
	 * Appends to the current entries rather than replacing them, then trims once after all are
	 * added; a null array only triggers the trim.
	 */
	public void setHistoryValues(Values[] historyArray) {
		PasswordEntry entry = null;
		if (historyArray != null) {
			for (Values history : historyArray) {
				entry = new PasswordEntry(history.getString("dateCreated"),
						history.getString("value"));
				this.listHistory.add(entry);
			}
		}
		removeExtraEntries();
	}

	public void update() {

		setNumberOfEntries();
		removeExtraEntries();
	}

	private void setNumberOfEntries() {

		try {
			noOfEntriesToKeep = Integer.parseInt(Config.getProperty("0",
					"watt.server.password.historyLength"));
		} catch (NumberFormatException nfe) {
			noOfEntriesToKeep = 0;
		}
	}

	private void removeExtraEntries() {

		int noOfPassowrdsInHistory 		  = this.listHistory.size();
		int noOfPasswordsToBeRemoved      = 0;

		// Example: with 5 entries and a limit of 3, the list is sorted, 2 entries are removed from
		// index 0, and the last 3 in sort order remain.
		if (noOfPassowrdsInHistory > noOfEntriesToKeep) {
			Collections.sort(this.listHistory);
			noOfPasswordsToBeRemoved  = noOfPassowrdsInHistory - noOfEntriesToKeep;
			for(int counter = 0; counter != noOfPasswordsToBeRemoved; counter++) { 
				this.listHistory.remove(0);
			}
		}
	}
}
