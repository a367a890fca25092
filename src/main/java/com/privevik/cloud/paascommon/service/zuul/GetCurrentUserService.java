/*
 * Returns the session's current user as JSON and, when asked or when the tenant differs, first
 * reloads it from the server by user name and tenant and saves it back to the session.
 */
package com.privevik.cloud.paascommon.service.zuul;

import com.privevik.cloud.paascommon.common.HttpResponseHandler;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.LoginUtils;
import com.privevik.cloud.paascommon.vo.SimpleUser;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 用户信息
 *
 */
public class GetCurrentUserService extends BaseService {
    @Override
    public String getUrlPattern() {
        return "/*/iam/users/current," +
                "/iam/users/current";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {

        HttpServletRequest request = getRequest();
        HttpSession session = request.getSession();

        SimpleUser currentUser = LoginUtils.getUserInfo(session);

        if (currentUser == null) {
            HttpResponseHandler.code500Handle(getResponse(), "未登录或登录超时。msg = session中的simpleUser为null");
            return;
        }

        Long tenantId = getLongParam("tenantId");
        Boolean reload = getBooleanParam("reload");
        // A missing reload parameter means false.
        if (reload == null) {
            reload = false;
        }

        // Example: the session tenant is 3 and tenantId=5 is passed, so reload becomes true; with
        // tenantId=3 or no tenantId the cached user is returned.
        if (!reload) {
            Long currentTenantId = currentUser.getCurrentTenantId();

            if (tenantId != null
                    && !tenantId.equals(currentTenantId)
            ) {
                reload = true;
            }
        }

        if (reload) {
            String userName = currentUser.getUserName();
            // With an explicit reload=true and no tenantId parameter, a null tenant id is passed
            // to the server lookup.
            currentUser = LoginUtils.getUserInfoFromServer(userName, tenantId);
            // The reloaded user replaces the session copy, so later requests see the new tenant.
            LoginUtils.saveUserSession(session, currentUser);
        }

        responseOutWithJson(currentUser);
    }



}
