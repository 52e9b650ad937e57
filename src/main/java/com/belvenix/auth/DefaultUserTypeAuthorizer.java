package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of IUserTypeAuthorizer
 */
public class DefaultUserTypeAuthorizer extends Base implements IUserTypeAuthorizer {

    private static Logger log = new Logger(DefaultUserTypeAuthorizer.class.getName());

    /** @see IUserTypeAuthorizer#authorize */
    public boolean authorize(RequestContext context, Object userData, Object authData) throws Exception {

        // Everything is allowed when authorization is disabled or no requirements are given. A
        // non-List authData only raises an error when authorization is enabled.
        if (!config.getBoolean("authorization.enabled", false) || authData == null) {
            return true;
        }

        if (authData instanceof List) {
       
            List requirements = (List) authData;
            
            // we have a requirements list, check each requirement
            for (int i = 0; i < requirements.size(); i++) {
        
                Map requirement = (Map) requirements.get(i);
                // An empty map or one without "type" is a configuration error and is thrown, not
                // treated as a failure, so it is not silently denied or allowed.
                if (requirement.size() == 0) {
                    throw logException("Empty requirement", requirement);
                }
        
                // Get the requirement type from the requirement
                String requirementType = (String) requirement.get("type");
                if (requirementType == null) {
                    throw logException("authType undefined", requirement);
                }
        
                // Dispatch the requirement to be checked
                if (!checkRequirement(context, userData, requirement)) {
                    // If one of the requirements fails, we must fail the entire authentication
                    return false;
                }
            }
        } else {
            throw new Exception ("Unexpected format for authData, expected List of requirements, got: " +
                                 (authData == null ? "null" : authData.getClass().getName()));
        }
        
        // if all the requirements passed, nothing more to do
        return true;
    }

    /**
     * Iterate through all requirements and check if they passed
     */
    public boolean checkRequirements(RequestContext context, Object userData, List requirements) throws Exception {

        // Unlike authorize(), this does not validate the maps, so a missing "type" surfaces from
        // checkRequirement instead.
        Iterator e = requirements.iterator();

        while (e.hasNext()) {

            Map requirement = (Map) e.next();

            if (!checkRequirement(context, userData, requirement)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check a single requirement
     */
    public boolean checkRequirement(RequestContext context, Object userData, Map requirement) throws Exception {

        // build up arguments to pass to the authorization handling method
        Object[] authArgs = {context,
                             userData,
                             requirement};

        String requirementType = (String) requirement.get("type");

        // Make the call
        try {
            // Dispatch is by name. The "type" value must name a method on this class taking
            // (RequestContext, Object, Map) and returning Boolean. Subclasses add requirement
            // types by declaring such methods.
            Boolean authorized = (Boolean) Reflection.invokeMethod(this, requirementType, authArgs);

            if (authorized == null) {
                // A null result is an error rather than a denial, so a handler cannot leave the
                // outcome unset.
                throw logException("authorizer " + requirementType + " returned null", requirement);
            }

            // return the value that the method returned
            return authorized.booleanValue();

        } catch (NoSuchMethodException nsme) {
            // If the method doesn't exist we can't maintain authorization
            // So throw an error
            throw logException("Can't invoke authorization method: " + requirementType, requirement);
        }
    }

    /**
     * Utility to generate a nice exception based on a message and a requirement map entry
     * @return an exception ready to be thrown
     */
    protected Exception logException(String message, Map requirement) {

        // Logged here as well as returned, because callers throw the result and may not log it.
        String finalMessage = "Problem checking requirement: " + message + ", requirement was: " + requirement;
        log.error(finalMessage);

        return new Exception(finalMessage);
    }
}
