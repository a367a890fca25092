/*
 * A base service that does nothing: it has no URL pattern, init reports failure, and process is
 * empty, so subclasses such as QueryConfigService override these.
 */
package com.privevik.cloud.paascommon.service.config;

import com.privevik.cloud.paascommon.service.BaseService;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * Layered interface acquisition
 *
 */
public class BaseConfigService extends BaseService{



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
}
