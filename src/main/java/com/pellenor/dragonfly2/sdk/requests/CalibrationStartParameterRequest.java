package com.pellenor.dragonfly2.sdk.requests;

import java.util.ArrayList;

/**
 * Data transfer object class for calibration start parameters
 *
 */
public class CalibrationStartParameterRequest {
	/**
	 * The distance between printed calibration pattern and the camera you want to use
	 * as a basis for intrinsic camera calibration. Must be greater than 0.
	 * <br /><br />
	 * Mandatory? Yes.
	 */
	public Integer hdist;
	/**
	 * true if you want to use the build-in intrinsic assistant. Otherwise false.
	 * <br /><br />
	 * Format: boolean. <br />
	 * Mandatory? No.
	 */
	public Boolean useAssistant;
	/**
	 * true if the fisheye model should be used. Otherwise false.
	 * <br /><br />
	 * Format: boolean. <br />
	 * Mandatory? No.
	 */
	public Boolean useFisheyeModel;
	/**
	 * Width and height in pixels, the calibration should be done. As an array.
	 * <br /><br />
	 * Format: array. <br />
	 * Mandatory? No.
	 */
	public ArrayList<Integer> useResolution;  
}
