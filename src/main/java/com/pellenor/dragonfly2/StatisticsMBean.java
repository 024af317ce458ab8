package com.pellenor.dragonfly2;

/**
 * Interface definition for Statistics class
 */
public interface StatisticsMBean {
	/**
	 * Attributes exposed over JMX through the Statistics bean.
	 */
	String getInfo();
	Long getLogLevel();
	void setLogLevel(Long logLevel);
}
