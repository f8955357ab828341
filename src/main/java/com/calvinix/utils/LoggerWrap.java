/*
 * Hands out named microlog4android loggers and configures the shared root logger the first time it
 * has no appenders. The appender check is repeated inside a synchronized method, so concurrent
 * first calls configure it only once.
 */
package com.calvinix.utils;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvinix.activities.CalviNixActivity;

public class LoggerWrap {

	public static Logger getLogger(Class<?> clazz){
		if(clazz == null){ throw new IllegalArgumentException("The clazz must not be null.");}

		if(LoggerFactory.getLogger().getNumberOfAppenders() < 1){
			 
			configureLogger();
			
		}
		
		return LoggerFactory.getLogger(clazz.getName());
	}

	private synchronized static void configureLogger() {
		if(LoggerFactory.getLogger().getNumberOfAppenders() < 1){
			CommonUtils.configureLogger(CalviNixActivity.isMainThread);
		}
	}
}
