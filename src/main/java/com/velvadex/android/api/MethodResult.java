package com.velvadex.android.api;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reply of an API call: its output, status and errors. As a SAX handler it builds them from an XML
 * reply, whose document element holds output, status and errors elements.
 *
 * A result has failed when it is incomplete, the HTTP code is not 200, there are errors, or a
 * status is given that is not "1". A missing status is no failure.
 */
public class MethodResult extends DefaultHandler {
	private OutputNode output;
	private OutputNode status;
	private OutputNode errors;
	private final int httpStatusCode;
	private boolean complete;
	private final List<String> errorList = new ArrayList<String>();

	// XML parsing state: the open elements and their text
	private final LinkedList<OutputNode> openNodes = new LinkedList<OutputNode>();
	private final LinkedList<StringBuilder> openTexts = new LinkedList<StringBuilder>();
	private final OutputNode document = new OutputNode("");

	/**
	 * A failed result with the given message as its only error.
	 */
	public MethodResult(String errorMessage, int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
		this.complete = true;
		errorList.add(errorMessage);
	}

	/**
	 * A result to be filled by the reader this is handed to as content handler.
	 */
	public MethodResult(XMLReader reader) {
		this.httpStatusCode = HttpStatus.SC_OK;
	}

	/**
	 * @param complete whether the reply was read to its end
	 */
	public MethodResult(OutputNode output, OutputNode status, OutputNode errors, int httpStatusCode, boolean complete) {
		this.httpStatusCode = httpStatusCode;
		setParts(output, status, errors, complete);
	}

	private void setParts(OutputNode output, OutputNode status, OutputNode errors, boolean complete) {
		this.output = output;
		this.status = status;
		this.errors = errors;
		this.complete = complete;
		for (OutputNode error : errors.getChildren()) {
			if (error.getValue() != null) {
				errorList.add(error.getValue());
			}
		}
		String statusValue = status.getValue();
		if (errorList.isEmpty() && statusValue != null && !"1".equals(statusValue)) {
			errorList.add(MMFAPI.STATUS_TAG + "=" + statusValue);
		}
	}

	public boolean hasFailed() {
		return !complete || httpStatusCode != HttpStatus.SC_OK || !errorList.isEmpty();
	}

	/**
	 * @return the error texts, empty when there are none
	 */
	public List<String> getErrors() {
		return errorList;
	}

	public OutputNode getOutput() {
		return output;
	}

	public int getHttpResponseCode() {
		return httpStatusCode;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		OutputNode node = new OutputNode(qName);
		(openNodes.isEmpty() ? document : openNodes.getLast()).addChild(node);
		openNodes.add(node);
		openTexts.add(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!openTexts.isEmpty()) {
			openTexts.getLast().append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = openTexts.removeLast().toString().trim();
		OutputNode node = openNodes.removeLast();
		if (text.length() > 0) {
			node.setValue(text);
		}
	}

	@Override
	public void endDocument() {
		OutputNode root = document.getChildrenCount() > 0 ? document.getChildren().get(0) : document;
		setParts(root.find(MMFAPI.OUTPUT_TAG), root.find(MMFAPI.STATUS_TAG), root.find(MMFAPI.ERRORS_TAG), true);
	}
}
