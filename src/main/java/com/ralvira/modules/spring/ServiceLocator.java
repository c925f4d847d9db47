package com.ralvira.modules.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A bean in each Spring file: keeps the loaded context statically, so that classes outside Spring
 * look their collaborators up by bean name. Where no context was loaded yet, the web apps' file
 * local/spring.xml is loaded first.
 */
public class ServiceLocator implements ApplicationContextAware {

    private static ApplicationContext context;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static synchronized Object getService(String name) {
        if (context == null) {
            new ClassPathXmlApplicationContext("local/spring.xml");
        }
        return context.getBean(name);
    }
}
