/*
 * Declares a class with no fields or methods, so it holds no state and offers only the implicit
 * no-argument constructor.
 */
package com.privevik.cloud.paascommon.dao;

public class ConfigDao
{
}
