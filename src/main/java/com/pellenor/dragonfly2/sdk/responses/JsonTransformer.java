/*
 * Spark calls render with each route's return value, which is serialised by one Gson instance kept
 * per transformer.
 */
package com.pellenor.dragonfly2.sdk.responses;

import com.google.gson.Gson;

import spark.ResponseTransformer;

/**
 * Renders a route's result as JSON.
 */
public class JsonTransformer implements ResponseTransformer {

	private final Gson gson = new Gson();

	@Override
	public String render(Object model) {
		return gson.toJson(model);
	}
}
