package com.privevik.cloud.paascommon.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * One match_rule row. matchType is 0 for a left (prefix) match, 1 for a regular expression and 2
 * for an exact match; a null matchType throws when unboxed. A null method means any method.
 */
@Getter
@Setter
public class MatchRuleVO {

    private String appCode;
    private String permission;
    private String matchPath;
    private Byte matchType;
    private String method;
}
