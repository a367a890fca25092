/*
 * Handles /paas/user/query without a transaction. It reads pageNow, pageSize and an optional
 * userName, then loads one page of users whose status is not 2, joined to tenant_member for
 * is_owner. Each user's roles are filled in with one role query per user. A total under the same
 * status and name filter is computed separately, and both are returned together as JSON with keys
 * total and list.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dto.RoleDTO;
import com.privevik.cloud.paascommon.dto.UserDTO;
import com.privevik.cloud.paascommon.dto.UserResponseDTO;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * @Description 查询用户列表
 */

public class UserListService extends UserBaseService {

    @Override
    public String getUrlPattern() {
        return "/paas/user/query";
    }


    @Override
    public Boolean isNeedTransation() {
        //返回false 不需要开启事务管理器
        return false;
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    static Logger log = Logger.getLogger(UserListService.class.getName());

    /**
     * 查出user表关联tenant_member一共有多少条记录（排除掉已删除的，与分页查询一致）,这样前端传过来 页码数量 和 页码条数 才能有比较对象
     */
    private int getUserCount(String userName) {
        // With a name filter, the total is the size of the full matching row list rather than a
        // COUNT query. A null list counts as 0.
        if(userName != null && !"".equals(userName)) {
            List<Object> params = new ArrayList<>();
            String filterSql = "select t1.* from user t1, tenant_member t2 where t1.status != 2 AND t1.user_id = t2.user_id AND (t1.user_name LIKE ? OR t1.real_name LIKE ?)";
            // The same pattern is bound twice, once for user_name and once for real_name; for
            // example, userName "li" binds "%li%" to both.
            params.add("%" + userName + "%");
            params.add("%" + userName + "%");
            List<User> userList = JDBCPoolUtils.queryForList(filterSql, params.toArray(), User.class);
            return userList == null ? 0 : userList.size();
        }
        // Without a filter, a plain count over the same join and status condition is used.
        String sql = "select count(t1.user_id) from user t1, tenant_member t2 where t1.status != 2 AND t1.user_id = t2.user_id";
        return JDBCPoolUtils.queryCount(sql);
    }

    /**
     * 分页查询用户列表（排除掉已删除的），可按用户名或真实姓名模糊过滤
     *
     * @param pageNow  当前的页码
     * @param pageSize 单页的记录数量(显示的条目数)
     * @param userName 用户名过滤条件
     * @return 当前页的用户列表
     */
    private List<UserDTO> getUserList(Integer pageNow, Integer pageSize ,String userName) {
        // Missing paging parameters default to page 1 with 10 rows; how the page is applied is
        // left to JDBCPoolUtils.queryForList.
        pageNow = pageNow == null ? 1 : pageNow;
        pageSize = pageSize == null ? 10 : pageSize;

        List<Object> params = new ArrayList<>();
        StringBuilder sqlStr = new StringBuilder("SELECT t1.*,t2.is_owner FROM user t1,tenant_member t2 WHERE t1.status != 2 AND t1.user_id = t2.user_id");
        // An empty string is treated like null, meaning no filter, matching the rule in
        // getUserCount so total and list use the same condition.
        if(userName != null && !"".equals(userName)){
            sqlStr.append(" AND (t1.user_name LIKE ? OR t1.real_name LIKE ?)");
            params.add("%" + userName + "%");
            params.add("%" + userName + "%");
        }

        return JDBCPoolUtils.queryForList(pageNow, pageSize, sqlStr.toString(), params.toArray(), UserDTO.class);
    }

    /**
     * @Function 根据用户ID user_id 查出该用户拥有的角色信息
     */
    private List<RoleDTO> getRoles(Long userId) {
        List<Object> params = new ArrayList<>();

        String sql = "SELECT t1.* FROM role t1 INNER JOIN user_role t2 ON t2.role_id = t1.role_id WHERE t2.user_id = ?";

        params.add(userId);

        return JDBCPoolUtils.queryForList(sql, params.toArray(), RoleDTO.class);
    }

    /**
     * @Function
     * 把查出来的角色信息, 添加进查出来的用户信息, 因为之前的getUserList方法查出来的用户信息都没有roles
     */
    private void addRoleList(List<UserDTO> list) {
        // Issues one getRoles query per user on the page, so a page of 10 users costs 10 extra
        // queries.
        for (UserDTO userDTO : list) {
            Long userId = userDTO.getUserId();
            List<RoleDTO> roleDTOList = getRoles(userId);


            // Users with no roles are left untouched, so their roles field keeps whatever UserDTO
            // holds by default.
            if (roleDTOList != null && roleDTOList.size() != 0) {
                userDTO.setRoles(roleDTOList);
            }
        }

    }

    /**
     * @Description 用户列表查询服务
     */
    @Override
    protected void internalProcess() throws IOException, ServletException {

        Integer pageNow   = getIntegerParam("pageNow");
        Integer pageSize  = getIntegerParam("pageSize");
        String  userName  = getStringParam("userName");


        // The page is fetched and enriched with roles before the total is computed; the two
        // queries run independently.
        List<UserDTO> list = getUserList(pageNow, pageSize ,userName);
        addRoleList(list);


        //userCount为过滤后，user表一共多少条记录
        int userCount = getUserCount(userName);


        JSONObject userJSON = new JSONObject();
        //userCount 表示user表的总数
        userJSON.put("total", userCount);
        // list holds UserDTOs, which fastjson serializes when the response is written.
        userJSON.put("list", list);

        //以下为控制台打印
        log.info( " /paas/user/query ==> param: pageNow: " +  pageNow);
        log.info(" /paas/user/query ==> param: pageSize: " + pageSize);
        log.info(" /paas/user/query ==> param: userName: " + userName);
        log.info(" /paas/user/query ==> result: " + JSONObject.toJSONString(userJSON));

        responseOutWithJson(new UserResponseDTO<JSONObject>(userJSON));

    }


}
