/*
 * Holds URL-to-permission rules and decides whether a request may pass. load builds three rule
 * sets from MatchRuleVO records, all grouped or filtered by app code: exact paths, path prefixes
 * in an Aho-Corasick trie, and regular expressions. loadAll, called through init and reloadData,
 * builds Ant-style patterns from backend service records keyed by app code plus version. Each load
 * builds new maps and then assigns the static fields, and the check methods copy those fields to
 * locals first. The three-argument check asks a PermissionChecker through CheckHit, while the
 * four-argument check looks in a permission map. Both allow a request that no rule matches.
 */
package com.privevik.cloud.paascommon.utils;

import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.BackendServiceDTO;
import com.privevik.cloud.paascommon.dto.PoolApplicationDTO;
import com.privevik.cloud.paascommon.service.remote.IamService;
import com.privevik.cloud.paascommon.vo.MatchRuleVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

public class AccessControlUtils {
    static Logger log = Logger.getLogger("log");

    /**
     * 针对cloudmgr和cloudportal默认的appCode
     */
    private Set<String> globalAppCodes;

    /**
     * Key: 大类匹配。
     * Value: 该大类的pattern匹配规则
     */
    private static Map<String, Map<Pattern, Object>> patternMatching;
    /**
     * 左匹配的aho-corasick匹配算法
     */
    private static AhoCorasickDoubleArrayTrie<Object> leftMatching;
    /**
     * map匹配。
     * Key：appCode
     * Value：完全字符串匹配。
     */
    private static Map<String, Map<String, Object>> completeMatching;

    /**
     * 采用ant匹配模式。
     * Key：appCode
     */
    private static Map<String, Map<String, Object>> antMatching;

    /**
     * reloadData runs before the global app codes are set; init must finish before the
     * four-argument check, which reads globalAppCodes.
     */
    @PostConstruct
    public void init() {
        reloadData();

        globalAppCodes = new HashSet<>();
        globalAppCodes.add("cloudmgr");
        globalAppCodes.add("cloudportal");
    }

    /**
     * Only the Ant rules are refreshed here; the exact, prefix and regex rules change only through
     * load.
     */
    public void reloadData() {
        List<BackendServiceDTO> dataList = IamService.getBackendServiceInfo();
        loadAll(dataList);
    }

    /**
     * Each stored value is one MatchAclCode, or a List of them when several rules share a key; see
     * addMatchData.
     */
    public void load(List<MatchRuleVO> dataList) {
        // 不直接修改，替换一份变量
        Map<String, Map<Pattern, Object>> newPatternMatching = new HashMap<>();
        // Prefix rules are gathered here and built into the trie only after every record has been
        // read.
        TreeMap<String, Object> treeMap = new TreeMap<>();
        Map<String, Map<String, Object>> newCompleteMatching = new HashMap<>();




        // 依次处理每一条规则匹配数据
        for (MatchRuleVO matchRuleVO : dataList) {
            MatchAclCode matchAclCode = new MatchAclCode();
            matchAclCode.appCode = matchRuleVO.getAppCode();
            matchAclCode.permission = matchRuleVO.getPermission();
            matchAclCode.method = matchRuleVO.getMethod();
            // A null method is stored as ANY_METHOD, so the rule applies to every HTTP method.
            if(matchAclCode.method == null){
                matchAclCode.method = MatchAclCode.ANY_METHOD;
            }

            // Match type 0 is a prefix, 1 a regex and 2 an exact path; records with any other type
            // are skipped.
            if (matchRuleVO.getMatchType() == 0) {
                // 左匹配
                addMatchData(treeMap, matchRuleVO.getMatchPath(), matchAclCode);
            } else if (matchRuleVO.getMatchType() == 1) {
                // 正则表达式匹配
                // 获取现有正则表达式匹配
                Map<Pattern, Object> patternMap = newPatternMatching.get(matchAclCode.appCode);
                if (patternMap == null) {
                    patternMap = new HashMap<>();
                    newPatternMatching.put(matchAclCode.appCode, patternMap);
                }

                Pattern pattern = null;
                try {
                    pattern = Pattern.compile(matchRuleVO.getMatchPath());
                } catch (PatternSyntaxException pse) {
                    log.warning(String.format("Error path in matchRuleVO,appCode=%s,permission=%s,path=%s",
                            matchRuleVO.getAppCode(), matchRuleVO.getPermission(), matchRuleVO.getMatchPath()));
                    // A bad regex is logged and skipped, but the map for its app code, already
                    // created above, stays in place even if empty.
                    continue;
                }

                addMatchData(patternMap, pattern, matchAclCode);

            } else if (matchRuleVO.getMatchType() == 2) {
                // 完全匹配
                Map<String, Object> stringMap = newCompleteMatching.get(matchAclCode.appCode);
                if (stringMap == null) {
                    stringMap = new HashMap<>();
                    newCompleteMatching.put(matchAclCode.appCode, stringMap);
                }

                addMatchData(stringMap, matchRuleVO.getMatchPath(), matchAclCode);
            }
        }

        AhoCorasickDoubleArrayTrie<Object> newStringMatching = null;
        // With no prefix rules the trie stays null, and check treats null as having no prefix
        // rules.
        if (! treeMap.isEmpty()) {
            newStringMatching = new AhoCorasickDoubleArrayTrie<>(treeMap);
        }

        // 赋值
        this.patternMatching = newPatternMatching;
        this.leftMatching = newStringMatching;
        this.completeMatching = newCompleteMatching;
    }

