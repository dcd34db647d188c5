/*
 * Returns a new random UUID string on every call.
 */
package com.calnelor.magazine.utils;

import java.util.UUID;

/**
 * 生成用户唯一标识
 */
public class UUIDUtil {

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
