/*
 * Static JDBC facade over one lazily built HikariCP pool. Every query and update takes a
 * connection from getConnection and hands it to release: outside a transaction each call borrows a
 * pooled connection and closes it at the end, while inside one the thread's bound connection is
 * reused and only endTransaction closes it. Rows become objects through writableProperties, mapRow
 * and convert, and SQLException and reflection failures surface as IllegalStateException.
 */
package com.privevik.cloud.paascommon.utils;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * 数据库连接池工具类: 连接配置来自 paas_common 配置文件 (jdbcUrl, jdbcUser, jdbcPassword, jdbcMaxPoolSize).
 * 查询结果按列名映射到对象属性 (user_name -> userName); 单列结果可直接映射为 String/Long 等简单类型.
 * startTransaction 到 commit/rollback 之间, 当前线程的所有调用共用同一个连接.
 */
public class JDBCPoolUtils {

    /**
     * volatile so the double-checked lock in getDataSource hands other threads a fully built pool.
     */
    private static volatile HikariDataSource dataSource;

    /**
     * The connection of the thread's open transaction; empty means each call uses a connection of
     * its own.
     */
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

    private static HikariDataSource getDataSource() {
        if (dataSource == null) {
            synchronized (JDBCPoolUtils.class) {
                if (dataSource == null) {
                    Properties properties = PropertiesUtils.getProperties();
                    HikariConfig config = new HikariConfig();
                    config.setJdbcUrl(properties.getProperty("jdbcUrl"));
                    config.setUsername(properties.getProperty("jdbcUser"));
                    config.setPassword(properties.getProperty("jdbcPassword", ""));
                    // A non-numeric jdbcMaxPoolSize throws NumberFormatException here, leaving
                    // dataSource null, so the next call tries again.
                    config.setMaximumPoolSize(Integer.parseInt(properties.getProperty("jdbcMaxPoolSize", "10")));
                    dataSource = new HikariDataSource(config);
                }
            }
        }
        return dataSource;
    }

    /** 开启事务: 当前线程绑定一个关闭了自动提交的连接 */
    public static void startTransaction() {
        try {
            // Must be paired with commit or rollback on the same thread, since the connection
            // stays bound to the thread until one of them runs.
            Connection connection = getDataSource().getConnection();
            connection.setAutoCommit(false);
            TRANSACTION.set(connection);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void commit() {
        endTransaction(true);
    }

    public static void rollback() {
        endTransaction(false);
    }

    private static void endTransaction(boolean commit) {
        // With no open transaction both commit and rollback return at once, so they may be called
        // on error paths even when startTransaction never ran.
        Connection connection = TRANSACTION.get();
        if (connection == null) {
            return;
        }
        // Unbound first so the thread is clear even if commit throws; finally still closes the
        // connection.
        TRANSACTION.remove();
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            close(connection);
        }
    }

    public static <T> List<T> queryForList(String sql, Class<T> clazz) {
        return queryForList(sql, null, clazz);
    }

    public static <T> List<T> queryForList(Integer pageNow, Integer pageSize, String sql, Class<T> clazz) {
        return queryForList(pageNow, pageSize, sql, null, clazz);
    }

    public static <T> List<T> queryForList(Integer pageNow, Integer pageSize, String sql, Object[] params, Class<T> clazz) {
        List<Object> pageParams = new ArrayList<>();
        if (params != null) {
            for (Object param : params) {
                pageParams.add(param);
            }
        }
        // pageNow is 1-based: page 3 of size 20 adds 40 and 20, giving LIMIT 40, 20; the long cast
        // keeps the offset product from overflowing int, and a null pageNow or pageSize fails on
        // unboxing.
        pageParams.add((long) (pageNow - 1) * pageSize);
        pageParams.add(pageSize);
        return queryForList(sql + " LIMIT ?, ?", pageParams.toArray(), clazz);
    }

    public static <T> List<T> queryForList(String sql, Object[] params, Class<T> clazz) {
        Connection connection = getConnection();
        try (PreparedStatement statement = prepare(connection, sql, params, false);
             ResultSet resultSet = statement.executeQuery()) {
            List<T> list = new ArrayList<>();
            Map<String, PropertyDescriptor> properties = writableProperties(clazz);
            while (resultSet.next()) {
                list.add(mapRow(resultSet, clazz, properties));
            }
            return list;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            release(connection);
        }
    }

    /** 查询单个对象, 没有结果时返回 null */
    public static <T> T queryForObject(String sql, Object[] params, Class<T> clazz) {
        // Every row is read and mapped before the first is kept, so a broad query without its own
        // LIMIT maps them all.
        List<T> list = queryForList(sql, params, clazz);
        return list.isEmpty() ? null : list.get(0);
    }

    public static int queryCount(String sql) {
        // Expects a single-column result such as COUNT(*); convert turns whatever the driver
        // returns into Long, and intValue wraps counts above Integer.MAX_VALUE.
        Long count = queryForObject(sql, null, Long.class);
        return count == null ? 0 : count.intValue();
    }

    /** 执行插入, 返回自动生成的主键 (无主键生成时为 0) */
    public static Long insert(String sql, Object[] params) {
        Connection connection = getConnection();
        // Only the first key of the first generated row is returned, so a multi-row insert reports
        // one key.
        try (PreparedStatement statement = prepare(connection, sql, params, true)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            release(connection);
        }
    }

    /** 执行更新或删除, 返回影响的行数 */
    public static int update(String sql, Object[] params) {
        Connection connection = getConnection();
        try (PreparedStatement statement = prepare(connection, sql, params, false)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            release(connection);
        }
    }

    private static Connection getConnection() {
        Connection connection = TRANSACTION.get();
        if (connection != null) {
            return connection;
        }
        try {
            return getDataSource().getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void release(Connection connection) {
        // Compared by identity: a connection is closed, that is returned to the pool, only when it
        // is not the thread's transaction connection.
        if (connection != TRANSACTION.get()) {
            close(connection);
        }
    }

    private static void close(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            // ignored
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params, boolean generatedKeys)
            throws SQLException {
        PreparedStatement statement = generatedKeys
                ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                : connection.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds the first ?.
                statement.setObject(i + 1, params[i]);
            }
        }
        return statement;
    }

    /** 可写属性, 键为小写属性名 (列名去掉下划线后按小写匹配) */
    private static Map<String, PropertyDescriptor> writableProperties(Class<?> clazz) {
        Map<String, PropertyDescriptor> properties = new HashMap<>();
        for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(clazz)) {
            if (descriptor.getWriteMethod() != null) {
                // Keys are lower-cased, so property userName sits under username, which column
                // user_name also reduces to.
                properties.put(descriptor.getName().toLowerCase(), descriptor);
            }
        }
        return properties;
    }

