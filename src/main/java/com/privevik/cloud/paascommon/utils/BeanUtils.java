/*
 * Copies bean properties with the source object first, wrapping the Apache Commons BeanUtils
 * version with null checks and the Spring version with property exclusion.
 */
package com.privevik.cloud.paascommon.utils;

import com.privevik.cloud.paascommon.exception.VisibleException;

import java.lang.reflect.InvocationTargetException;

public class BeanUtils {


    /**
     * 拷贝属性
     * @param ori 源对象
     * @param target 目标对象
     */
    public static void  copyProperties(Object ori, Object target) {
        // Both objects are checked up front so a null gives a clear message naming the parameter.
        if (ori == null) {
            throw new NullPointerException("parameter[ori] is null");
        }
        if (target == null) {
            throw new NullPointerException("parameter[target] is null");
        }
        try {
            // Commons BeanUtils takes the destination first, so the arguments are swapped here.
            org.apache.commons.beanutils.BeanUtils.copyProperties(target, ori);
        } catch (IllegalAccessException e) {
            // Checked reflection exceptions are rethrown as VisibleException carrying only a
            // message.
            throw new VisibleException("BeanUtils.copyProperties 发生IllegalAccessException 异常");
        } catch (InvocationTargetException e) {
            throw new VisibleException("BeanUtils.copyProperties 发生InvocationTargetException 异常");
        }
    }

    /**
     * 拷贝属性
     * @param ori 源对象
     * @param target 目标对象
     * @param ignoreProperties 忽略复制的属性
     */
    public static void copyProperties(Object ori, Object target, String ...ignoreProperties) {
        // Spring's copyProperties takes the source first and skips the named properties; no null
        // checks are done before the call.
        org.springframework.beans.BeanUtils.copyProperties(ori, target, ignoreProperties);
    }
}
