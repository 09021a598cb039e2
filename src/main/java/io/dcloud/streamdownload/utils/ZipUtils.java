package io.dcloud.streamdownload.utils;

/**
 * 与io.dcloud.common.util.ZipUtils为同一实现
 */
public class ZipUtils extends io.dcloud.common.util.ZipUtils {
}