    private static <T> T mapRow(ResultSet resultSet, Class<T> clazz, Map<String, PropertyDescriptor> properties)
            throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        // Any java.* class, such as Long or String, is treated as a scalar: only the first column
        // is read and converted.
        if (clazz.getName().startsWith("java.")) {
            return clazz.cast(convert(resultSet.getObject(1), clazz));
        }
        try {
            T bean = clazz.newInstance();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // The label is used, so an SQL alias maps like a column name; APP_VER_ID becomes
                // appverid and matches appVerId.
                String column = metaData.getColumnLabel(i).replace("_", "").toLowerCase();
                PropertyDescriptor descriptor = properties.get(column);
                Object value = resultSet.getObject(i);
                // Columns without a matching property, and SQL NULLs, are skipped, leaving the
                // field at its default.
                if (descriptor != null && value != null) {
                    Class<?> type = descriptor.getPropertyType();
                    descriptor.getWriteMethod().invoke(bean, convert(value, type));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can not map row to " + clazz.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        // java.time values become java.sql types first so the Date branch below can take them.
        if (value instanceof LocalDateTime) {
            value = Timestamp.valueOf((LocalDateTime) value);
        } else if (value instanceof LocalDate) {
            value = java.sql.Date.valueOf((LocalDate) value);
        }
        if (Date.class.isAssignableFrom(type) && value instanceof Date) {
            // A plain Date target takes the value as is; a Date subclass target gets a new
            // Timestamp built from the milliseconds.
            return type == Date.class ? value : new Timestamp(((Date) value).getTime());
        }
        if ((type == Boolean.class || type == boolean.class) && value instanceof Number) {
            // Numbers become booleans by non-zero, so a TINYINT 1 becomes true.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof Boolean && type != String.class) {
            // Booleans become 1 or 0 so a Byte or Integer property can take them.
            value = ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof BigDecimal && type != String.class) {
            // toPlainString keeps exponent forms such as 1E+3 out of the text handed to
            // ConvertUtils.
            value = ((BigDecimal) value).toPlainString();
        }
        // Everything else goes through text: an Integer 5 from an INT column becomes "5" and
        // ConvertUtils parses it into a Byte 5.
        return type == String.class ? value.toString() : ConvertUtils.convert(value.toString(), type);
    }
}