    /**
     * 针对BackendService进行加载
     * @param dataList
     */
    public void loadAll(List<BackendServiceDTO> dataList) {
        // 不修改原有变量，采用新变量
        Map<String, Map<String, Object>> newAntMatching = new HashMap<>();

        // 依次处理每一条规则匹配数据
        for (BackendServiceDTO backendService : dataList) {
            MatchAclCode matchAclCode = new MatchAclCode();
            matchAclCode.method = (backendService.getMethod() == null ? MatchAclCode.ANY_METHOD : backendService.getMethod());
            matchAclCode.permission = backendService.getResourceCode();

            // Example: app code "order" with version "v2" gives the key "orderv2"; a null version
            // gives "ordernull", and the check builds its key the same way.
            String key = backendService.getAppCode() + backendService.getVersionNo();

            // 获取现有的map对象
            Map<String, Object> antPathMap = newAntMatching.computeIfAbsent(key, k->new HashMap<>());
            addMatchData(antPathMap, backendService.getMatchPath(), matchAclCode);
        }
        // Only antMatching is replaced; the other rule sets keep their current values.
        antMatching = newAntMatching;
    }

    /**
     * The first rule for a key is stored alone; a second turns the value into a two-element list,
     * and later rules are appended, so three rules on one path give a list of three.
     */
    private <T> void addMatchData(Map<T, Object> map, T key, MatchAclCode matchAclCode) {
        Object old = map.put(key, matchAclCode);
        if (old != null) {
            if (old instanceof List) {
                ((List) old).add(matchAclCode);
                // The put above replaced the list with the single new rule, so the list has to be
                // put back.
                map.put(key, old);
            } else if (old instanceof MatchAclCode){
                List<MatchAclCode> list = new ArrayList<>(2);
                list.add((MatchAclCode) old);
                list.add(matchAclCode);
                map.put(key, list);
            }
        }
    }

