package com.privevik.cloud.paascommon.service;

import com.alibaba.fastjson.JSON;
import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.common.StringConstant;
import com.privevik.cloud.paascommon.dependencies.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Basic Service
 *
 */
public abstract class BaseService implements Service {
    private Properties properties;
    /** Current thread HttpServletRequest    */
    private ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
    /** Current thread response    */
    private ThreadLocal<HttpServletResponse> response = new ThreadLocal<HttpServletResponse>();
    private static Logger log = Logger.getLogger(BaseService.class.getName());

    /**
     * According to key Get a property value from the URL configuration file.
     * @param key
     * @return Returns the property corresponding to the key in this list.
     */
    protected String getProperty(String key) {
        // This is null until init has been called.
        if (this.properties == null) {
            return null;
        }

        return this.properties.getProperty(key);
    }

    /**
     * According to key Get a property value from the URL configuration file.
     * @param key
     * @param defaultValue
     * @return Returns the property corresponding to the key in this list, or the default value if no attribute is found.
     */
    protected String getProperty(String key, String defaultValue) {
        if (this.properties == null) {
            return defaultValue;
        }

        return this.properties.getProperty(key, defaultValue);
    }

    /**
     * Get current thread HttpServletRequest
     * @return The current thread HttpServletRequest
     */
    protected HttpServletRequest getRequest() {
        // This is only set while process is running on the current thread, and is null otherwise.
        return this.request.get();
    }

    /**
     * Get current thread response
     * @return The current thread response
     */
    protected HttpServletResponse getResponse() {
        return this.response.get();
    }

    @Override
    public final boolean init(Properties properties) {
        // The argument becomes the defaults of a new Properties object. getProperty falls back to
        // it, so later changes to the passed object still show through.
        this.properties = new Properties(properties);
        return this.internalInit(this.properties);
    }

    @Override
    public final void process(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
        // The request and response are kept per thread because one service instance handles
        // concurrent requests.
        this.request.set(httpServletRequest);
        this.response.set(httpServletResponse);
        try {
            this.internalProcess();
        } finally {
            // They are cleared even when internalProcess throws, so a pooled thread never carries
            // a stale request into the next call.
            this.request.remove();
            this.response.remove();
        }
    }

    @Override
    public abstract String getUrlPattern();

    /**
     * Initialize this class
     * @param properties
     * @return Initialized successfully
     */
    protected abstract boolean internalInit(Properties properties);

    /**
     * Process services
     * @throws IOException
     * @throws ServletException
     */
    protected abstract void internalProcess() throws IOException, ServletException ;
    
    /**
	 * @return true if the processing runs inside a transaction, otherwise false
	 */
	public Boolean isNeedTransation() {
		// The default is true. Subclasses return false so that UserMgrFilter calls them without
		// starting a transaction.
		return true;
	}

	/**
         * responseOut
         * @param responseObject 
         */
    protected void responseOutWithJson(Object responseObject) {
        HttpServletResponse httpServletResponse = this.getResponse();
        PrintWriter out = null;
        if (httpServletResponse != null) {
            // The encoding must be set before getWriter, because the writer's charset is fixed
            // when it is obtained.
            httpServletResponse.setCharacterEncoding("UTF-8");
            httpServletResponse.setContentType(StringConstant.APPLICATION_JSON_UTF8);
            try {
                out = httpServletResponse.getWriter();
                out.append(JSON.toJSONString(responseObject));
            } catch (IOException e) {
            	log.log(Level.WARNING,"responseOutWithJson error",e);
            } finally {
                if (out != null) {
                    // Closing the writer commits the response, so only one JSON body can be
                    // written per request.
                    out.close();
                }
            }
        }
    }

    /**
     * Obtain the String type request parameters based on the key value
     * @param paramKey
     * @return String type request parameters
     */
    protected String getStringParam(String paramKey) {
        HttpServletRequest httpServletRequest = this.getRequest();
        if (httpServletRequest != null) {
            return httpServletRequest.getParameter(paramKey);
        }

        return null;
    }

    /**
     * Obtain the Long type request parameters based on the key value
     * @param paramKey
     * @return Long type request parameters
     */
    protected Long getLongParam(String paramKey) {
        String param = this.getStringParam(paramKey);
        if (param == null) {
            return null;
        }

        // A missing parameter gives null. An empty or non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(param);
    }

    /**
     * Obtain the integer request parameters based on the key value
     * @param paramKey
     * @return integer request parameters
     */
    protected Integer getIntegerParam(String paramKey) {
        String param = this.getStringParam(paramKey);
        if (param == null) {
            return null;
        }
        return Integer.parseInt(param);
    }

    /**
     * Obtain Boolean type request parameters based on key value
     * @param paramKey
     * @return Boolean type request parameters
     */
    protected Boolean getBooleanParam(String paramKey) {
        String param = this.getStringParam(paramKey);
        if (param == null) {
            return null;
        }

        // The result is true only for "true" in any case. Every other value gives false.
        return Boolean.valueOf(param);
    }

    /**
     * Obtain path variable. With the configurable webContext, the number is increased by 1
     * @param number
     * @return result
     */
    protected String getPathVariable(int number) {
        // The URI "/ctx/users/5" splits to ["", "ctx", "users", "5"]. Without webContext, number 2
        // gives "users"; with webContext set, it gives "5". An index beyond the segments throws
        // ArrayIndexOutOfBoundsException.
        String requestUri = this.getRequest().getRequestURI();
        String[] path = requestUri.split("/");
        if(StringUtils.isEmpty(properties.getProperty(PropertyConstant.WEB_CONTEXT))){
            return path[number];
        }
        return path[number+1];
    }

    /**
     * Obtain the String type request parameters list based on the key value
     * @param paramKey
     * @return String type request parameter list
     */
    protected List<String> getStringParameterValues(String paramKey) {
        String[] result = this.getRequest().getParameterValues(paramKey);
        if (result == null) {
            return null;
        } else {
            // The list is fixed-size and backed by the parameter array.
            return Arrays.asList(result);
        }
    }

    /**
     * The request body of the request is parsed into an entity class
     * @param <T>
     * @return result
     */
    public <T> T getRequestBody(Class clazz) throws IOException {
    	// The body can be read only once per request. Lines are joined without separators, so line
    	// breaks inside JSON strings are lost.
    	BufferedReader br = this.getRequest().getReader();
        String str = "";
        StringBuffer bf = new StringBuffer();
        while((str = br.readLine()) != null){
        	bf.append(str);
        }
        return (T)JSON.parseObject(bf.toString(),clazz);
    }
}
