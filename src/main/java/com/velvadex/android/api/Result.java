package com.velvadex.android.api;

/**
 * Outcome of a create call: the key of the created object or the server's first error.
 */
public class Result {
	private boolean successful;
	private String resultKey;
	private String errorMessage;

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public String getResultKey() {
		return resultKey;
	}

	public void setResultKey(String resultKey) {
		this.resultKey = resultKey;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
