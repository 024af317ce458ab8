package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.util.Date;

/**
 * This is an implementation of the MBean class 'Statistics'.
 * These are the attributes and operation that can be accessed from the outside.
 */
public class Statistics implements StatisticsMBean {
	/**
	 * Set when the bean is created, which is class loading of DragonflyApp.
	 */
	private Date mStartDateTime = new Date();

	@Override
	public String getInfo() { return (String.format("Version %s, started %s", DragonflySdkUtils.version, mStartDateTime.toString())); }

	@Override
	public Long getLogLevel() { return ((long) DragonflyConfig.LOG_LEVELS.indexOf(DragonflySdkUtils.defaultLogger.getLevel())); }

	@Override
	public void setLogLevel(Long logLevel) { DragonflySdkUtils.defaultLogger.setLevel(DragonflyConfig.LOG_LEVELS.get(logLevel.intValue())); }
}
