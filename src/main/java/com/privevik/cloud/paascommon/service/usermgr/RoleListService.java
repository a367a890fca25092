/*
 * Answers a role-list request for one application: internalProcess reads and checks appCode,
 * getRoleList turns it into an app id through ServiceUtil.findByAppCode and queries the active
 * roles together with their application name, and the list is written back as JSON inside a
 * UserResponseDTO. The only state shared between calls is the static logger.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.RoleDTO;
import com.privevik.cloud.paascommon.dto.UserResponseDTO;
import com.privevik.cloud.paascommon.entity.SsoApp;
import com.privevik.cloud.paascommon.service.ServiceUtil;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 描述：角色列表查询
 * 接口路由：/paas/user/roleList
 *
 */
public class RoleListService extends UserBaseService {

    static Logger log = Logger.getLogger(RoleListService.class.getName());
    @Override
    public String getUrlPattern() {
        return "/paas/user/roleList";
    }

    @Override
    public Boolean isNeedTransation() {
        return false;
    }

    @Override
    protected boolean  internalInit(Properties properties) {
        return true;
    }

    /**
     * 通过appCode查询所有角色信息
     * @param appCode 应用编码
     * @return 角色信息
     */
    private List<RoleDTO> getRoleList(String appCode){
        List<SsoApp> ssoAppList = ServiceUtil.findByAppCode(appCode);
        Long appId = null;
        if(ssoAppList != null && ssoAppList.size()>0){
            // When several apps share the code, only the first one returned is used.
            SsoApp ssoApp = ssoAppList.get(0);
            appId = ssoApp.getAppId();
        } else {
            // An unknown appCode yields an empty list, so the response reports no roles rather
            // than an error.
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>();
        // Roles are limited to status 1 and tenant 0 and to the app found by appCode.
        StringBuilder sqlStr = new StringBuilder("SELECT t1.*, t2.app_name FROM role t1 LEFT JOIN application t2 ON t2.app_code = t1.app_code WHERE t1.status = 1 AND t1.tenant_id = 0");
        //判断appId是否为空
        if (appId != null) {
            // The app filter is on t2, so once it applies, a role whose app_code has no
            // application row is dropped despite the LEFT JOIN.
            sqlStr.append(" and t2.app_id = ?");
            params.add(appId);
        }
        return JDBCPoolUtils.queryForList(sqlStr.toString(), params.toArray(), RoleDTO.class);
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        String appCode = getStringParam("appCode");
        if (appCode == null || StringUtils.isEmpty(appCode)) throw new ServletException("无法获取配置参数app_code");
        List<RoleDTO> list = getRoleList(appCode);
        log.info(": /paas/user/roleList ==> param: appCode: " + appCode);
        log.info(": /paas/user/roleList ==> result: " + JSONObject.toJSONString(list));
        responseOutWithJson(new UserResponseDTO<>(list));
    }
}
