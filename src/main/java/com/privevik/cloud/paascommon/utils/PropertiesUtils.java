/*
 * Loads configuration once, in a static initializer: bundled defaults first, then one user file
 * from ./config, the working directory or the classpath, whose keys replace the defaults. After
 * loading, each value containing ${name} is expanded in place by getPropertyValue, which resolves
 * references recursively and tracks the keys on the current path to stop cycles. The remaining
 * accessors read the shared Properties to build URLs, the web context prefix and the whitelist.
 */
package com.privevik.cloud.paascommon.utils;

import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.dependencies.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description default properties
 */
public class PropertiesUtils {


    /**
     * 默认属性文件，jar包内配置文件
     */
    private static final String DEFAULT_PROPERTIES_FILE = "/paas_common_default.properties";
    /**
     * 自定义配置文件名
     */
    public static final String PROPERTIES_FILE = "/paas_common.properties";

    /**
     * 获取变量及使用正则匹配的正则
     */
    private static final String REGEX = "\\$\\{(.*?)\\}";
    /**
     * Filled once by the static block; getProperties hands out this same object, so a change made
     * by a caller is seen by every accessor here.
     */
    private static Properties properties;

    static Logger log;

    static {
        log = Logger.getLogger("log");
        properties = new Properties();
        // Defaults are loaded first so that a later load of the user file overwrites any key
        // present in both.
        InputStream defaultStream = PropertiesUtils.class.getResourceAsStream(DEFAULT_PROPERTIES_FILE);
        if (defaultStream != null) {
            try {
                properties.load(defaultStream);
                defaultStream.close();
            } catch (IOException e) {
                // ignored
            }
        }

        InputStream inputStream;
        try {
            // Lookup order is ./config/paas_common.properties, then ./paas_common.properties, both
            // relative to the working directory; only the first one found is loaded.
            inputStream = new FileInputStream("./config" + PROPERTIES_FILE);
        } catch (FileNotFoundException e) {
            try {
                inputStream = new FileInputStream("." + PROPERTIES_FILE);
            } catch (FileNotFoundException e1) {
                inputStream = null;
            }
        }

        if (inputStream != null) {
            try {
                properties.load(inputStream);
                inputStream.close();
            } catch (IOException e) {
                // ignored
            }
        } else {
            // The classpath copy is read only when neither file exists on disk.
            inputStream = PropertiesUtils.class.getResourceAsStream(PROPERTIES_FILE);
            if (inputStream != null) {
                try {
                    properties.load(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        // stringPropertyNames returns a separate set, so the put below does not disturb the
        // iteration; for example a=x, b=${a}/y leaves b as x/y.
        for (String key : properties.stringPropertyNames()) {
            boolean match = checkPattern(properties.getProperty(key));
            if (match) {
                // A new set per key, so cycle tracking starts empty for every top-level expansion.
                properties.put(key, getPropertyValue(properties, key, new HashSet<>()));
            }
        }

    }


    public static Properties getProperties() {
        return properties;
    }


    /**
     * Expands each ${name} in the value of key, recursively. keySet holds the keys being expanded
     * on the current path, so a key met again inside its own expansion (a cycle) resolves to "", as
     * does a key that no file defines.
     */
    public static String getPropertyValue(Properties properties, String key, HashSet<String> keySet) {
        //对当前的keySet集合判断，如果包含key就说明出现循环调用，就直接return出去。
        if (keySet.contains(key)) {
            // Cycle case: with a=${b} and b=${a}, expanding a adds a, expanding b adds b, then
            // meets a again, so b becomes "" and a becomes "".
            log.warning("config error in paas_common.properties file, Recursive tone! ");
            return "";
        }

        String value = properties.getProperty(key);
        if (value == null) {
            // A reference to an undefined key expands to nothing, so ${missing}/x becomes /x.
            return "";
        }
        String realValue = value;

        // 底层都是对regex正则表达式解析，同样可以用String自带的正则判断。
        Pattern p = Pattern.compile(REGEX);
        Matcher m = p.matcher(value);

        //如果value中不存在${}，直接返回原值
        boolean match = checkPattern(properties.getProperty(key));
        if (!match) {
            return properties.getProperty(key);
        }

        // The pattern is non-greedy, so ${a}${b} gives two matches; replace swaps every copy of
        // the matched text, and each match recurses with this key marked as in progress.
        while (m.find()) {
            //走到这里就说明了一定存在${}，加进去的只是${}的key
            keySet.add(key);
            //递归去查看内层属性
            realValue = realValue.replace(m.group(0), getPropertyValue(properties, m.group(1), keySet));

        }
        // Removing the key after its expansion keeps shared references from looking like cycles:
        // with d=${b}${c}, b=${e} and c=${e}, e is expanded twice and is not reported.
        keySet.remove(key);
        return realValue;
    }

    /**
     * True when the value holds at least one ${...} reference.
     */
    public static boolean checkPattern(String value) {
        Pattern p = Pattern.compile(REGEX);
        Matcher m = p.matcher(value);
        return m.find();
    }


    public static String getLoginUrl() {
        return properties.getProperty(PropertyConstant.SERVICE_URL) + properties.getProperty(PropertyConstant.LOGIN_URI);
    }

    public static String getAccessForbiddenUrl() {
        String webContext = getWebContext();
        // Fallback page built as service URL + web context + static resource path + "403.html",
        // used only when no explicit forbidden URL is configured.
        String default403PageUrl = properties.getProperty(PropertyConstant.SERVICE_URL) + webContext
                + properties.getProperty(PropertyConstant.REQUEST_STATIC_RES_PATH) + "403.html";
        return properties.getProperty(PropertyConstant.ACCESS_FORBIDDEN_URL, default403PageUrl);
    }

    public static String getWebContext() {
        return properties.getProperty(PropertyConstant.WEB_CONTEXT, "");
    }

    public static String getInternalRequestPrefix() {
        // A context of "/app" gives "/app/paas/"; no context gives "/paas/".
        return getWebContext() + "/paas/";
    }

    public static List<String> getWhitelist() {
        String whitelistString = properties.getProperty(PropertyConstant.WHITE_LIST);
        if (StringUtils.isEmpty(whitelistString)) {
            return Collections.emptyList();
        }
        // Entries are trimmed, so " a, b ,c" yields [a, b, c]; the result is a fixed-size list
        // backed by the array.
        String[] array = whitelistString.split(",");
        for (int i = 0; i < array.length; i++) {
            array[i] = array[i].trim();
        }
        return Arrays.asList(array);
    }

}
