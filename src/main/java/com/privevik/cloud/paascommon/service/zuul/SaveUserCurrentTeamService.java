/*
 * Switches the session user's current tenant, but only in a debug session; otherwise it returns
 * without writing anything. The tenant id is path variable 5. Without a tenantName parameter the
 * id is treated as an external user id: the user is synced through LoginUtils.syncCtyunUser and
 * the returned tenant and user ids are stored. With a tenantName the id must be a number that
 * appears in the user's tenant list before the switch is saved. Neither branch writes a response
 * body.
 */
package com.privevik.cloud.paascommon.service.zuul;

import com.privevik.cloud.paascommon.common.HttpResponseHandler;
import com.privevik.cloud.paascommon.common.StringConstant;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.AccessControlUtils;
import com.privevik.cloud.paascommon.utils.LoginUtils;
import com.privevik.cloud.paascommon.vo.CtUserVO;
import com.privevik.cloud.paascommon.vo.CtyunOpenVO;
import com.privevik.cloud.paascommon.vo.SimpleTenant;
import com.privevik.cloud.paascommon.vo.SimpleUser;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 切换工作空间
 *
 */
public class SaveUserCurrentTeamService extends BaseService {
    @Override
    public String getUrlPattern() {
        return "/*/iam/users/current/tenants/*," +
                "/iam/users/current/tenants/*";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {

        boolean isDebug = (getRequest().getSession().getAttribute(StringConstant.IS_DEBUG) != null);
        // Outside debug sessions the request ends here with no body and no error code.
        if (! isDebug) {
            return;
        }


        HttpServletRequest request = getRequest();
        HttpSession session = request.getSession();

        SimpleUser currentUser = LoginUtils.getUserInfo(session);

        if (currentUser == null) {
            HttpResponseHandler.code500Handle(getResponse(), "未登录或登录超时。msg = session中的simpleUser为null");
            return;
        }

        // Path variable 5 is the tenant id on this branch and the external user id on the sync
        // branch.
        String tenantId = getPathVariable(5);
        if (StringUtils.isEmpty(tenantId)) {
            HttpResponseHandler.code500Handle(getResponse(), "PathVariable[tenantId] is empty");
            return;
        }

        String tenantName = getStringParam("tenantName");
        if (StringUtils.isEmpty(tenantName)) {
            // 天翼云情况

            if (session != null) {
                // 初始化请求参数
                CtyunOpenVO openInfo = new CtyunOpenVO();
                // getAppCode gives the first non-empty path segment; it must be non-null and at
                // least eight characters long for the trimming below to work.
                String appCode = AccessControlUtils.getAppCode(request.getRequestURI());
                // 去掉appCode末尾的8个字符
                String newAppCode = appCode.substring(0, appCode.length() - 8);
                openInfo.setAppCode(newAppCode);
                openInfo.setCtUserId(tenantId);

                CtUserVO ctUserVO = LoginUtils.syncCtyunUser(openInfo);

                // The tenant and business user ids come from the sync result, not from the path.
                currentUser.setCurrentTenantId(ctUserVO.getTenantId());
                // On this branch tenantName is null or empty, and that is the value stored.
                currentUser.setCurrentTenantName(tenantName);
                currentUser.setBusiUserId(ctUserVO.getUserId());

                LoginUtils.saveUserSession(session, currentUser);
            }

        } else {
            // 普通情况

            boolean valid = false;

            List<SimpleTenant> tenants = currentUser.getTenants();
            if (tenants != null && tenants.size() > 0) {
                for (SimpleTenant tenant : tenants) {
                    // The path value is parsed as a Long once per tenant; text that is not a
                    // number throws NumberFormatException.
                    if (tenant.getTenantId().equals(Long.valueOf(tenantId))) {
                        valid = true;
                        break;
                    }
                }
            }
            // If no tenant matches, the session is left unchanged and nothing reports it.
            if (valid) {
                currentUser.setCurrentTenantId(Long.valueOf(tenantId));
                currentUser.setCurrentTenantName(tenantName);
                LoginUtils.saveUserSession(session, currentUser);
            }
        }
    }
}
