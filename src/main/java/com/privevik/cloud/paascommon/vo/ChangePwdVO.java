package com.privevik.cloud.paascommon.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * JSON body of a password change. The passwords are plain text; a missing one stays null.
 */
@Getter
@Setter
public class ChangePwdVO {

    private String oldPassword;
    private String newPassword;
}
