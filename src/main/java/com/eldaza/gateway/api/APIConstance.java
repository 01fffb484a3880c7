/*
 * Caches gateway.properties from the classpath root on the first getConfig call; rootPath is
 * looked up that way while the class initialises.
 */
package com.eldaza.gateway.api;

import java.io.InputStream;
import java.util.Properties;

/**
 * @描述 接口常量类
 * 读取类路径下的配置文件 gateway.properties
 */
public class APIConstance {
	private static Properties config;
	
	/** 文件类配置（证书、秘钥库）所在的根目录 */
	public static String rootPath = getConfig("rootPath");
	
	/**
	 * 取得配置项
	 * @param key 配置项名称
	 * @return 配置项的值
	 */
	public static String getConfig(String key) {
		if (config == null) {
			config = new Properties();
			try {
				InputStream is = APIConstance.class.getResourceAsStream("/gateway.properties");
				config.load(is);
				is.close();
			} catch (Exception ex) {
				// A missing file also lands here, because load gets a null stream; config stays
				// set, so the file is never read again and lookups give null.
				Trace.error("读取配置文件gateway.properties失败", ex);
			}
		}
		return config.getProperty(key);
	}
}
