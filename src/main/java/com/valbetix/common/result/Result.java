/*
 * Generic response envelope holding a status code, a message and a payload; success() wraps the
 * given data with code 200 and message "success".
 */
package com.valbetix.common.result;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 统一返回结果
 */
@Data
@AllArgsConstructor
public class Result<T> {
    
    /**
     * 状态码
     */
    private Integer code;
    
    /**
     * 提示信息
     */
    private String message;
    
    /**
     * 返回数据
     */
    private T data;
    
    /**
     * 成功
     */
    public static <T> Result<T> success(T data) {
        return new Result<>(200, "success", data);
    }
}
