/*
 * Serves the current user's resource tree for one application as JSON. The app code comes from the
 * appCode parameter or, if that is empty, from path variable 1 in a debug session or the
 * configured property otherwise. A logged-in SimpleUser must be in the session. The first request
 * for an app code fetches the user's resources from IamService and saves them in the session user,
 * so later requests reuse them. The cached relation is then built into a SimpleResource and sent
 * as a one-element list, or an empty list when nothing is found.
 */
package com.privevik.cloud.paascommon.service.zuul;

import com.privevik.cloud.paascommon.common.HttpResponseHandler;
import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.common.StringConstant;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.ResourceDTO;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.service.remote.IamService;
import com.privevik.cloud.paascommon.utils.LoginUtils;
import com.privevik.cloud.paascommon.utils.ResourceUtils;
import com.privevik.cloud.paascommon.utils.SimplifyUtils;
import com.privevik.cloud.paascommon.vo.ResourceRelation;
import com.privevik.cloud.paascommon.vo.SimpleResource;
import com.privevik.cloud.paascommon.vo.SimpleUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class GetCurrentUserResourceService extends BaseService {

    @Override
    public String getUrlPattern() {
        // Each path is accepted both with and without one leading wildcard segment; the string
        // ends with a trailing comma.
        return "/*/iam/users/current/resources," +
                "/*/iam/users/current/menu," +
                "/iam/users/current/resources," +
                "/iam/users/current/menu,";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        HttpServletRequest request = getRequest();

        boolean isDebug = (getRequest().getSession().getAttribute(StringConstant.IS_DEBUG) != null);


        String appCode = getStringParam("appCode");
        if (StringUtils.isEmpty(appCode)) {
            if (isDebug) {
                // In debug sessions the app code is read from path variable 1 instead of the
                // configuration.
                appCode = getPathVariable(1);
            } else {
                appCode = getProperty(PropertyConstant.APP_CODE);
            }
        }
        if (StringUtils.isEmpty(appCode)) {
            HttpResponseHandler.code500Handle(getResponse(), "appCode不能为empty");
            return;
        }



        HttpSession session = request.getSession();


        SimpleUser currentUser = LoginUtils.getUserInfo(session);
        if (currentUser == null) {
            HttpResponseHandler.code500Handle(getResponse(), "未登录或登录超时。msg = session中的simpleUser为null");
            return;
        }

        Map<String, ResourceRelation> allAppResources = currentUser.getAppResources();
        // Resources are fetched only when nothing is cached under this app code, including an
        // empty relation stored earlier.
        if (allAppResources.get(appCode) == null) {
            // 懒加载
            List<ResourceDTO> resourceList = IamService.getUserResource(
                    currentUser.getUserId(),
                    currentUser.getCurrentTenantId(),
                    appCode,
                    null
            );
            if (resourceList != null) {
                // Each DTO is stored under its own app code, which may differ from the requested
                // one; if none matches, nothing is cached for the request and the next call
                // fetches again.
                for (ResourceDTO resourceDTO : resourceList) {
                    currentUser.putAppResources(
                            resourceDTO.getAppCode(),
                            SimplifyUtils.extractRelation(resourceDTO)
                    );
                }
            } else {
                // A null result caches an empty relation so the remote call is not repeated for
                // this app code.
                currentUser.putAppResources(appCode, new ResourceRelation());
            }
            // Writing the user back keeps the new cache entries in the session for later requests.
            LoginUtils.saveUserSession(session, currentUser);
        }

        ResourceRelation resourceRelation = currentUser.getAppResources(appCode);
        // The value is null when the fetched list held no entry for the requested app code.
        if (resourceRelation == null) {
            responseOutWithJson(Collections.EMPTY_LIST);
            return;
        }
        SimpleResource simpleResource = ResourceUtils.construct(resourceRelation);
        if (simpleResource == null) {
            responseOutWithJson(Collections.EMPTY_LIST);
            return;
        }
        // The single root is wrapped so the response is always a JSON array, the same shape as the
        // empty cases.
        List<SimpleResource> list = new ArrayList<>();
        list.add(simpleResource);
        responseOutWithJson(list);
    }

}
