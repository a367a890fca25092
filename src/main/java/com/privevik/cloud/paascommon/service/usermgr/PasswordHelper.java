/*
 * Hashes user passwords with Apache Shiro and checks candidate passwords against a stored hash.
 * Each hash uses the user name as private salt and a per-user public salt, with the configured
 * algorithm (md5 unless changed) and iteration count (2 unless changed). encryptPassword(User)
 * draws a fresh salt, while encryptPassword(User, String) reuses a given one; isPassWordValid and
 * getEncryptPassword reproduce stored hashes that way. Both encrypt methods change the User passed
 * in.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.privevik.cloud.paascommon.entity.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.shiro.crypto.RandomNumberGenerator;
import org.apache.shiro.crypto.SecureRandomNumberGenerator;
import org.apache.shiro.crypto.hash.ConfigurableHashService;
import org.apache.shiro.crypto.hash.DefaultHashService;
import org.apache.shiro.crypto.hash.HashRequest;
import org.apache.shiro.util.ByteSource;

/**
 * 密码工具类
 */
public class PasswordHelper {

    /**
     * 随机数生成器
     */
    private RandomNumberGenerator randomNumberGenerator = new SecureRandomNumberGenerator();
    /**
     * 加密方式（算法名称）
     */
    private String algorithmName = "md5";
    /**
     * 加密次数
     */
    private int hashIterations = 2;

    /**
     * log
     */
    static Logger log = Logger.getLogger(PasswordHelper.class.getName());

    /**
     * A manual demonstration that hashes a sample password and logs the hash and salt; both differ
     * on every run because the salt is random.
     */
    public static void main(String[] args) {
        PasswordHelper passwordHelper = new PasswordHelper();
        User user = new User();
        // 用户名
        user.setUserName("demo_user");
        // 密码
        user.setUserPwd("example-password");
        passwordHelper.encryptPassword(user);
        log.log(Level.INFO, " password:" + user.getUserPwd());
        log.log(Level.INFO, " salt:" + user.getSalt());
        Byte b = new Byte((byte) 1);
        // b is unboxed for the comparison with the int 1, so this prints true.
        System.out.println(b == 1);
    }

    /**
     * 功能描述: 设置随机数生成器
     */
    public void setRandomNumberGenerator(RandomNumberGenerator randomNumberGenerator) {
        this.randomNumberGenerator = randomNumberGenerator;
    }

    /**
     * 功能描述: 设置算法名称
     */
    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    /**
     * 功能描述: 设置hash次数
     */
    public void setHashIterations(int hashIterations) {
        // Setters only affect hashes computed afterwards; a stored hash verifies only with the
        // same algorithm, iteration count, user name and salt.
        this.hashIterations = hashIterations;
    }

    /**
     * 功能描述: 使用新生成的动态盐加密密码
     * @param user
     */
    public void encryptPassword(User user) {

        //以username为私盐，对密码进行加密
        ConfigurableHashService hashService = new DefaultHashService();//默认算法SHA-512
        hashService.setPrivateSalt(ByteSource.Util.bytes(user.getUserName())); //私盐，默认无
        hashService.setHashAlgorithmName(algorithmName); //修改默认算法为algorithmName
        hashService.setHashIterations(hashIterations); //hash次数，默认1次


        //生成动态盐
        String dynaSalt = randomNumberGenerator.nextBytes().toHex();

        HashRequest request = new HashRequest.Builder()
                .setSalt(ByteSource.Util.bytes(dynaSalt))//动态盐
                .setSource(user.getUserPwd())//源内容
                .build();

        user.setSalt(dynaSalt);
        // The request sets no algorithm or iteration count, so the service's configured values
        // apply; with md5 the hex result is always 32 characters.
        String newPassword = hashService.computeHash(request).toHex();
        user.setUserPwd(newPassword);
    }

    /**
     * 功能描述: 使用指定的盐加密密码
     * @param user
     * @param salt
     */
    public void encryptPassword(User user, String salt) {


        ConfigurableHashService hashService = new DefaultHashService();//默认算法SHA-512
        hashService.setPrivateSalt(ByteSource.Util.bytes(user.getUserName())); //私盐，默认无
        hashService.setHashAlgorithmName(algorithmName); //修改默认算法为algorithmName
        hashService.setHashIterations(hashIterations); //hash次数，默认1次


        HashRequest request = new HashRequest.Builder()
                .setSalt(ByteSource.Util.bytes(salt))//动态盐
                .setSource(user.getUserPwd())//源内容
                .build();

        user.setSalt(salt);
        String newPassword = hashService.computeHash(request).toHex();
        user.setUserPwd(newPassword);
    }

    /**
     * 功能描述: 以用户名为私盐、salt 为动态盐加密密码, 与 encryptPassword(User, String) 结果相同
     */
    public static String getEncryptPassword(String userName, String password, String salt) {
        User user = new User();
        user.setUserName(userName);
        user.setUserPwd(password);
        new PasswordHelper().encryptPassword(user, salt);
        return user.getUserPwd();
    }

    /**
     * 功能描述: 判断密码是否正确
     * @param user
     * @param password
     */
    public boolean isPassWordValid(User user, String password){

        String salt = user.getSalt();
        String encryptedPwd = user.getUserPwd();
        // The password field is overwritten for a moment so encryptPassword hashes the candidate
        // with the stored salt and the same user name.
        user.setUserPwd(password);
        encryptPassword(user,salt);

        boolean passWordValid = user.getUserPwd().equals(encryptedPwd);
        user.setSalt(salt);
        // Salt and hash are put back so the caller's User ends unchanged. If hashing throws, these
        // lines are skipped and the user keeps the candidate password.
        user.setUserPwd(encryptedPwd);
        return passWordValid;
    }
}