    /**
     * 匹配给出的值，查看是否有权限
     * @param checkHit
     * @param method
     * @param value
     * @return  true: 有权限； false: 无权限
     */
    private boolean checkMatchData(CheckHit checkHit, String method, Object value) {
        // A rule applies when its method is ANY_METHOD or equals the request method; the first
        // applying rule whose permission passes returns true.
        if (value instanceof MatchAclCode) {
            MatchAclCode matchAclCode = (MatchAclCode) value;

            if (MatchAclCode.ANY_METHOD.equals(matchAclCode.method) || matchAclCode.method.equals(method)) {
                // Calling checkHit.check also marks the request as hit, so a failed permission
                // here counts toward a final deny.
                if (checkHit.check(matchAclCode.permission)) {
                    return true;
                }
            }

        } else if (value instanceof List) {
            for (Object o : (List)value) {
                MatchAclCode matchAclCode = (MatchAclCode) o;

                if (MatchAclCode.ANY_METHOD.equals(matchAclCode.method) || matchAclCode.method.equals(method)) {
                    if (checkHit.check(matchAclCode.permission)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * 资源校验
     *
     *
     * @param uri
     * @param method
     * @param checker
     * @return true：通过，false：拒绝
     */
    public boolean check(String uri, String method, PermissionChecker checker) {
        // Each rule field is read once into a local, so a load running at the same time does not
        // change the maps used by this call.
        Map<String, Map<Pattern, Object>> patternCheck = this.patternMatching;
        AhoCorasickDoubleArrayTrie<Object> leftCheck = this.leftMatching;
        Map<String, Map<String, Object>> completeCheck = this.completeMatching;

        // When neither prefix nor regex rules are loaded, everything is allowed, even if exact
        // rules exist.
        if (patternCheck == null && leftCheck == null) {
            return true;
        }

        // 提取appCode
        String appCode = getAppCode(uri);
        if (appCode == null) {
            return true;
        }

        // Example: uri "/app/api/x" with app code "app" gives checkUri "/api/x", keeping the
        // leading slash.
        String checkUri = uri.substring(1 + appCode.length());

        // 校验是否命中及权限控制
        CheckHit checkHit = new CheckHit(checker, appCode, method);

        // 完全匹配模式检查。
        if (completeCheck != null) {
            Map<String, Object> stringMap = completeCheck.get(appCode);
            if (stringMap != null) {
                // Exact rules are looked up by the whole remaining path.
                Object value = stringMap.get(checkUri);
                if (value != null) {
                    if (checkMatchData(checkHit, method, value)) {
                        return true;
                    }
                }
            }
        }

        // 左匹配检查
        if (leftCheck != null) {
            // Each prefix match is passed to CheckHit.hit; the outcome is read back from checkHit
            // afterwards.
            leftCheck.parseText(0, checkUri, checkHit);

            if (checkHit.hit) {
                // checkResult holds the result of the most recent permission check made during the
                // scan.
                if (checkHit.checkResult) {
                    return true;
                }
            }
        }

        // 正则检查
        if (patternCheck != null) {
            Map<Pattern, Object> patternMatching = patternCheck.get(appCode);
            if (patternMatching != null) {
                for (Map.Entry<Pattern, Object> entry : patternMatching.entrySet()) {
                    Matcher matcher = entry.getKey().matcher(checkUri);
                    // matches() requires the regex to cover the whole remaining path, not just
                    // part of it.
                    if (matcher.matches()) {
                        Object value = entry.getValue();
                        if (checkMatchData(checkHit, method, value)) {
                            return true;
                        }
                    }
                }
            }
        }

        // 未命中规则
        if (! checkHit.hit) {
            return true;
        }

        // 有命中都没通过检查
        return false;
    }

    /**
     * 权限检查
     * @param uri
     * @param region
     * @param method
     * @param userPermissionMap
     * @return true：通过，false：拒绝
     */
    public boolean check(String uri, String region, String method, Map<String, Set<String>> userPermissionMap) {
        // Uses the Ant rules only; a null map means nothing has been loaded yet and everything
        // passes.
        Map<String, Map<String, Object>> antCheck = this.antMatching;
        if (antCheck == null) {
            return true;
        }

        // 提取appCode
        String appCode = getAppCode(uri);
        if (appCode == null) {
            return true;
        }

        // For the global app codes the region is cleared before the version lookup.
        if (globalAppCodes.contains(appCode)) {
            // 特殊应用，不考虑region
            region = null;
        }

        // 根据appCode+region，得到应用版本
        PoolApplicationDTO poolApplicationDTO = RefreshCacheUtils.getPoolApplication(region, appCode);

        String versionNo = poolApplicationDTO.getVersionNo();
        // An empty version is only logged; the key below is still built with it and will usually
        // find no rules.
        if (StringUtils.isEmpty(versionNo)) {
            log.warning(String.format("找不到应用版本。message: versionNo is empty, appCode=%s, region=%s", appCode, region));
        }

        String key = appCode + versionNo;
        Map<String, Object> oneAntPathMap = antCheck.get(key);
        // No rules for this app and version means the request passes.
        if (oneAntPathMap == null) {
            return true;
        }

        String checkUri = uri.substring(1 + appCode.length());
        boolean hit = false;
        // Patterns are tried in HashMap order; a matching path with a single rule whose method
        // applies decides the result at once.
        for (String antPattern : oneAntPathMap.keySet()) {
            if (PathMatchUtils.match(antPattern, checkUri)) {
                Object value = oneAntPathMap.get(antPattern);
                if (value instanceof MatchAclCode) {
                    MatchAclCode matchAclCode = (MatchAclCode) value;

                    // The request method must not be null here, since it is the receiver of
                    // equals.
                    if (MatchAclCode.ANY_METHOD.equals(matchAclCode.method) || method.equals(matchAclCode.method)) {
                        // 控制请求方法匹配
                        if (userPermissionMap == null) {
                            // If a rule applies but no permission map was given, the request is
                            // denied.
                            return false;
                        }
                        // The permission must be in the set stored under the same
                        // app-code-plus-version key.
                        return userPermissionMap.containsKey(key)
                                && userPermissionMap.get(key).contains(matchAclCode.permission);
                    }
                } else if (value instanceof List) {
                    for (Object o : (List)value) {
                        MatchAclCode matchAclCode = (MatchAclCode) o;

                        if (MatchAclCode.ANY_METHOD.equals(matchAclCode.method) || method.equals(matchAclCode.method)) {
                            if (userPermissionMap == null) {
                                return false;
                            }

                            // hit is set only for rules in a list; a single rule returns directly
                            // above.
                            hit = true;
                            boolean checkResult = userPermissionMap.containsKey(key)
                                    && userPermissionMap.get(key).contains(matchAclCode.permission);
                            if (checkResult) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // No applying rule in any matching list means the request passes; otherwise every such
        // permission failed.
        if (! hit) {
            return true;
        }
        return false;
    }

    /**
     * 提取appCode， 默认获取uri中第一个的appCode
     *
     * @param uri
     * @return
     */
    public static String getAppCode(String uri) {
        return getAppCode(uri, 0);
    }

    /**
     * 根据给出的参数提取appCode, 默认位置0
     *
     * @param uri
     * @param location
     * @return
     */
    public static String getAppCode(String uri, int location) {
        if (uri == null) {
            return null;
        } else if (uri.length() < 2) {
            return null;
        } else if (uri.charAt(0) != '/') {
            return null;
        }

        List<String> list = Arrays.asList(uri.split("/"));
        list = list.stream().filter(e -> ! StringUtils.isEmpty(e)).collect(Collectors.toList());
        // A location beyond the number of segments is logged and gives null.
        if (list.size() <= location) {
            log.warning(String.format("getAppCode failure because list.size() <= location. location=%s, list.size=%s", location, list.size()));
            return null;
        }

        return list.get(location);
    }


    /**
     * 权限校验工具
     */
    public interface PermissionChecker {
        /**
         * 校验工具
         *
         * @param appCode 大类应用
         * @param permission 权限点
         * @return 是否通过校验
         */
        boolean check(String appCode, String permission);
    }

    /**
     * 匹配命中后的检查
     */
    private class CheckHit implements AhoCorasickDoubleArrayTrie.IHit<Object> {
        /**
         * The checker, app code and method of one request; a new CheckHit is made for each check
         * call.
         */
        private PermissionChecker checker;
        private String appCode;
        private String method;

        /**
         * Set once any rule for this app and method has had its permission checked.
         */
        private boolean hit = false;
        /**
         * Holds only the result of the most recent check, not an aggregate.
         */
        private boolean checkResult = false;

        public CheckHit(PermissionChecker checker, String appCode, String method) {
            this.checker = checker;
            this.appCode = appCode;
            this.method = method;
        }

        /**
         * 执行命中应用的权限校验
         *
         * @param permission
         * @return 匹配应用的权限校验结果
         */
        public boolean check(String permission) {
            this.hit = true;
            // The permission is checked against the request's app code, not the rule's.
            this.checkResult = checker.check(appCode, permission);

            return this.checkResult;
        }

        /**
         * Returns false once a rule for this app and method passes its permission check, and true
         * in every other case.
         */
        @Override
        public boolean hit(int begin, int end, Object value) {
            // value 是MatchAclCode类型，或由MatchAclCode类型组成的List
            if (value instanceof MatchAclCode) {
                MatchAclCode matchAclCode = (MatchAclCode) value;
                if (! this.appCode.equals(matchAclCode.appCode)) {
                    // 当前检查应用不匹配
                    return true;
                } else if (MatchAclCode.ANY_METHOD.equals(matchAclCode.method)) {
                    // 大分类下*权限匹配请求任意请求方法
                    return ! this.check(matchAclCode.permission);
                } else if (matchAclCode.method.equals(method)) {
                    // 大分类下命中方法权限匹配
                    return ! this.check(matchAclCode.permission);
                } else {
                    // 大分类命中，方法不命中，属于未命中。
                    return true;
                }
            } else if (value instanceof List) {
                for (Object o : (List)value) {
                    MatchAclCode matchAclCode = (MatchAclCode) o;
                    // Rules for another app code or another method are skipped, and so do not set
                    // hit.
                    if (!appCode.equals(matchAclCode.appCode)) {
                        // 当前检查应用不匹配
                        continue;
                    } if (! MatchAclCode.ANY_METHOD.equals(matchAclCode.method) && ! matchAclCode.method.equals(method)) {
                        // 当前方法不匹配
                        continue;
                    }

                    // 大类和方法都匹配，校验权限。
                    if (this.check(matchAclCode.permission)) {
                        // 权限校验命中
                        return false;
                    }
                }
            }
            // Reached when no applying rule passed, including when the value is neither a single
            // rule nor a list.
            return true;
        }
    }


    /**
     * One rule: the permission it needs and the method it covers, where "*" means any method.
     * appCode is filled only by load and is compared in CheckHit.hit.
     */
    private class MatchAclCode {
        public static final String ANY_METHOD = "*";

        private String appCode;
        private String permission;
        private String method;
    }
}
