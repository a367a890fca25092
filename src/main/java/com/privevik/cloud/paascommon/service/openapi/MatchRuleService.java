/*
 * Returns every row of match_rule as JSON, unfiltered and in whatever order the database yields.
 * Each entry carries the app code, permission, match path, match type and method of one rule.
 */
package com.privevik.cloud.paascommon.service.openapi;

import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;
import com.privevik.cloud.paascommon.vo.MatchRuleVO;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

public class MatchRuleService extends BaseService {

    @Override
    public String getUrlPattern() {
        return "/openapi/v1/matchrules";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        String sql = "SELECT\n" +
                "        app_code,\n" +
                "        permission,\n" +
                "        match_path,\n" +
                "        match_type,\n" +
                "        method\n" +
                "        FROM\n" +
                "        match_rule";


        // The overload without a parameter array is used because the query has no placeholders;
        // each row becomes a MatchRuleVO.
        List<MatchRuleVO> list = JDBCPoolUtils.queryForList(sql,MatchRuleVO.class);


        responseOutWithJson(list);

    }
}
