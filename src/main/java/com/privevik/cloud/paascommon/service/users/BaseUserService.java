/*
 * Loads a user's profile from the database through JDBCPoolUtils: the account record, tenant
 * memberships, the remembered current tenant, roles, a per-application resource tree and
 * permission codes. getUser and getUserInfo are the two entry points. Both resolve a current
 * tenant from the user_current_tenant table, fall back to the user's first active tenant and write
 * that choice back through saveUserCurrentTenant, then pass the tenant id to the role, resource
 * and permission lookups. Resource trees are read flat by getUserResourceTreeDao, split into
 * top-level roots (parent id 1) and linked by getChildren, then pruned to the app versions the
 * tenant has ordered. Account type 0 marks tenant-scoped accounts, which need a tenant id for
 * roles and resources, while other account types read roles across tenants.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.dependencies.CollectionUtils;
import com.privevik.cloud.paascommon.dependencies.PageInfo;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.ResourceDTO;
import com.privevik.cloud.paascommon.dto.RoleDTO;
import com.privevik.cloud.paascommon.dto.SsoAppVersion;
import com.privevik.cloud.paascommon.dto.TenantDTO;
import com.privevik.cloud.paascommon.dto.UserCurrentTenant;
import com.privevik.cloud.paascommon.dto.UserDTO;
import com.privevik.cloud.paascommon.entity.Application;
import com.privevik.cloud.paascommon.entity.Resource;
import com.privevik.cloud.paascommon.entity.RolePermission;
import com.privevik.cloud.paascommon.entity.SsoApp;
import com.privevik.cloud.paascommon.entity.TenantMember;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.service.ServiceUtil;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;

import org.apache.commons.beanutils.BeanUtils;

public class BaseUserService extends BaseService {

    /**
     * Static logger shared by every method here; lookup misses are logged as warnings and
     * login-tenant failures as severe.
     */
    static Logger log = Logger.getLogger("log");

    @Override
    public String getUrlPattern() {
        return null;
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return false;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {

    }


    /** 查询用户信息
     * isLogin=true, 查询登录用户信息时忽略tenantId参数，直接查询上次登录的租户信息，
     * 并设置currentTenantId，isOwner和resources
     * @throws ServletException
     */
    protected UserDTO getUser(String userName,Long tenantId,String appCode,Boolean queryRole,
                              Boolean queryResource,Boolean queryTenant, Boolean isLogin) throws ServletException {
        // Null flags become false here because all four are unboxed in if conditions below, which
        // would throw a NullPointerException on null.
        isLogin = isLogin==null?false:isLogin;
        queryResource = queryResource==null?false:queryResource;
        queryRole = queryRole==null?false:queryRole;
        queryTenant = queryTenant==null?false:queryTenant;

        // Login mode ignores any tenant id passed in and always loads resources and tenants.
        // Because tenantId is now null, the name lookup branch below runs, so user is non-null
        // when the login tenant code later calls user.getUserId().
        if(isLogin){
            tenantId = null;
            queryResource = true;
            queryTenant = true;
        }

        // Rejected before any query is issued.
        if(StringUtils.isEmpty(userName)){
            throw new ServletException("\u53c2\u6570userName\u672a\u4f20\u5165");
        }

        // A login lookup needs an application code because its resources and permissions are built
        // for a single application.
        if(isLogin && StringUtils.isEmpty(appCode)){
            throw new ServletException("\u67e5\u8be2\u767b\u5f55\u7528\u6237\u4fe1\u606f\u5fc5\u987b\u4f20\u5165\u5e94\u7528\u7f16\u7801");
        }


        UserDTO userDTO = null;
        User user = null;
        // Without a tenant, the account row is read by name through ServiceUtil and copied into a
        // fresh DTO. A copy failure is only logged, so the DTO may come back partly filled instead
        // of the call failing.
        if(tenantId == null){
            user = ServiceUtil.findUserByName(userName);
            if(user == null){
                log.warning("用户名不存在");
                return null;
            }
            userDTO = new UserDTO();
            try {
                BeanUtils.copyProperties(userDTO,user);
            } catch (Exception e) {
                log.log(Level.WARNING,"Copy properties fail! ",e);
            }
        }else {
            // With a tenant, the user is fetched through pageQueryByTenant using an exact-name
            // match on page 1 of size 10, without roles. The first row is taken, so the user must
            // be a member of that tenant; otherwise null is returned.
            List<String> userNames = new ArrayList<>();
            userNames.add(userName);
            List<UserDTO> list = pageQueryByTenant(1, 10, tenantId, userNames, false, false,appCode).getList();
            if(list != null && list.size() > 0){
                userDTO = list.get(0);
            }else {
                log.warning("租户下不存在该用户名");
                return null;
            }
        }


        // Account type 0 is a normal account.
        boolean isNormalAccount = userDTO.getAccountType()==0;
        // 账号类型为0时，缺少应用编码或（非登录时）缺少租户ID的请求为非法请求
        boolean ecloudInvalidQuery = isNormalAccount
                && (StringUtils.isEmpty(appCode)
                || tenantId == null && !isLogin);


        // 查询用户角色
        if(queryRole){
            // Non-zero account types only need an app code; for type 0 the combined
            // ecloudInvalidQuery test applies. Example: type 0 with appCode "crm" and no tenantId
            // passes only when isLogin is true, since login resolves the tenant itself further
            // down.
            if(!isNormalAccount && StringUtils.isEmpty(appCode)){
                throw new ServletException("查询用户角色必须传入应用编码");
            }else if(ecloudInvalidQuery){
                throw new ServletException("查询用户角色必须传入租户ID和应用编码");
            }
        }

        // 查询用户资源
        if(queryResource){
            // Same validation as for roles, repeated because resources can be requested without
            // roles; both checks run before the tenant, role or resource queries.
            if(!isNormalAccount && StringUtils.isEmpty(appCode)){
                throw new ServletException("查询用户资源必须传入应用编码");
            }else if(ecloudInvalidQuery){
                throw new ServletException("查询用户资源必须传入租户ID和应用编码");
            }
        }

        // 普通账号查询租户信息
        if(userDTO.getAccountType() == 0 && queryTenant){
            // Only type 0 accounts get a tenant list. It holds the active tenants the user belongs
            // to, ordered by tenant_type, so index 0 is the fallback current tenant below.
            List<TenantDTO> tenants = pageQueryByUserId(userDTO.getUserId());
            TenantDTO currentTenant = null;
            userDTO.setTenants(tenants);

            if(isLogin) {
                try {
                    // The remembered tenant is kept only if it is still among the user's active
                    // tenants; otherwise the first tenant is chosen and written back. A user
                    // without tenants gets a null current tenant stored. Example: remembered 7
                    // with tenants [3, 9] gives current tenant 3 and a saved row of 3.
                    tenantId = null;
                    if (tenants != null && tenants.size() > 0) {
                        UserCurrentTenant userCurrentTenant = getUserCurrentTenant(user.getUserId());
                        if(userCurrentTenant!=null) {
                            tenantId = userCurrentTenant.getTenantId();
                        }
                        if (tenantId != null) {
                            boolean findTenant = false;
                            for (TenantDTO tenant : tenants) {
                                if (tenant.getTenantId().equals(tenantId)) {
                                    findTenant = true;
                                    currentTenant = tenant;
                                    break;
                                }
                            }
                            if (!findTenant) {
                                tenantId = tenants.get(0).getTenantId();
                                saveUserCurrentTenant(user.getUserName(),tenantId);
                            }
                        } else {
                            tenantId = tenants.get(0).getTenantId();
                            currentTenant = tenants.get(0);
                            saveUserCurrentTenant(user.getUserName(),tenantId);
                        }
                    } else {
                        saveUserCurrentTenant(user.getUserName(),null);
                    }
                    // The resolved id, possibly null, also replaces tenantId for the role and
                    // resource queries that follow.
                    userDTO.setCurrentTenantId(tenantId);

                    if (currentTenant != null) {
                        userDTO.setCurrentTenantCode(currentTenant.getTenantCode());
                        userDTO.setCurrentTenantName(currentTenant.getTenantName());

                    }
                    // The owner flag comes from the tenant_member row of the resolved tenant; a
                    // null tenant yields false.
                    userDTO.setIsOwner(isTenantOwner(tenantId,userDTO.getUserId()));
                } catch (Exception e) {
                    // Any failure while resolving the login tenant, including the membership check
                    // in isTenantOwner, is logged and makes the whole lookup return null rather
                    // than a partial user.
                    log.log(Level.SEVERE, "resolve login tenant error!", e);
                    return null;
                }
            }
        }

        // 查询角色信息
        if(queryRole) {
            List<RoleDTO> roles;
            // Type 0 accounts read roles of the current tenant, which is an empty list when
            // tenantId is null. Other accounts read their active roles across all tenants for the
            // app.
            if (userDTO.getAccountType() == 0) {
                roles = pageQueryTenantUserRoles(tenantId,userDTO.getUserId(),appCode);
            } else {
                roles = queryUserRoles(userDTO.getUserId(),appCode);
            }
            userDTO.setRoles(roles);
        }

        // 查询资源信息
        if(queryResource) {
            // Builds the resource tree for appCode. This throws a ServletException when no app has
            // that code, and for an app with app_type 0 it returns an empty tree when no tenant is
            // resolved.
            List<ResourceDTO> resources = getUserResourceTree(userDTO.getUserId(), userDTO.getAccountType(),tenantId,appCode);
            userDTO.setResources(resources);
        }

        if(isLogin) {
            // Permissions are derived from the resource tree just set. Login mode always loads
            // that tree, so getResources is populated here.
            Set<String> permissions = getUserPermissions(userDTO.getResources(),appCode);
            userDTO.setPermissions(permissions);
        }

        // The password is cleared in both branches before returning: the tenant branch already
        // nulled it, while the name branch copied it from the User row.
        userDTO.setUserPwd(null);
        return userDTO;
    }


    /**
     * Reads one user by name and skips rows with status 2, which is bound as a byte. getUser goes
     * through ServiceUtil instead, while getUserInfo uses this local query.
     */
    protected User findUserByName(String userName){
        StringBuilder stringBuilder = new StringBuilder("select\n" +
                "        *\n" +
                "        from user\n" +
                "        where user_name = ?\n" +
                "        AND status != ?");
        List<Object> params = new ArrayList<>();
        params.add(userName);
        params.add((byte) 2);
        return JDBCPoolUtils.queryForObject(stringBuilder.toString(), params.toArray(), User.class);
    }

    /** 查询用户信息，如果appCode传入"ALL"，则查询用户所有应用的权限
     * @throws ServletException
     */
    protected UserDTO getUserInfo(String userName, Long tenantId, String appCode, boolean queryRole,boolean queryTenant) throws ServletException {
        // An unknown or status-2 user yields null, not an exception.
        User user = findUserByName(userName);
        if (user == null) {
            log.warning("未找到用户:" + userName);
            return null;
        }
        // 隐藏用户隐私信息
        user.setUserPwd(null);
        user.setCreatedTime(null);
        user.setSalt(null);
        user.setModifiedTime(null);
        user.setAvatar(null);
        user.setEmail(null);
        user.setEmailVerify(null);
        user.setMobilephone(null);
        user.setMobilephoneVerify(null);
        user.setShardingId(null);
        user.setLastLoginTime(null);
        user.setValidStartTime(null);
        user.setValidEndTime(null);

        // The fields nulled above are blanked on the User before the copy, so the DTO never
        // receives them. A copy failure is logged and the DTO continues partly filled.
        UserDTO userDTO = new UserDTO();
        try {
            BeanUtils.copyProperties(userDTO, user);
        } catch (Exception e) {
            log.log(Level.WARNING,"Copy properties fail! ",e);
        }

        /** 获取用户租户信息和当前租户id **/
        List<TenantDTO> tenants = pageQueryByUserId(userDTO.getUserId());
        // Current tenant resolution follows getUser's login path, but it runs for every account
        // type and has no catch around it, so a ServletException from saveUserCurrentTenant
        // propagates.
        boolean isTenantsEmpty = CollectionUtils.isEmpty(tenants);
        Long currentTenantId = null;
        UserCurrentTenant userCurrentTenant = getUserCurrentTenant(user.getUserId());
        if(userCurrentTenant!=null) {
            currentTenantId = userCurrentTenant.getTenantId();
        }

        // 查看当前租户是否有效，无效则取消用户当前租户
        if(currentTenantId != null){
            if (!isTenantsEmpty) {
                // 如果currentTenantId无效，则当前租户id为用户所在的第一个租户
                boolean found = false;
                for(TenantDTO tenant: tenants){
                    if(tenant.getTenantId().equals(currentTenantId)){
                        found = true;
                        userDTO.setCurrentTenantName(tenant.getTenantName());
                        userDTO.setCurrentTenantCode(tenant.getTenantCode());
                        break;
                    }
                }
                if (!found) {
                    currentTenantId = tenants.get(0).getTenantId();
                    saveUserCurrentTenant(userDTO.getUserName(),currentTenantId);
                }
            }else {
                currentTenantId = null;
                saveUserCurrentTenant(userDTO.getUserName(),currentTenantId);
            }
        }else if(!isTenantsEmpty){
            currentTenantId = tenants.get(0).getTenantId();
            userDTO.setCurrentTenantName(tenants.get(0).getTenantName());
            saveUserCurrentTenant(userDTO.getUserName(),currentTenantId);
        }
        // An explicit tenantId overrides the resolved current tenant only for the role query. The
        // current tenant id, the owner flag and the owner branch below always use the resolved
        // value.
        tenantId = (tenantId==null)?currentTenantId:tenantId;

        /** 设置用户租户列表，是否是owner，当前租户 **/
        if (queryTenant) {
            userDTO.setTenants(tenants);
        }
        userDTO.setCurrentTenantId(currentTenantId);
        // Throws when a non-null current tenant has no tenant_member row for the user; a null
        // current tenant yields false.
        userDTO.setIsOwner(isTenantOwner(currentTenantId,userDTO.getUserId()));


        // Matching ignores case, so "all" or "All" also clear the code. An empty code removes the
        // app filter in both role queries.
        String allAppCode = "ALL";
        if (allAppCode.equalsIgnoreCase(appCode)){ // 查询全部应用的权限
            appCode = "";
        }

        /** 获取用户角色信息 **/
        Map<String, List<RoleDTO>> roleMap = new HashMap<>(1);
        List<RoleDTO> roles;
        if(userDTO.getAccountType() == 0){
            roles = pageQueryTenantUserRoles(tenantId, userDTO.getUserId(), appCode);
        }else{
            roles = queryUserRoles(userDTO.getUserId(),appCode);
        }
        roleMap.put(allAppCode, roles);
        userDTO.setAppRoles(roleMap);


        /** 获取用户权限信息**/
        List<RolePermission> rolePermissions = getRolePermission(roles);

        /** 判断用户是否是owner，如果是owner的话，将这个所有应用的资源权限赋予当前owner **/
        if(userDTO.getCurrentTenantId() != null && userDTO.getCurrentTenantId() > 0 && checkIsTenantOwner(userDTO)){
            List<Application> apps = getAppsByAppType(0);
            if (apps != null && !apps.isEmpty()){
                List<String> appCodes = apps.stream().map(x -> x.getAppCode()).collect(Collectors.toList());
                List<Resource> resourceList = getResource(appCodes);
                addResourceToPermissions(resourceList, rolePermissions);
            }
        }

        /** 将RolePermission转换为应用编码-版本编码: 应用权限codesSet的form **/
        Map<String, Set<String>> stringSetMap = new HashMap<>();
        // Groups resource codes under the app code joined to the version number with no separator.
        // App "crm" version 2 yields key "crm2", and a null version yields "crmnull". Each set
        // drops duplicate codes that come from several roles or from the owner resources.
        for (RolePermission rolePermission: rolePermissions){
            String key = rolePermission.getAppCode()+rolePermission.getVersionNo();
            Set<String> value = new HashSet<>();
            if(stringSetMap.containsKey(key)){
                value = stringSetMap.get(key);
            }else{
                stringSetMap.put(key,value);
            }
            if(!value.contains(rolePermission.getResourceCode())){
                value.add(rolePermission.getResourceCode());
            }

        }
        userDTO.setAppPermissions(stringSetMap);


        return userDTO;
    }


    /**
     * Loads role_permission rows for all given role codes in one IN query. The empty case returns
     * a new list instead of building an empty IN clause.
     */
    private List<RolePermission> getRolePermission(List<RoleDTO> roles){
        if (roles == null || roles.size() == 0){
            return new ArrayList<>();
        }

        StringBuilder stringBuilder = new StringBuilder("SELECT * FROM role_permission WHERE role_code in (");
        List<Object> params = new ArrayList<>();
        for (RoleDTO roleDTO: roles){
            stringBuilder.append(" ?,");
            params.add(roleDTO.getRoleCode());
        }
        // Drops the trailing comma, so two roles give "role_code in ( ?, ?)".
        String sql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
        return JDBCPoolUtils.queryForList(sql, params.toArray(), RolePermission.class);
    }

    /**
     * Loads all resources of the given applications in one IN query. The IN clause needs at least
     * one code, and the only caller passes a list it has checked is non-empty.
     */
    private List<Resource> getResource(List<String> appCodes){
        StringBuilder stringBuilder = new StringBuilder("SELECT * FROM resource WHERE app_code in (");
        ArrayList<Object> params = new ArrayList<>();
        for (String appCode: appCodes){
            stringBuilder.append(" ?,");
            params.add(appCode);
        }
        String sql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
        return JDBCPoolUtils.queryForList(sql, params.toArray(), Resource.class);
    }

    /**
     * Appends one RolePermission per resource to the caller's list. Each carries only the app
     * code, resource code and version, which is all the grouping step reads.
     */
    private void addResourceToPermissions(List<Resource> resourceList, List<RolePermission> rolePermissions){
        for (Resource resource: resourceList){
            RolePermission rolePermission = new RolePermission();
            rolePermission.setAppCode(resource.getAppCode());
            rolePermission.setResourceCode(resource.getResourceCode());
            rolePermission.setVersionNo(resource.getVersionNo());
            rolePermissions.add(rolePermission);
        }
    }

    /**
     * Checks for an owner row (is_owner=1) for the DTO's current tenant; a missing row yields
     * false.
     */
    private boolean checkIsTenantOwner(UserDTO userDTO){
        StringBuilder stringBuilder = new StringBuilder("SELECT * FROM tenant_member WHERE user_id=? AND tenant_id = ? AND is_owner=1");
        Object[] param = {userDTO.getUserId(), userDTO.getCurrentTenantId()};
        List<TenantMember> tenantMember = JDBCPoolUtils.queryForList(stringBuilder.toString(),param,TenantMember.class);
        if (tenantMember != null && !tenantMember.isEmpty()){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Returns active applications (status 1), optionally limited to one app_type; null skips the
     * type filter.
     */
    private List<Application> getAppsByAppType(Integer appType){
        StringBuilder stringBuilder = new StringBuilder("SELECT\n" +
                "        t1.*\n" +
                "        FROM\n" +
                "        application t1\n" +
                "        WHERE\n" +
                "        t1.status = 1");
        List<Object> params = new ArrayList<>();
        if (appType != null) {
            stringBuilder.append(" AND t1.app_type = ?");
            params.add(appType);
        }

        return JDBCPoolUtils.queryForList(stringBuilder.toString(), params.toArray(), Application.class);
    }


    /**
     * Pages through the users of one tenant, excluding status 2, optionally filtered by exact
     * names or by LIKE on user or real name. Rows carry the member's is_owner column. A second
     * query with the same filters counts matches by fetching user names and taking the list size.
     * Both queries share one parameter list, which works because they get the same placeholders in
     * the same order.
     */
    protected PageInfo<UserDTO> pageQueryByTenant(Integer pageNow, Integer pageSize, Long tenantId, List<String> userNames, Boolean fuzzyQuery,Boolean queryRole,String appCode) {

        StringBuilder stringBuilder = new StringBuilder("SELECT t1.*, t2.is_owner FROM user t1, tenant_member t2 WHERE t1.status != 2\n" +
                "        AND t2.tenant_id = ?\n" +
                "        AND t1.user_id = t2.user_id ");

        StringBuilder countSb = new StringBuilder("SELECT t1.user_name FROM user t1, tenant_member t2 WHERE t1.status != 2\n" +
                " AND t2.tenant_id = ? AND t1.user_id = t2.user_id");
        List<Object> params = new ArrayList<>();
        params.add(tenantId);

        // Missing paging arguments mean the first page with no size limit.
        if(pageNow == null) pageNow = 1;
        if(pageSize == null) pageSize = Integer.MAX_VALUE;
        if(userNames != null && userNames.size() > 0){
            // fuzzyQuery is unboxed here, so it must be non-null whenever names are given.
            if(fuzzyQuery){  // 传入简单名称（userName或realName）进行模糊查询
                stringBuilder.append(" AND (");
                countSb.append(" AND (");
                for(String userName: userNames){
                    stringBuilder.append(" t1.user_name LIKE ? OR t1.real_name LIKE ? OR");
                    countSb.append(" t1.user_name LIKE ? OR t1.real_name LIKE ? OR");
                    params.add("%" + userName + "%");
                    params.add("%" + userName + "%");
                }
                // Cuts the last "OR" (two characters), leaving a trailing space before the closing
                // parenthesis. One name "li" gives " AND ( t1.user_name LIKE ? OR t1.real_name
                // LIKE ? )" with both bound to "%li%".
                stringBuilder = new StringBuilder(stringBuilder.subSequence(0,stringBuilder.length()-2));
                countSb = new StringBuilder(countSb.subSequence(0,countSb.length()-2));
                stringBuilder.append(")");
                countSb.append(")");

            }else{    // 传入用户名进行查询
                stringBuilder.append(" AND t1.user_name IN (");
                countSb.append(" AND t1.user_name IN (");
                for (String userName: userNames){
                    stringBuilder.append("?,");
                    countSb.append("?,");
                    params.add(userName);
                }
                // Cuts the trailing comma, so names a and b give " AND t1.user_name IN (?,?)".
                stringBuilder = new StringBuilder(stringBuilder.subSequence(0,stringBuilder.length()-1));
                countSb = new StringBuilder(countSb.subSequence(0,countSb.length()-1));
                stringBuilder.append(")");
                countSb.append(")");
            }
        }
        // Counts before LIMIT is appended, so the total covers all matches, not just this page.
        List<String> countList = JDBCPoolUtils.queryForList(countSb.toString(), params.toArray(), String.class);
        int count = countList == null ? 0 : countList.size();
        if (pageNow != null && pageSize != null){
            // The offset is (pageNow - 1) * pageSize, so page 3 of size 10 gives " limit 20 , 10".
            // These integers are concatenated into the SQL, not bound.
            stringBuilder.append(" limit " + (pageNow - 1) * pageSize + " , " + pageSize);
        }
        List<UserDTO> list =  JDBCPoolUtils.queryForList(stringBuilder.toString(), params.toArray(), UserDTO.class);
        if(list!=null && list.size()>0){
            for(UserDTO userDTO : list){
                userDTO.setUserPwd(null);

                // When requested, roles are loaded with one query per returned user.
                if(queryRole){
                    List<RoleDTO> roles = queryTenantUserRoles(tenantId,userDTO.getUserId(),appCode);
                    userDTO.setRoles(roles);
                }
            }
        }
        PageInfo<UserDTO> pageInfo = new PageInfo<>();
        pageInfo.setList(list);
        pageInfo.setPageNum(pageNow);
        // Ceiling division is done in long so count + Integer.MAX_VALUE - 1 cannot overflow. 25
        // rows at size 10 give 3 pages, and the default unlimited size gives 1 page for any
        // positive count.
        pageInfo.setPages(pageSize > 0 ? (int) ((count + (long) pageSize - 1) / pageSize) : 0);
        pageInfo.setTotal(count);
        return pageInfo;
    }

    /**
     * Unions two sets: roles defined in the tenant, with the tenant name, and global roles with
     * tenant_id 0 assigned to the user within that tenant, with a NULL name. It then joins the
     * application table to add app_name; UNION also removes duplicate rows.
     */
    private List<RoleDTO> queryTenantUserRoles(Long tenantId, Long userId,String appCode) {
        StringBuilder stringBuilder = new StringBuilder("SELECT t.*, t4.app_name FROM((\n" +
                "        SELECT\n" +
                "        t2.*, t3.tenant_name\n" +
                "        FROM\n" +
                "        user_role t1,\n" +
                "        role t2,\n" +
                "        tenant t3\n" +
                "        WHERE\n" +
                "        t1.user_id = ?\n" +
                "        AND t1.role_id = t2.role_id\n" +
                "        AND t3.tenant_id = t2.tenant_id ");
        List<Object> params = new ArrayList<>();
        params.add(userId);

        // A null tenantId leaves the first branch unfiltered by tenant. The second branch still
        // binds it to "t1.tenant_id = ?", which under SQL NULL comparison matches no rows.
        if (tenantId != null) {
            stringBuilder.append(" AND t1.tenant_id = ?").append(" AND t3.tenant_id = ?");
            params.add(tenantId);
            params.add(tenantId);
        }
        stringBuilder.append(")\n" +
                "        UNION\n" +
                "        (\n" +
                "        SELECT\n" +
                "        t2.*, NULL\n" +
                "        FROM\n" +
                "        user_role t1,\n" +
                "        role t2\n" +
                "        WHERE\n" +
                "        t1.user_id = ?\n" +
                "        AND t1.tenant_id = ?\n" +
                "        AND t1.role_id = t2.role_id\n" +
                "        AND t2.tenant_id = 0\n" +
                "        )\n" +
                "        ) t\n" +
                "        JOIN application t4 ON t4.app_code = t.app_code");
        params.add(userId);
        params.add(tenantId);
        // The app filter is appended after the JOIN's ON clause and so becomes part of it; for an
        // inner join this limits results the same way a WHERE condition would.
        if (!StringUtils.isEmpty(appCode)) {
            stringBuilder.append(" AND t4.app_code = ?");
            params.add(appCode);
        }
        return JDBCPoolUtils.queryForList(stringBuilder.toString(), params.toArray(), RoleDTO.class);
    }

    /**
     * Returns all active tenants (status 1) the user is a member of, without paging, ordered by
     * tenant_type. Callers treat element 0 as the default tenant.
     */
    protected List<TenantDTO> pageQueryByUserId(Long userId) {
        StringBuilder stringBuilder = new StringBuilder("SELECT\n" +
                "        t1.tenant_id, t1.tenant_name, t1.description,\n" +
                "        t1.tenant_type, t1.invitation_code, t1.created_by,\n" +
                "        t1.created_time, t1.modified_time, t1.status, t1.sharding_id\n" +
                "        FROM tenant t1, tenant_member t2\n" +
                "        WHERE t1.status = 1\n" +
                "        AND t1.tenant_id = t2.tenant_id\n" +
                "        AND t2.user_id = ? \n" +
                "        ORDER BY t1.tenant_type");

        List<Object> params = new ArrayList<>();
        params.add(userId);

        return JDBCPoolUtils.queryForList(stringBuilder.toString(), params.toArray() , TenantDTO.class);
    }

    /**
     * Reads the single remembered-tenant row for a user; null means none was ever stored.
     */
    private UserCurrentTenant getUserCurrentTenant(Long userId) {
        String sql = "select user_id, tenant_id " +
                " from user_current_tenant " +
                " where user_id = ?";
        Object[] param = {userId};
        return JDBCPoolUtils.queryForObject(sql,param,UserCurrentTenant.class);
    }

    /**
     * Upserts the user's remembered tenant by updating the existing user_current_tenant row or
     * inserting one. A null tenant id is written as-is to clear the choice. Throws when the name
     * does not resolve to a user.
     */
    protected void saveUserCurrentTenant(String userName,Long userCurrentTenantId) throws ServletException {
        User user = ServiceUtil.findUserByName(userName);
        if(user == null){
            throw new ServletException("未找到当前用户"+userName);
        }
        UserCurrentTenant record = getUserCurrentTenant(user.getUserId());

        if (record != null) {
            record.setTenantId(userCurrentTenantId);
            updateUserCurrentTenantId(record);
        } else {
            record = new UserCurrentTenant();
            record.setUserId(user.getUserId());
            record.setTenantId(userCurrentTenantId);
            insertIntoUserCurrentTenant(record);
        }
    }

    private void updateUserCurrentTenantId(UserCurrentTenant record){
        String sql = "update user_current_tenant\n" +
                "    set tenant_id = ? \n" +
                "    where user_id = ?";
        List<Object> params = new ArrayList<>();
        params.add(record.getTenantId());
        params.add(record.getUserId());
        JDBCPoolUtils.update(sql, params.toArray());
    }

    private void insertIntoUserCurrentTenant(UserCurrentTenant record){
        String sql = "insert into user_current_tenant (user_id, tenant_id)\n" +
                "    values (?, ?)";
        List<Object> params = new ArrayList<>();
        params.add(record.getUserId());
        params.add(record.getTenantId());
        JDBCPoolUtils.insert(sql, params.toArray());
    }

    /**
     * Resolves the name to a user id and delegates; an unknown name throws.
     */
    private boolean isTenantOwner(Long tenantId,String userName) throws ServletException {
        User user = ServiceUtil.findUserByName(userName);
        if(user == null){
            throw new ServletException("用户不存在");
        }
        return isTenantOwner(tenantId,user.getUserId());
    }

    /**
     * A null tenant means no tenant context and yields false. A non-null tenant without a
     * tenant_member row for the user throws; otherwise the first row's is_owner value of 1
     * decides.
     */
    private boolean isTenantOwner(Long tenantId,Long userId) throws ServletException {
        if(tenantId==null){
            return false;
        }
        List<TenantMember> tenantMembers = getTenantMembers(tenantId, userId);
        if(tenantMembers==null || tenantMembers.size()==0){
            throw new ServletException("租户下不存在该用户");
        }
        return tenantMembers.get(0).getIsOwner() == 1;
    }

    private List<TenantMember> getTenantMembers(Long tenantId, Long userId) {
        String sql = "SELECT *\n" +
                "        FROM tenant_member t1\n" +
                "        WHERE t1.tenant_id = ?\n" +
                "          AND t1.user_id = ?";
        Object[] param = {tenantId, userId};
        return JDBCPoolUtils.queryForList(sql, param, TenantMember.class);
    }

    /**
     * Name-based overload that throws for an unknown user, then delegates.
     */
    private List<RoleDTO> pageQueryTenantUserRoles(Long tenantId, String userName,String appCode) throws ServletException {
        User user = ServiceUtil.findUserByName(userName);
        if(user == null){
            throw new ServletException("用户名不存在");
        }
        return pageQueryTenantUserRoles(tenantId,user.getUserId(),appCode);
    }

    /**
     * No tenant means no tenant-scoped roles, so the tenant query is skipped and an empty list is
     * returned.
     */
    private List<RoleDTO> pageQueryTenantUserRoles(Long tenantId, Long userId,String appCode) {
        if(tenantId == null){
            return new ArrayList<>();
        }
        return queryTenantUserRoles(tenantId, userId,appCode);
    }

    /**
     * Returns the user's active roles (status 1) from every tenant; an app code narrows them
     * through a join to that application.
     */
    protected List<RoleDTO> queryUserRoles(Long userId,String appCode) {
        if (StringUtils.isEmpty(appCode)) {
            String sql = "SELECT\n" +
                    "        t2.*\n" +
                    "        FROM\n" +
                    "        user_role t1,\n" +
                    "        role t2\n" +
                    "        WHERE\n" +
                    "        t1.user_id = ?\n" +
                    "        AND t2.status=1 AND t1.role_id = t2.role_id";
            Object[] param = {userId};

            return JDBCPoolUtils.queryForList(sql, param,RoleDTO.class);
        } else {
            String sql = "SELECT\n" +
                    "        t2.*\n" +
                    "        FROM\n" +
                    "        user_role t1,\n" +
                    "        role t2\n" +
                    "            JOIN application t3 ON t3.app_code = t2.app_code\n" +
                    "            AND t3.app_code = ?\n" +
                    "        WHERE\n" +
                    "        t1.user_id = ?\n" +
                    "        AND t2.status=1 AND t1.role_id = t2.role_id";
            // appCode comes first because its placeholder sits in the JOIN clause, which precedes
            // the WHERE clause in the SQL text.
            Object[] param = {appCode, userId};
            return JDBCPoolUtils.queryForList(sql, param,RoleDTO.class);
        }
    }


    /**
     * Turns a resource tree into permission codes for one app; an empty app code gives an empty
     * set.
     */
    private Set<String> getUserPermissions(List<ResourceDTO> resources,String appCode) {
        Set<String> ret = new HashSet<>();
        if (!StringUtils.isEmpty(appCode)) {
            // Any backend_service row for the app switches from raw resource codes to the
            // permissions bound to them. With none, the resource codes themselves are the
            // permissions, so codes [menu, btn] become the set {menu, btn}.
            int backendServiceCount = queryBackendServiceCount(appCode);
            List<String> resourceCodes = new ArrayList<>();
            getResourceCodes(resourceCodes,resources,appCode);

            if (backendServiceCount == 0) { // 根据菜单编码加载页面组件
                ret.addAll(resourceCodes);
            } else {
                // No matching codes means no IN query, and an empty result for apps that have
                // backend services.
                if (resourceCodes != null && resourceCodes.size() > 0) {
                    List<String> permissions = getBindedPermissions(appCode, resourceCodes);
                    if (permissions != null) {
                        ret.addAll(permissions);
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Counts backend_service rows for the app by fetching one column per row; the caller only
     * checks zero against non-zero.
     */
    private int queryBackendServiceCount(String appCode) {
        String sql = "select app_code from backend_service  WHERE app_code = ?";
        Object[] param = {appCode};
        List<String> rows = JDBCPoolUtils.queryForList(sql, param, String.class);
        return rows == null ? 0 : rows.size();
    }


   /**
    * Collects codes depth-first into the caller's list, matching the app code while ignoring case.
    * Children are visited only under a matching node, so a subtree under another app's node is
    * skipped entirely.
    */
   private void getResourceCodes(List<String> resourceCodes, List<ResourceDTO> resources,String appCode) {
        if(resourceCodes == null){
            return;
        }
        if (resources != null && resources.size() > 0) {
            for (ResourceDTO resourceDTO : resources) {
                if (resourceDTO.getAppCode() != null && resourceDTO.getAppCode().equalsIgnoreCase(appCode)) {
                    resourceCodes.add(resourceDTO.getResourceCode());
                    getResourceCodes(resourceCodes,resourceDTO.getChildren(),appCode);
                }
            }
        }
    }


    /**
     * Maps resource codes to the distinct permission strings of the app's backend services. One
     * code uses "=" and several use an IN list; the caller only passes a non-empty list.
     */
    private List<String> getBindedPermissions(String appCode, List<String> resourceCodes) {
        if(resourceCodes == null){
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder("SELECT\n" +
                "        DISTINCT t1.permission\n" +
                "        FROM\n" +
                "        backend_service t1\n" +
                "        WHERE");
        String sql;
        List<Object> params = new ArrayList<>();
        stringBuilder.append(" t1.app_code =? ");
        params.add(appCode);
        if (resourceCodes.size() == 1) {
            stringBuilder.append("  AND t1.resource_code = ?");
            params.add(resourceCodes.get(0));
            sql = stringBuilder.toString();
        } else {
            stringBuilder.append( "  AND t1.resource_code in (");
            for (String resourceCode : resourceCodes) {
                stringBuilder.append(" ?,");
                params.add(resourceCode);

            }
            // Drops the trailing comma before closing the IN list.
            sql = stringBuilder.subSequence(0, stringBuilder.length() - 1).toString() + ")";
        }

        return JDBCPoolUtils.queryForList(sql, params.toArray(), String.class);
    }

    /**
     * Builds the resource tree for one identifying app. Visible resources are read flat and
     * top-level ones (parent id 1) become roots. Each current-app resource with a URL is copied
     * into an item list under its top-level ancestor, and roots get their children linked. When a
     * type 0 account asks for a non-portal app, the portal app's resources are attached to the
     * portal root as items.
     */
    private List<ResourceDTO> getUserResourceTree(Long userId, byte accountType, Long tenantId, String identifyAppCode) throws ServletException {
        List<SsoApp> apps = ServiceUtil.findByAppCode(identifyAppCode);
        if (CollectionUtils.isEmpty(apps)) {
            throw new ServletException("不存在应用编码为" + identifyAppCode + "的应用");
        }
        SsoApp ssoApp = apps.get(0);
        Long portalAppId = null;
        // The portal app code comes from configuration and defaults to "portal".
        String portalAppCode = getProperty("portalAppCode");
        if (StringUtils.isEmpty(portalAppCode)) {
            portalAppCode = "portal";
        }

        // 账号类型为0，且请求的应用编码不是默认的portal应用
        boolean dealPortal = !identifyAppCode.equalsIgnoreCase(portalAppCode) && accountType == 0;
        if(dealPortal) {
            List<SsoApp> appList = ServiceUtil.findByAppCode(portalAppCode);
            // The portal app is used only when its app_type equals the account type, which here is
            // always 0 because dealPortal requires it.
            if (appList != null && appList.size() > 0 && appList.get(0).getAppType().equals(accountType)) {
                portalAppId = appList.get(0).getAppId();
            }
        }

        boolean isTenantOwner = false;
        // Apps with app_type 0 are tenant-scoped: without a tenant the tree is empty, and with one
        // the owner check throws when the user is not a member. Other app types skip the owner
        // check and keep tenantId as passed, possibly null.
        if(ssoApp.getAppType() == 0){
            if(tenantId == null){
                return new ArrayList<>();
            }
            isTenantOwner = isTenantOwner(tenantId,userId);
        }
        Long appId = ssoApp.getAppId();

        List<ResourceDTO> resourceTree = new ArrayList<>();
        Set<Long> appIds = new HashSet<>();
        List<ResourceDTO> resources = getUserResourceTreeDao(userId, tenantId,isTenantOwner);
        Map<Long, List<ResourceDTO>> currentAppResourceItemsMap = new HashMap<>();
        List<ResourceDTO> portalResourceItems = new ArrayList<>();

        if (resources != null && resources.size() > 0) {
            for (ResourceDTO resource : resources) {
                // Roots are collected from every app the user can see, not just the current one;
                // roots of other apps are flagged as not current later.
                if (resource.getParentId().equals(1L)) {
                    resourceTree.add(resource);
                }

                if (resource.getAppId().equals(appId)) {
                    if (!StringUtils.isEmpty(resource.getUrl())) {
                        Long resourceRootId;

                        // The top-level ancestor id comes from parentIds, read as a comma list
                        // that starts with a one-character root entry and a comma. "1,5,9" finds
                        // the second comma at index 3 and gives root 5; "1,5" has no second comma
                        // and gives 5 from the rest of the string.
                        if (resource.getParentId().equals(1L)) {
                            resourceRootId = resource.getResourceId();
                        } else {
                            int secondCommaIndex = resource.getParentIds().indexOf(',',2);
                            if(secondCommaIndex==-1){
                                resourceRootId = Long.valueOf(resource.getParentIds().substring(2));
                            }else {
                                resourceRootId = Long.valueOf(resource.getParentIds().substring(2, secondCommaIndex));
                            }

                        }
                        if (resourceRootId != null) {
                            ResourceDTO item = new ResourceDTO();
                            try {
                                BeanUtils.copyProperties(item, resource);
                            } catch (Exception e) {
                                log.log(Level.WARNING,"Copy properties fail! ",e);
                            }
                            // Item lists hold separate copies rather than the tree nodes, so
                            // children linked onto tree nodes later do not change the items.
                            if (currentAppResourceItemsMap.containsKey(resourceRootId)) {
                                currentAppResourceItemsMap.get(resourceRootId).add(item);
                            } else {
                                List<ResourceDTO> items = new ArrayList<>();
                                items.add(item);
                                currentAppResourceItemsMap.put(resourceRootId, items);
                            }
                        }
                    }
                }

                // Portal resources are collected whether or not they have a URL.
                if(dealPortal && portalAppId!=null){
                    if (resource.getAppId().equals(portalAppId)) {
                        ResourceDTO item = new ResourceDTO();
                        try {
                            BeanUtils.copyProperties(item, resource);
                        } catch (Exception e) {
                            log.log(Level.WARNING,"Copy properties fail! ",e);
                        }

                        portalResourceItems.add(item);
                    }
                }

            }
            // Only the current app's roots receive their URL-bearing items, and a root of the
            // portal app receives the whole portal list. getChildren then links descendants from
            // the full flat list.
            for (ResourceDTO vo : resourceTree) {
                appIds.add(vo.getAppId());

                if (vo.getAppId().equals(appId)) {
                    vo.setIsCurrentApp(true);
                    vo.setResourceItems(currentAppResourceItemsMap.get(vo.getResourceId()));
                } else {
                    vo.setIsCurrentApp(false);
                }
                if(dealPortal && portalAppId!=null) {
                    if (vo.getAppId().equals(portalAppId)) {
                        vo.setResourceItems(portalResourceItems);
                    }
                }
                getChildren(vo,resources);
            }

        }


        // 取得租户开通应用中的当前版本
        for(Long id : appIds){
            // For each app in the tree, each version the tenant has ordered keeps only the root
            // whose resourceId matches that version, setting its URL to the version's app URL; the
            // app's other roots are removed. i steps back after a removal so the element shifted
            // into slot i is not skipped. A null tenantId matches no versions, so nothing is
            // pruned.
            List<SsoAppVersion> appVersionList = getTenantOrderedAppVersion(tenantId,id,null);
            if(appVersionList != null && appVersionList.size()!=0) {
                for (SsoAppVersion appVersion : appVersionList) {
                    for(int i=0;i<resourceTree.size();i++) {
                        ResourceDTO resourceDTO = resourceTree.get(i);
                        if (appVersion.getAppId().equals(resourceDTO.getAppId())) {
                            if(resourceDTO.getResourceId().equals(appVersion.getResourceId())) {
                                resourceDTO.setUrl(appVersion.getAppUrl());
                            }else{
                                resourceTree.remove(i);
                                i--;
                            }
                        }
                    }
                }
            }
        }

        return resourceTree;
    }

    /**
     * Multi-app variant that builds one tree covering all given app codes for a tenant member,
     * without current-app or portal handling, and strips audit fields before returning. Unknown or
     * empty app codes give an empty list, and so does a null tenant. A user who is not a member of
     * the tenant makes isTenantOwner throw.
     */
    public List<ResourceDTO> getUserResourceTree(Long userId, byte accountType, Long tenantId, Set<String> appCodes) throws ServletException {
        List<SsoApp> totalApps = getByAppCodes(appCodes);
        if (CollectionUtils.isEmpty(totalApps)) {
            return new ArrayList<>();
        }
        Set<Long> totalAppIds = new HashSet<>(totalApps.size());
        Set<Long> finalAppIds = new HashSet<>();
        for (SsoApp app : totalApps) {
            totalAppIds.add(app.getAppId());
        }

        boolean isTenantOwner = false;
        if(tenantId == null){
            return new ArrayList<>();
        }
        isTenantOwner = isTenantOwner(tenantId,userId);

        List<ResourceDTO> resourceTree = new ArrayList<>();
        List<ResourceDTO> resources = getUserResourceTreeDao(userId, tenantId,isTenantOwner);
        Map<Long, List<ResourceDTO>> currentAppResourceItemsMap = new HashMap<>();

        if (resources != null && resources.size() > 0) {
            for (ResourceDTO resource : resources) {
                // 只处理所传应用编码对应的资源
                if (!totalAppIds.contains(resource.getAppId())) {
                    continue;
                }
                if (resource.getParentId().equals(1L)) {
                    resourceTree.add(resource);
                }

                // Unlike the single-app method, every kept resource with a URL is grouped under
                // its top-level ancestor, because all requested apps are treated alike.
                if (!StringUtils.isEmpty(resource.getUrl())) {
                    Long resourceRootId;

                    if (resource.getParentId().equals(1L)) {
                        resourceRootId = resource.getResourceId();
                    } else {
                        int secondCommaIndex = resource.getParentIds().indexOf(',',2);
                        if(secondCommaIndex==-1){
                            resourceRootId = Long.valueOf(resource.getParentIds().substring(2));
                        }else {
                            resourceRootId = Long.valueOf(resource.getParentIds().substring(2, secondCommaIndex));
                        }

                    }
                    if (resourceRootId != null) {
                        ResourceDTO item = new ResourceDTO();
                        try {
                            BeanUtils.copyProperties(item, resource);
                        } catch (Exception e) {
                            log.log(Level.WARNING,"Copy properties fail! ",e);
                        }
                        if (currentAppResourceItemsMap.containsKey(resourceRootId)) {
                            currentAppResourceItemsMap.get(resourceRootId).add(item);
                        } else {
                            List<ResourceDTO> items = new ArrayList<>();
                            items.add(item);
                            currentAppResourceItemsMap.put(resourceRootId, items);
                        }
                    }
                }
            }
            // finalAppIds holds only apps that have a root, so the version pruning below is
            // limited to those.
            for (ResourceDTO vo : resourceTree) {
                finalAppIds.add(vo.getAppId());
                vo.setResourceItems(currentAppResourceItemsMap.get(vo.getResourceId()));
                getChildren(vo,resources);
            }

        }


        // 取得租户开通应用中的当前版本
        for(Long id : finalAppIds){
            List<SsoAppVersion> appVersionList = getTenantOrderedAppVersion(tenantId,id,null);
            if(appVersionList != null && appVersionList.size()!=0) {
                for (SsoAppVersion appVersion : appVersionList) {
                    for(int i=0;i<resourceTree.size();i++) {
                        ResourceDTO resourceDTO = resourceTree.get(i);
                        if (appVersion.getAppId().equals(resourceDTO.getAppId())) {
                            if(resourceDTO.getResourceId().equals(appVersion.getResourceId())) {
                                resourceDTO.setUrl(appVersion.getAppUrl());
                            }else{
                                resourceTree.remove(i);
                                i--;
                            }
                        }
                    }
                }
            }
        }

        // Runs after pruning so only the returned nodes are cleared, recursing through their
        // children.
        clearResourceTreeAttributes(resourceTree);
        return resourceTree;
    }

    // 清除资源树中不需要返回的字段
    private void clearResourceTreeAttributes(List<ResourceDTO> resourceTree) {
        if (resourceTree != null && resourceTree.size() > 0) {
            for (ResourceDTO resource : resourceTree) {
                if (resource != null) {
                    resource.setCreatedBy(null);
                    resource.setCreatedTime(null);
                    resource.setDescription(null);
                    resource.setModifiedBy(null);
                    resource.setModifiedTime(null);
                    // Leaves carry null children, which the null check at the top of the method
                    // handles.
                    clearResourceTreeAttributes(resource.getChildren());
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list for no codes, which the caller's
     * CollectionUtils.isEmpty check handles; otherwise loads active sso_app rows (status 1) for
     * the codes.
     */
    private List<SsoApp> getByAppCodes(Set<String> appCodes) {
        if (appCodes == null || appCodes.size() < 1) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder("SELECT\n" +
                "        t1.*\n" +
                "        FROM\n" +
                "        sso_app t1\n" +
                "WHERE t1.status = 1\n" +
                "                AND t1.app_code IN (");
        List<Object> params = new ArrayList<>();
        for (String appCode : appCodes) {
            stringBuilder.append("?,");
            params.add(appCode);
        }
        String sql = stringBuilder.subSequence(0, stringBuilder.length() - 1).toString() + ")";
        return JDBCPoolUtils.queryForList(sql, params.toArray(), SsoApp.class);
    }

    /**
     * Reads the flat list of resources visible to a user; each row carries the app name, the app
     * id and the resource code again as htmlTagId. Non-owners get resources reached through their
     * roles' permissions in the given tenant, limited to apps the tenant ordered. Owners get every
     * resource of every app the tenant ordered. In both cases the UNION adds all resources with
     * auth_required = 0 and removes duplicate rows.
     */
    private List<ResourceDTO> getUserResourceTreeDao(Long userId, Long tenantId,boolean isTenantOwner) {
        StringBuilder stringBuilder = new StringBuilder("select t.* from ((");
        List<Object> params = new ArrayList<>();
        if(userId != null) {
            if (!isTenantOwner) {
                stringBuilder.append("SELECT DISTINCT\n" +
                        "                t3.*,\n" +
                        "                t4.app_name,\n" +
                        "                t4.app_id,\n" +
                        "                t3.resource_code htmlTagId\n" +
                        "                FROM\n" +
                        "                user_role t1,\n" +
                        "                role_permission t2,\n" +
                        "                resource t3,\n" +
                        "                sso_app t4,\n" +
                        "                tenant_order_app t5,\n" +
                        "                role t6\n" +
                        "                WHERE\n" +
                        "                t1.user_id = ? \n" +
                        "                AND t1.tenant_id = t5.tenant_id\n" +
                        "                AND t1.role_id = t6.role_id\n" +
                        "                AND t6.role_code = t2.role_code\n" +
                        "                AND t3.resource_code = t2.resource_code\n" +
                        "                AND t2.app_code = t3.app_code\n" +
                        "                AND t3.app_code = t4.app_code\n" +
                        "                AND t4.app_code = t6.app_code\n" +
                        "                AND t4.app_id = t5.app_id\n" +
                        "                AND t5.tenant_id = ? ");
                params.add(userId);
                params.add(tenantId);
            } else {
                stringBuilder.append("SELECT DISTINCT\n" +
                        "                t3.*, t4.app_name, t4.app_id, t3.resource_code htmlTagId\n" +
                        "                FROM\n" +
                        "                resource t3,\n" +
                        "                sso_app t4\n" +
                        "                WHERE\n" +
                        "                t3.app_code = t4.app_code\n" +
                        "                AND t4.app_id IN (\n" +
                        "                SELECT\n" +
                        "                t1.app_id\n" +
                        "                FROM\n" +
                        "                tenant_order_app t1\n" +
                        "                WHERE\n" +
                        "                t1.tenant_id = ? )");
                params.add(tenantId);
            }
        }else{
            // With a null userId this branch binds null to "t1.user_id = ?", which under SQL NULL
            // comparison matches nothing, so only the auth_required = 0 resources remain.
            stringBuilder.append("SELECT DISTINCT\n" +
                    "            t3.*, t4.app_name, t4.app_id, t3.resource_code htmlTagId\n" +
                    "            FROM\n" +
                    "            user_role t1,\n" +
                    "            role_permission t2,\n" +
                    "            resource t3,\n" +
                    "            sso_app t4,\n" +
                    "            role t5\n" +
                    "            WHERE\n" +
                    "            t2.app_code = t3.app_code\n" +
                    "            AND t3.app_code = t4.app_code\n" +
                    "            AND t4.app_code = t5.app_code\n" +
                    "            AND t1.user_id = ?\n" +
                    "            AND t1.role_id = t5.role_id\n" +
                    "            AND t2.role_code = t5.role_code\n" +
                    "            AND t3.resource_code = t2.resource_code");
            params.add(userId);
        }
        // The status = 1 filter applies only to the first part of the union; the auth_required = 0
        // part has no status filter. The outer ORDER BY on list_order and resource_id sets the
        // final order, which the tree builders keep when adding roots and children.
        stringBuilder.append(" AND t3.status = 1\n" +
                "        ORDER BY t3.list_order, t3.resource_id)\n" +
                "        UNION\n" +
                "        (SELECT t3.*, t4.app_name, t4.app_id, t3.resource_code htmlTagId\n" +
                "        FROM resource t3, sso_app t4\n" +
                "        WHERE t3.app_code = t4.app_code\n" +
                "        AND t3.auth_required = 0\n" +
                "        ORDER BY t3.list_order, t3.resource_id)) as t\n" +
                "        ORDER BY t.list_order, t.resource_id");

        return JDBCPoolUtils.queryForList(stringBuilder.toString(), params.toArray() , ResourceDTO.class);
    }

    /**
     * Attaches to parent every record whose parentId equals its resourceId, recursing into each
     * child before moving on. Each call scans the whole list, and parent links must form a tree,
     * since a cycle would recurse without end. A node without children gets null rather than an
     * empty list.
     */
    private void getChildren(ResourceDTO parent, List<ResourceDTO> records) {
        List<ResourceDTO> children = new ArrayList<>();
        for (ResourceDTO sysResourceDTO : records) {
            if (parent.getResourceId().equals(sysResourceDTO.getParentId())) {
                children.add(sysResourceDTO);
                getChildren(sysResourceDTO,records);
            }
        }
        if (CollectionUtils.isEmpty(children)) {
            children = null;
        }
        parent.setChildren(children);
    }

    /**
     * Returns active versions (status 1) of apps the tenant has ordered, matching tenant_order_app
     * by version id. appCode and appId are optional extra filters, and the callers here pass only
     * appId.
     */
    private List<SsoAppVersion> getTenantOrderedAppVersion(Long tenantId, Long appId, String appCode) {
        StringBuilder stringBuilder = new StringBuilder("SELECT\n" +
                "        t1.*\n" +
                "        FROM\n" +
                "        app_version t1,\n" +
                "        tenant_order_app t2,\n" +
                "        sso_app t3\n" +
                "        WHERE\n" +
                "        t1.version_id = t2.version_id\n" +
                "        AND t1.status = 1\n" +
                "        AND t1.app_id = t3.app_id\n" +
                "        AND t1.app_id = t2.app_id\n" +
                "        AND t2.tenant_id = ?");

        List<Object> params = new ArrayList<>();
        params.add(tenantId);
        if (!StringUtils.isEmpty(appCode)) {
            stringBuilder.append(" AND t3.app_code = ?");
            params.add(appCode);
        }
        if (appId != null) {
            stringBuilder.append(" AND t3.app_id = ?");
            params.add(appId);
        }
        return JDBCPoolUtils.queryForList(stringBuilder.toString(), params.toArray(), SsoAppVersion.class);
    }


}
