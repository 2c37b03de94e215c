package com.velvadex.android.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Types of a request to the API: a request, its response, a chain of requests and the listener
 * that gets the chain's last response. Requests block, so they run off the UI thread.
 */
public class ApiRequest {

	public interface MMFAPIRequest {
		MMFAPIResponse execute();
	}

	public interface OnCompleteListener {
		void onComplete(MMFAPIRequestChain chain, MMFAPIResponse response);
	}

	/**
	 * Outcome of one request. The server status is 1 when the server reported success.
	 */
	public static class MMFAPIResponse {
		private int httpCode;
		private Exception serverException;
		private int serverStatus;
		private Object data;

		public int getHttpCode() {
			return httpCode;
		}

		public void setHttpCode(int httpCode) {
			this.httpCode = httpCode;
		}

		public Exception getServerException() {
			return serverException;
		}

		public void setServerException(Exception serverException) {
			this.serverException = serverException;
		}

		public int getServerStatus() {
			return serverStatus;
		}

		public void setServerStatus(int serverStatus) {
			this.serverStatus = serverStatus;
		}

		/**
		 * @param failed true when the server reported a failure
		 */
		public void setServerStatus(boolean failed) {
			this.serverStatus = failed ? 0 : 1;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}
	}

	/**
	 * Runs a start request, then for each transition in turn the request it makes of the previous
	 * response. A transition returning null ends the chain.
	 */
	public static class MMFAPIRequestChain {

		public interface MMFAPITransition {
			MMFAPIRequest transition(MMFAPIResponse prevMMFAPIOutput);
		}

		private MMFAPIRequest startRequest;
		private final List<MMFAPITransition> transitions = new ArrayList<MMFAPITransition>();
		private volatile boolean cancelled;

		public void setStartMMFAPIRequest(MMFAPIRequest request) {
			this.startRequest = request;
		}

		public void addTransition(MMFAPITransition transition) {
			transitions.add(transition);
		}

		/**
		 * Stops the steps not yet run; the listener is not called for a cancelled chain.
		 */
		public void cancelRequest() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Runs the chain on the calling thread and returns the last response (null when cancelled
		 * before the first request).
		 */
		public MMFAPIResponse run() {
			MMFAPIResponse response = null;
			MMFAPIRequest request = startRequest;
			for (int i = 0; request != null && !cancelled; i++) {
				response = request.execute();
				request = i < transitions.size() && !cancelled ? transitions.get(i).transition(response) : null;
			}
			return response;
		}
	}
}
