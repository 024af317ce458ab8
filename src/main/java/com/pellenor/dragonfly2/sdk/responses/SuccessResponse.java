package com.pellenor.dragonfly2.sdk.responses;

/**
 * Body of a REST call that succeeded: {"status": "success"}.
 */
public class SuccessResponse {

	/**
	 * Field initialiser, so every instance carries success without further setup.
	 */
	public String status = "success";
}
