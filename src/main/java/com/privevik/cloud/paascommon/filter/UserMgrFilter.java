/*
 * Sends each request to the first user, password or role service whose URL pattern matches the
 * request URI, in the order in which serviceMap is iterated. When a service matches, that service
 * writes the response and the filter chain is not continued. When no service matches, the request
 * passes to the next filter unchanged. init fills serviceMap through addService, and doFilter only
 * reads that map. Services that ask for a transaction run inside JDBCPoolUtils start, commit and
 * rollback calls.
 */
package com.privevik.cloud.paascommon.filter;

import com.privevik.cloud.paascommon.service.Service;
import com.privevik.cloud.paascommon.service.usermgr.AppCodeListService;
import com.privevik.cloud.paascommon.service.usermgr.PwdChangeByUserService;
import com.privevik.cloud.paascommon.service.usermgr.PwdChangeService;
import com.privevik.cloud.paascommon.service.usermgr.RoleAuthService;
import com.privevik.cloud.paascommon.service.usermgr.RoleListService;
import com.privevik.cloud.paascommon.service.usermgr.RoleResIdsService;
import com.privevik.cloud.paascommon.service.usermgr.RoleResListService;
import com.privevik.cloud.paascommon.service.usermgr.UserDelLogicService;
import com.privevik.cloud.paascommon.service.usermgr.UserListService;
import com.privevik.cloud.paascommon.service.usermgr.UserSaveService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;
import com.privevik.cloud.paascommon.utils.PathMatchUtils;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * User management servlet filter
 *
 */
public class UserMgrFilter extends AbstractServiceFilter implements Filter {
	private Properties properties;
	static Logger log = Logger.getLogger("log");

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		properties = PropertiesUtils.getProperties();
		// Each addService call puts a service into the inherited serviceMap, and doFilter looks
		// services up by the keys of that map.
		addService(new UserSaveService());
		addService(new UserDelLogicService());
		addService(new UserListService());
		addService(new PwdChangeService());
		addService(new PwdChangeByUserService());
		addService(new RoleAuthService());
		addService(new AppCodeListService());
		addService(new RoleListService());
		addService(new RoleResIdsService());
		addService(new RoleResListService());
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		String uri = request.getRequestURI();
		for(Map.Entry<String, Service>  entry : serviceMap.entrySet()) {
			if (PathMatchUtils.match(entry.getKey(),uri)) {
				// The encoding is set before the service reads any parameter or body, because the
				// servlet API ignores it once the request has been read.
				request.setCharacterEncoding("UTF-8");
				Service service = entry.getValue();
				// A transactional service runs between startTransaction and commit. Any exception
				// it throws causes a rollback and then goes on to the container.
				if(service.isNeedTransation()) {
					try {
						JDBCPoolUtils.startTransaction();
						service.process(request, (HttpServletResponse)servletResponse);
						JDBCPoolUtils.commit();
					} catch (Exception e) {
						JDBCPoolUtils.rollback();
						throw e;
					} 
				}else {
					service.process(request, (HttpServletResponse)servletResponse);
				}
				// Returning here stops a second matching service from running and keeps the
				// request from reaching the rest of the chain.
				return;
			}
		}
		// Reached only when no registered pattern matched the URI.
		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {
	}

	
}
