/*
 * Builds the resource tree of one application: internalProcess checks appCode, and
 * getResourceTreeDataByAppCode resolves it to an app id or fails. getResourceTreeDataByAppId then
 * loads the app's active resources as a flat list ordered by list_order, and getChildren nests
 * them by parentId. Resources whose parentId is 1 become the top-level entries, and the nested
 * list is returned as JSON inside a UserResponseDTO.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.ResourceDTO;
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
 * 描述：查询角色资源列表
 * 接口路由：/paas/user/roleResList
 *
 */
public class RoleResListService extends UserBaseService {

    static Logger log = Logger.getLogger(RoleResListService.class.getName());
    @Override
    public String getUrlPattern() {
        return "/paas/user/roleResList";
    }

    @Override
    public Boolean isNeedTransation() {
        return false;
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    /**
     * 根据appId从数据库中获取数据库资源资源
     * @param appId 应用id
     * @return 资源信息
     */
    private List<ResourceDTO> getResourceTreeDataByAppId(Long appId) {
        List<Object> params = new ArrayList<>();
        // The list_order sort carries into the tree, because getChildren scans the records in this
        // order.
        String sqlStr = "SELECT a.* FROM resource a, application b WHERE b.app_id = ? AND a.app_code = b.app_code AND a.status = 1 ORDER BY a.list_order";
        params.add(appId);
        return JDBCPoolUtils.queryForList(sqlStr, params.toArray(), ResourceDTO.class);
    }

    /**
     * 遍历资源树
     * @param parent 父节点
     * @param records 记录
     */
    private void getChildren(ResourceDTO parent, List<ResourceDTO> records) {
        // Scans the whole flat list for each node and recurses into every match, so parentId links
        // must not form a cycle or the recursion never ends.
        List<ResourceDTO> children = new ArrayList<>();
        for (ResourceDTO sysResourceDTO : records) {
            // equals is called on the parent's id, so a record with a null parentId never matches
            // as a child.
            if (parent.getResourceId().equals(sysResourceDTO.getParentId())) {
                children.add(sysResourceDTO);
                getChildren(sysResourceDTO, records);
            }
        }
        // Leaf nodes get null children rather than an empty list.
        if (children.size() == 0) {
            children = null;
        }
        parent.setChildren(children);
    }

    /**
     * 通过appCode获取全部资源(树状组织构造）
     * @param appCode 应用编码
     * @return 资源信息
     * @throws ServletException Servlets异常
     */
    private List<ResourceDTO> getResourceTreeDataByAppCode(String appCode) throws ServletException {
        List<ResourceDTO> resources = new ArrayList<>();
        List<SsoApp> ssoAppList = ServiceUtil.findByAppCode(appCode);
        Long appId = null;
        if(ssoAppList != null && ssoAppList.size()>0){
            SsoApp ssoApp = ssoAppList.get(0);
            appId = ssoApp.getAppId();
            List<ResourceDTO> resourceList = getResourceTreeDataByAppId(appId);
            for (ResourceDTO resource : resourceList) {
                // The null check comes first because unboxing a null Long for the comparison would
                // throw. For example, with A(id 2, parent 1), B(id 3, parent 2) and C(id 4, parent
                // 9) and no id 9, the result is [A] with child B, and C is left out.
                if (resource.getParentId() != null && resource.getParentId() == 1L) {
                    resources.add(resource);
                    getChildren(resource, resourceList);
                }
            }
        }else {
            // An unknown appCode fails the request here, while the role list answers no roles
            // instead.
            throw new ServletException("对应的应用不存在");
        }
        return resources;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        String appCode = getStringParam("appCode");
        if (appCode == null || StringUtils.isEmpty(appCode)) throw new ServletException("无法获取配置参数app_code");
        // The app is resolved from appCode, then its resources are read by app id.
        List<ResourceDTO> resourceDTOList = getResourceTreeDataByAppCode(appCode);
        log.info(": /paas/user/roleResList ==> param: appCode: " + appCode);
        log.info(": /paas/user/roleResList ==> result: " + JSONObject.toJSONString(resourceDTOList));
        responseOutWithJson(new UserResponseDTO<>(resourceDTOList));
    }
}
