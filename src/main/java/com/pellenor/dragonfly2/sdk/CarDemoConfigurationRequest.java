/*
 * Holds car demo settings, most with defaults and the URL and UDP fields unset, so a request can
 * carry any subset of them.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.Locale;

/**
 * Car demo configuration request; not all fields may be present in the request
 * 
 *
 */
public class CarDemoConfigurationRequest 
{
	public Boolean enabled = true;
	public Integer car_version = 1;
	public Integer speed = 100;
	public Double proximity_on = 0.5;
	public Double proximity_off = 0.1;
	public Integer position_check_interval = 100;
	public Integer movement_lock_time = 10000;
	
	public String url_override; 
	public String udp_server_host;
	public Integer udp_server_port;
	 
	@Override
	public String toString() {
		// Locale.US keeps the decimal point, so proximity_on 0.5 prints as 0.50; url_override is
		// left out, and a null udp_server_port prints as null.
		return String.format(Locale.US, "enabled: %b, car_version: %d, speed: %d, "
				+ "proximity_off: %.2f, proximity_on: %.2f, position_check_interval: %d, movement_lock_time: %d, "
				+ "udp_server_host %s, udp_server_port %d",
				enabled, car_version, speed, proximity_off, proximity_on, position_check_interval, 
				movement_lock_time, udp_server_host, udp_server_port);
	}
}
