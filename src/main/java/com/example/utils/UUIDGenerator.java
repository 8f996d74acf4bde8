/*
 * Creates a random version-4 UUID and removes its four hyphens, leaving 32 hex characters.
 */
package com.example.utils;

import java.util.UUID;

/**
 * UUID 生成
 */
public class UUIDGenerator {

    /**
     * @return 32位的随机UUID（不含"-"）
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
