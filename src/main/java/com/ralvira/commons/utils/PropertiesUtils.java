package com.ralvira.commons.utils;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The propertiesUtils bean: the settings of session.properties, which RpcClient, RpcServer and
 * RedisClient read.
 */
public class PropertiesUtils {

    public Properties properties;

    public PropertiesUtils() throws IOException {
        properties = PropertiesLoaderUtils.loadProperties(new ClassPathResource("session.properties"));
    }
}
