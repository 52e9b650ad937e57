package com.belvenix.interfaces;

import javax.servlet.ServletContext;

/**
 * Hands out beans of the application's Spring context.
 */
public interface ISpringBeanFactory {

    /**
     * Typed Object, so this interface names no Spring type.
     */
    public Object getBeanFactory(ServletContext context) throws Exception;

    public Object getBean(ServletContext context, String beanName) throws Exception;
}
