package com.pellenor.dragonfly2.sdk;

/**
 * Envelope around every site server answer: the outcome ("done" or "error") as status and as
 * state, the body as message and as data, and the HTTP code (0 when the request never reached
 * the server).
 */
class ApiResponse {
	String data;
	String status;
	String state;
	String message;
	int code;

	ApiResponse(String data, String status, String message, Integer code) {
		// Gson does not call this constructor, so objects it parses get none of these defaults.
		this.data = data != null ? data : message;
		this.status = status;
		this.state = status;
		this.message = message;
		this.code = code != null ? code : 0;
	}
}
