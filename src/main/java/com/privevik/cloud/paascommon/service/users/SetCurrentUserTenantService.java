/*
 * Stores the tenant named in the path as the user's current one, then answers with that user's
 * details built by getUser, with optional sections switched on by query flags.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.dto.UserDTO;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public class SetCurrentUserTenantService extends BaseUserService {

    static Logger log = Logger.getLogger("log");

    @Override
    public String getUrlPattern() {
        return "/openapi/v1/users/*/tenants/*";
    }

    @Override
    protected boolean internalInit(Properties properties
    ) {

        return true;
    }


    @Override
    protected void internalProcess() throws IOException, ServletException {

        String userName = this.getPathVariable(4);
        // Long.parseLong throws NumberFormatException for a non-numeric tenant segment, before
        // anything is saved.
        Long tenantId = Long.parseLong(this.getPathVariable(6));
        // The tenant is saved first, before the response is built.
        saveUserCurrentTenant(userName, tenantId);

        String appCode = this.getStringParam("appCode");
        // Boolean.valueOf yields true only for the text "true" in any letter case, so a missing
        // flag means false.
        Boolean queryRole = Boolean.valueOf(getStringParam("queryRole"));
        Boolean queryResource = Boolean.valueOf(getStringParam("queryResource"));
        Boolean queryTenant = Boolean.valueOf(getStringParam("queryTenant"));

        //是否登录操作标识
        Boolean isLogin = Boolean.valueOf(getStringParam("isLogin"));
        UserDTO userDTO = getUser(userName, tenantId, appCode, queryRole, queryResource, queryTenant, isLogin);
        responseOutWithJson(userDTO);
    }

}
