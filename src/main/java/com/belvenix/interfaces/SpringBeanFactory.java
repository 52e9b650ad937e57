package com.belvenix.interfaces;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The {@link ISpringBeanFactory} the program ships (<code>interface.ISpringBeanFactory</code> in
 * server.properties): the beans of the web application context that Spring's
 * ContextLoaderListener keeps in the servlet context.
 */
public class SpringBeanFactory implements ISpringBeanFactory {

    /**
     * The web application context; throws when the servlet context holds none, or when Spring
     * (optional dependencies, left out of the war) is not on the classpath.
     */
    public Object getBeanFactory(ServletContext context) throws Exception {
        try {
            return WebApplicationContextUtils.getRequiredWebApplicationContext(context);
        } catch (NoClassDefFoundError e) {
            throw new Exception("Spring (spring-web and spring-context) is not on the classpath: "
                                + e.getMessage() + " is missing", e);
        }
    }

    public Object getBean(ServletContext context, String beanName) throws Exception {
        // Spring's getBean throws when no bean of that name exists; it never answers null.
        return ((BeanFactory)getBeanFactory(context)).getBean(beanName);
    }
}
