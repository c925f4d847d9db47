/*
 * Pushes 10000 new SessionMessage objects into AsyncMessagePoolManager, using a freshly built
 * AsyncMessageTest for each one, and logs the date before and after the loop to gauge how long
 * enqueuing takes.
 */
package com.ralvira.session.common.asnync;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncMessageTest  {
    private static Logger logger= LoggerFactory.getLogger(AsyncMessageTest.class);
    AsyncMessagePoolManager asyncMessagePoolManager=AsyncMessagePoolManager.newInstance();
    public void sendMsg(String content)  {
        SessionMessage message=new SessionMessage();
        asyncMessagePoolManager.addMessage(message);
	}

	public static void main(String[] args) {
		long startTime = System.currentTimeMillis();
        logger.debug(""+new Date());
		for(int i=0;i<10000;i++){
			AsyncMessageTest jms = new AsyncMessageTest();
			jms.sendMsg(Integer.toString(i));
		}
		long estimatedTime = System.currentTimeMillis()-startTime;
        logger.debug(""+new Date());

	}
}
