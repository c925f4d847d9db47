package com.solnevio.rpc.server;

import com.googlecode.actorom.remote.ServerTopology;
import com.googlecode.actorom.support.ThreadingPolicies;
import com.ralvira.commons.utils.PropertiesUtils;
import com.ralvira.modules.spring.ServiceLocator;
import com.solnevio.rpc.common.RpcMessageType;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RpcServer {
    public static void main(String... args) {
        init();
        start();
    }
    public static void start(){
    	try{
    		PropertiesUtils propertiesUtils = (PropertiesUtils) ServiceLocator.getService("propertiesUtils");
    		String host = (String) propertiesUtils.properties.get("rpc.host");
    		Integer port =Integer.valueOf((String) propertiesUtils.properties.get("rpc.port"));
    		new ServerTopology(host,port, ThreadingPolicies.newOSThreadingPolicy(50)).spawnActor(RpcMessageType.RPCID, new RpcHander());
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public static void init(){
    	try {
    		new ClassPathXmlApplicationContext("rpc/spring.xml");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
}
