/*
 * Empty abstract base with no members; ConfigManager extends it.
 */
package com.lordavia.watermark.config;

public abstract class BaseConfig {
}
