package com.privevik.cloud.paascommon.service;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * service
 *
 */
public interface Service {
	
	/**
	 * @return URL match pattern
     */
	String getUrlPattern();
	
	/**
	 * @return true if the processing runs inside a transaction, otherwise false
	 */
	Boolean isNeedTransation();
    
    /**
     * Initialize this class
     * @param properties
     * @return Initialized successfully
     */
    boolean init(Properties properties);
    
    /**
     * Process message
     * @param httpServletRequest 
     * @param httpServletResponse 
     * @throws IOException
     * @throws ServletException
     */
    void process(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException;

}
