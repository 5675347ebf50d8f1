package com.ibm.rtc.meetings.ui;

import java.util.Comparator;

/**
 * Orders toolbar contributions by display order, lowest first.
 */
public class GlobalActionsOrderComparator implements Comparator<PresentationContribution> {

	public int compare(PresentationContribution a, PresentationContribution b) {
		// Compares rather than subtracts, so orders such as MAX_VALUE and -1 cannot overflow.
		// Equal orders give 0.
		return a.getDisplayOrder() < b.getDisplayOrder() ? -1 : a.getDisplayOrder() == b.getDisplayOrder() ? 0 : 1;
	}
}
