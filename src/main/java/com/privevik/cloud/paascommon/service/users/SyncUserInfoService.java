/*
 * Resolves an external user id posted in the JSON body to the local user whose name equals it, and
 * returns only that user's numeric id in a CtUserVO; no match fails the request.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.vo.CtUserVO;
import com.privevik.cloud.paascommon.vo.CtyunOpenVO;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public class SyncUserInfoService extends BaseUserService {

    static Logger log = Logger.getLogger("log");

    @Override
    public String getUrlPattern() {
        return "/openapi/v1/users/ctyun/sync";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    public Boolean isNeedTransation() {
        return false;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        // 设置请求编码
        this.getRequest().setCharacterEncoding("UTF-8");

        // IamService.syncCtyunUser posts a CtyunOpenVO as the JSON body
        String ctUserId = ((CtyunOpenVO) this.getRequestBody(CtyunOpenVO.class)).getCtUserId();
        // The external id is matched against user names, so only a local account named with that
        // id is found.
        User userByName = findUserByName(ctUserId);
        if (userByName == null) {
            throw new ServletException("未找到用户信息。");
        }
        // Only userId is set on the response object.
        CtUserVO vo = new CtUserVO();
        Long userId = userByName.getUserId();
        vo.setUserId(userId);
        responseOutWithJson(vo);
    }
}
