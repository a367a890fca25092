/*
 * Keeps the logged-in SimpleUser under one session attribute and fetches users through IamService.
 * getUserInfoFromServer asks IAM for a UserDTO for this app's code, read from the properties, and
 * the given tenant, then reduces it with SimplifyUtils; the last two methods pass straight through
 * to IamService.
 */
package com.privevik.cloud.paascommon.utils;

import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.common.StringConstant;
import com.privevik.cloud.paascommon.dependencies.PageInfo;
import com.privevik.cloud.paascommon.dto.UserDTO;
import com.privevik.cloud.paascommon.service.remote.IamService;
import com.privevik.cloud.paascommon.vo.CtUserVO;
import com.privevik.cloud.paascommon.vo.CtyunOpenVO;
import com.privevik.cloud.paascommon.vo.SimpleUser;

import javax.servlet.http.HttpSession;

/**
 * 登录用户的 Session 存取, 以及通过 IAM 获取用户信息
 */
public class LoginUtils {

    public static SimpleUser getUserInfo(HttpSession session) {
        // Null when nothing is stored; any other type under the key throws ClassCastException.
        return (SimpleUser) session.getAttribute(StringConstant.SESSION_KEY_USERINFO);
    }

    public static void saveUserSession(HttpSession session, SimpleUser simpleUser) {
        session.setAttribute(StringConstant.SESSION_KEY_USERINFO, simpleUser);
    }

    public static void removeUserSession(HttpSession session) {
        session.removeAttribute(StringConstant.SESSION_KEY_USERINFO);
    }

    /**
     * 按普通账号 (账号类型 0) 从 IAM 获取用户信息
     */
    public static SimpleUser getUserInfoFromServer(String userName, Long tenantId) {
        return getUserInfoFromServer((byte) 0, userName, tenantId);
    }

    public static SimpleUser getUserInfoFromServer(Byte accountType, String userName, Long tenantId) {
        // A missing APP_CODE property sends null as the app code.
        String appCode = PropertiesUtils.getProperties().getProperty(PropertyConstant.APP_CODE);
        // accountType fills two argument positions of IamService.getUserInfo.
        UserDTO userDTO = IamService.getUserInfo(accountType, userName, accountType, appCode, tenantId, true, true);
        // No user from IAM yields null, which callers must handle.
        return userDTO == null ? null : SimplifyUtils.simplify(userDTO);
    }

    public static PageInfo queryTenants(Integer pageNow, Integer pageSize, String tenantName) {
        return IamService.queryTenants(pageNow, pageSize, tenantName);
    }

    public static CtUserVO syncCtyunUser(CtyunOpenVO openInfo) {
        return IamService.syncCtyunUser(openInfo);
    }
}
