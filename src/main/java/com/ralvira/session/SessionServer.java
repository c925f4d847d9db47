/*
 * Starts the session server: builds the Spring context from remote/spring.xml, fetches beans by
 * name to create the H2 tables and mark users offline, then starts the RPC server. Each step
 * catches and prints its own exceptions, so a failure during setup does not stop RpcServer.start
 * from running.
 */
package com.ralvira.session;

import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.session.remote.service.H2DataBaseManager;
import com.ralvira.session.remote.service.UserManager;
import com.solnevio.rpc.server.RpcServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SessionServer {
    private static final Logger logger = LoggerFactory.getLogger(SessionServer.class);

    public static void main(String... args) {
        try {
            logger.debug("Begin starrting the session server......");
            init();
            // Runs only after init, so the context is built before any bean is looked up;
            // createTable is called before updateUserOffline.
            H2DataBaseManager h2DataBaseManager=(H2DataBaseManager)ServiceLocator.getService("h2DataBaseManager");
            h2DataBaseManager.createTable();
            updateUserOffline();
            logger.debug("End starting the session server......");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RpcServer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void init(){
        try {
            new ClassPathXmlApplicationContext("remote/spring.xml");
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void updateUserOffline(){
        try {
            UserManager userManager=(UserManager)ServiceLocator.getService("userManager");
            userManager.updateUserOffline();
        } catch (Exception e){
            e.printStackTrace();
        }

    }
}
