package com.privevik.cloud.paascommon.vo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * JSON body of a user creation. The user fields have the names and types of entity.User, so they
 * are copied into it by name; roleIdList holds the ids of the roles to grant.
 */
@Getter
@Setter
public class UserVO {

    private String userName;
    private String realName;
    //明文密码，保存前加密
    private String userPwd;
    private String mobilephone;
    private String email;
    private List<Long> roleIdList;
}
