package com.privevik.cloud.paascommon.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * The JSON answer of the user management services. The one-argument constructor marks the answer
 * successful and leaves message null.
 */
@Getter
@Setter
public class UserResponseDTO<T> {

    private boolean success;
    private String message;
    private T data;

    public UserResponseDTO() {
    }

    public UserResponseDTO(T data) {
        this(true, null, data);
    }

    public UserResponseDTO(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
