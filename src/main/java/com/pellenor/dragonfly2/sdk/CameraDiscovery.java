package com.pellenor.dragonfly2.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The CameraDiscovery class can scan for cameras connected to the current computer.
 * 
 * <pre>
 * {@code
 * import com.pellenor.dragonfly2.sdk.CameraDiscovery;
 *
 * public class Example {
 *    
 *     public static void main(String[] args) {
 *         CameraDiscovery.listCameras().forEach(cam -> System.out.println(cam));
 *         CameraDiscovery.listCameras().forEach(System.out::println);
 *     }
 * }
 * }
 * </pre>
 */

public class CameraDiscovery {
	
	/**
	 * Returns a list of cameras connected to this computer.
	 * 
	 * @return A list of cameras
	 */
	public static List<String> listCameras() {
		
		List<String> result = new ArrayList<String>();
		
		try {
			// Runs the GStreamer device monitor and scrapes its text output; if the tool is
			// missing the IOException yields an empty list.
			Process p = Runtime.getRuntime().exec("gst-device-monitor-1.0 Video/Source");
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line = "";
			// Lines are rejoined with "\n" so the multi-line pattern below can match across them.
			while ((line = reader.readLine()) != null) {
			    builder.append(line + "\n");
			}

			// Matches the exact layout "Device found:", a blank line, then a tab and "name  :";
			// any change in the tool's spacing yields no matches.
			Pattern p1 = Pattern.compile("Device found:\n\n\tname  :(.*)");
			Matcher m1 = p1.matcher(builder.toString());
			
			while (m1.find()) result.add(m1.group(1).trim());
			
		} catch (IOException e) {
			DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Could not obtain list of cameras "+ e.toString());
		}
		
		// Empty, never null, when no camera was found or the command failed.
		return result;
	}

}
