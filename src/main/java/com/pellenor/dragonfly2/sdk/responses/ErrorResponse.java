package com.pellenor.dragonfly2.sdk.responses;

import spark.Response;

/**
 * Error body of a REST call: {"status": "error", "message": "..."}. The constructors that take
 * the Spark response set its HTTP status to 400; the response itself is not kept, so Gson can
 * serialise this object.
 */
public class ErrorResponse {

	public String status = "error";
	public String message;

	public ErrorResponse(String message) {
		this.message = message;
	}

	public ErrorResponse(Response response) {
		response.status(400);
	}

	public ErrorResponse(Response response, String message) {
		this(response);
		this.message = message;
	}

	/**
	 * Appends a line to the message.
	 */
	public void add(String line) {
		// With no message yet the line is used alone; otherwise lines join by newline, so adding
		// "a" then "b" yields "a", a newline, "b".
		message = message == null ? line : message + "\n" + line;
	}
}
