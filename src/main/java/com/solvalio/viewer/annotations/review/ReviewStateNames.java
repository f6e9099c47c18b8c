package com.solvalio.viewer.annotations.review;

import com.solvalio.pdf.stream.ErrorMessages;

/**
 * The names shown for the review and marked states of a note (State entry): Accepted, Rejected,
 * Cancelled, Completed, None, Marked, Unmarked.
 */
public class ReviewStateNames {
	public static String getStateName(String state) {
		// Null gives an empty name. Otherwise the message key is "State" plus the state, such as
		// StateAccepted.
		return state == null ? "" : ErrorMessages.Messages.getString("State" + state); //$NON-NLS-1$
	}
}
