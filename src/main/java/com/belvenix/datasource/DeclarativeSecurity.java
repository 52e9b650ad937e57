package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * This class centralizes all the declarative security checks defined at various
 * levels (DataSource General Config, Operation Binding, etc) in a single place
 */
public class DeclarativeSecurity {

	private static Config config = Config.getGlobal();

	private static Logger log = new Logger(DeclarativeSecurity.class.getName());

	/**
	 * Given a DSRequest, find the associated operationBinding (if any), and
	 * perform any declarative security checks against the current user
	 * 
	 * @param dsRequest
	 *            the request to analyse
	 * @param ds
	 *            DataSource involved in the operation.  If null, the
	 *            request's DataSource is used.
	 * @param fieldName
	 *            If present, we'll skip any checks related to fields aside from the
	 *            field named.
	 * @return Returns whether all security checks passed
	 * @throws Exception .
	 */	
    public static boolean dsRequestPassesSecurityChecks
    	(DSRequest dsRequest, DataSource ds, String fieldName) throws Exception {
        // Server-originated requests bypass declarative security entirely; only client requests
        // are checked.
        if (!dsRequest.isClientRequest) return true;
		if (config.getBoolean("security.disabled", false)) return true;

		RequestContext context = dsRequest.context;
		// Without a request context or RPCManager the checks cannot run, and the request is
		// allowed.
		if (context == null || dsRequest.getRPCManager() == null) return true;

		if(ds == null) ds = dsRequest.getDataSource();
		if (ds == null) return true;

		// A DataSource already checked for this request skips the full check and only re-runs the
		// related-security checks.
		if (dsRequest.checkedDataSources.contains(ds.getName())) {
			return dsRequest.checkRelatedSecurity(ds, fieldName);
		}

		Map dsConfig = ds.getConfig();
		String operationType = dsRequest.getOperationType();
		String operationId = dsRequest.getOperationId();

		Map opBinding = ds.getOperationBinding(operationType, operationId);

		// for this DataSource/OperationId get the requiresAuthentication
		// property.  If the specific binding doesn't set it, fall back to the
		// generic binding for the operation type, then the DataSource, then
		// the global default.

		String user = null;
		HttpServletRequest req = null;
		Boolean authenticate = null;
		List<Map> opBindings;
		if (opBinding != null) {
			Boolean requiresAuth = (Boolean) opBinding.get("requiresAuthentication");
			if (requiresAuth != null) {
				authenticate = requiresAuth;
			}

		}
		// check generic if no binding found or value explicitly set
		if (authenticate == null &&
						operationId != null &&
						!operationId.equals("")) {

			// The specific binding left requiresAuthentication unset, so look for the generic
			// binding of the same operationType, the one with no operationId. The first such
			// binding ends the search whether or not it sets the flag.
			opBindings = (List) dsConfig.get("operationBindings");
			if (opBindings != null)
				for (Map binding : opBindings) {
					opBinding = binding;

					if (operationType.equals(opBinding.get("operationType"))) {
						String defaultOpId = (String) opBinding.get("operationId");

						// we're looking for the OB on the generic operation type
						// (one without an operationId)

						if (defaultOpId == null || defaultOpId.equals("")) {
							Boolean requiresAuth = (Boolean) opBinding.get("requiresAuthentication");
							if (requiresAuth != null) {
								authenticate = requiresAuth;
								break;
							} else {
								break;
							}
						}
					}
				}
		}

		// if no op binding, still need to default, so check DS
		if (authenticate == null) {

			// Precedence is specific binding, then generic binding, then DataSource, then the
			// global "authentication.defaultRequired" setting, which defaults to false.
			Boolean requiresAuth = (Boolean)
					ds.getConfig().get("requiresAuthentication");
			if (requiresAuth != null) {
				authenticate = requiresAuth;
			}
		}

		if (authenticate == null) {
			authenticate = config.getBoolean("authentication" +
							".defaultRequired", Boolean.FALSE);
		}

		if (authenticate != null && authenticate) {
			// There is no way for unauthenticated users to ever make DS requests, so
			// if this is actually a non-servlet-based RPC then we'll know that the
			// user's not authenticated.  If explicitly marked as unauthenticated, 
			// then we have no user and further checks can't possibly succeed.
			Boolean nonServletAuth = dsRequest.getAuthenticated();
			// An explicit false from getAuthenticated() marks a non-servlet request as
			// unauthenticated, so the request fails without consulting the servlet request.
			if (nonServletAuth != null && !nonServletAuth) {
				dsRequest.securityFailureMessage = "DataSource '" +
							ds.getName() + "', operationType '" + operationType +
							"', operationId '" + operationId + "'.  " +
							"No authenticated user";
				return false;
			}

			// skip this check for non-servlet-based RPC invocation - see above comment
			// for more details.
			if (nonServletAuth == null) {

				if (context == null || context.request == null) {

					dsRequest.securityFailureMessage = "DataSource '" + ds.getName()
							+ "', operationType '" + operationType
							+ "', operationId '" + operationId + "'.  "
							+ "Could not authenticate - no context " +
							"HttpServletRequest found.  " +
							"If you are running standalone (ie, not in a " +
							"servlet container), see the client-side docs for " +
							"'Standalone DataSource Usage'";

					return false;
				}

				req = context.request;
				user = dsRequest.getUserId() != null ? dsRequest.getUserId() : req.getRemoteUser();
				if (user == null) {
					dsRequest.securityFailureMessage = "DataSource '" + ds.getName()
							+ "', operationType '" + operationType
							+ "', operationId '" + operationId + "'.  "
							+ "No authenticated user";

					return false;
				}
			}
		}

		// The user id is filled from the servlet request even when authentication was not
		// required, so later role and creator checks can use it.
		if (dsRequest.getUserId() == null && context != null && context.request != null) {
			dsRequest.setUserId(context.request.getRemoteUser());
		}
		user = dsRequest.getUserId();

		// find any "requiresRole" for this operation binding; a "requiresRole"
		// set on the DataSource is checked as well.
		// 'requiresRole' value is a CSV list.  User must have one of the listed
		// roles to perform the operation

		opBinding = ds.getOperationBinding(operationType, operationId);
		String rolesList = null;

		Boolean creatorOverrides = null;
		if (opBinding != null) {
			rolesList = (String) opBinding.get("requiresRole");
			creatorOverrides = DataTools.getBooleanObject(opBinding,
							"creatorOverrides");
		}

		// check with a generic if no required
		if (rolesList == null &&
						operationId != null && !operationId.equals("")) {

			opBindings = (List) dsConfig.get("operationBindings");

			if (opBindings != null) {
				for (Map binding : opBindings) {
					opBinding = binding;

					if (operationType.equals(opBinding.get("operationType"))) {
						String defaultOpId = (String) opBinding.get("operationId");

						if (defaultOpId == null || defaultOpId.equals("")) {
							rolesList = (String)
											opBinding.get("requiresRole");
							// fetch creatorOverrides if we haven't already
							// got it from the specific operation binding.
							if (creatorOverrides == null)
								creatorOverrides =
												DataTools.getBooleanObject(opBinding,
																"creatorOverrides");
							break;
						}
					}
				}
			}
		}

		String dsRolesList = (String)
						ds.getConfig().get("requiresRole");
		// Role lists are concatenated rather than replaced, so a user holding any role from either
		// the binding list or the DataSource list passes in the default "any role" mode; e.g.
		// "admin" plus "editor" becomes "admin, editor".
		if (rolesList == null) {
			rolesList = dsRolesList;
		} else { // check both lists
			if (dsRolesList != null) {
				rolesList += ", " + dsRolesList;
			}
		}

		// fetch the DataSource-level creatorOverrides only if it wasn't set
		// on an operation binding.
		if (creatorOverrides == null) {
			creatorOverrides = DataTools.getBooleanObject(ds.getConfig(), "creatorOverrides");
		}

		// verify if this user is in any of the roles
		if (rolesList != null && !rolesList.equals("")) {
			// Roles can be checked only when authentication was required; a role list without
			// authentication always fails.
			if (!authenticate) {
				dsRequest.securityFailureMessage = "DataSource '" + ds.getName()
								+ "', operationType '" + operationType
								+ "', operationId '" + operationId + "'.  "
								+ "requiresAuthentication was not set, but requiresRole "
								+ "was.  Roles cannot be checked without an " +
								"authenticated user";

				return false;
			}

			// The req argument is non-null only when authentication went through the servlet
			// request.
			boolean inRoles = dsRequest.isUserInRole(rolesList, req);

			if (!inRoles) {
				// criteria modification support - can only restrict the
				// request to records created by this user.
				if (Boolean.TRUE.equals(creatorOverrides)) {
					// Failing the role check is not fatal when creatorOverrides is in force: the
					// criteria are restricted to records created by this user instead.
					if (!modifyCriteria(dsRequest, user)) {
						dsRequest.securityFailureMessage =
										"DataSource '" + ds.getName() +
														"', operationType '" + operationType +
														"', operationId '" + operationId + "'.  " +
														"This operation requires role(s) '" + rolesList +
														(user == null ? "'. This user " :
																("'. User '" + user + "'")) +
														"fails the role check.  creatorOverrides is in force, " +
														"but we have been unable to modify the criteria because " +
														(user == null ?
																"the user is null." :
																"the criteria already contains a " +
																		"reference to the creator field.");
						return false;
					}
				} else {
					dsRequest.securityFailureMessage = "DataSource '" + ds.getName()
									+ "', operationType '" + operationType
									+ "', operationId '" + operationId + "'.  "
									+ "This operation requires role(s) '"
									+ rolesList
									+ (user == null ? "'. This user " : ("'. User '" + user + "'"))
									+ "fails the role check.";

					return false;
				}
			}
		}

		String requires;
		Map params = Velocity.getStandardContextMap(dsRequest);

		// check for simple boolean expression ("requires" property) on
		// DataSource.  This verifies all operations on the DataSource.

		boolean dsLevelFailed = false;
		requires = (String) ds.getConfig().get("requires");
		if (requires != null) {

			Boolean rtnValue = Velocity.evaluateBooleanExpression(
							requires, params, "DataSource.requires", ds);

			// use the DataSource-level creatorOverrides for the DataSource-level check
			creatorOverrides = DataTools.getBooleanObject(ds.getConfig(), "creatorOverrides");
			if (rtnValue == null) {
				dsRequest.securityFailureMessage = "DataSource '" + ds.getName()
								+ "', operationType '" + operationType + ".  "
								+ "The \"requires\" check returned a "
								+ "value that could not be interpreted as "
								+ "'true' or 'false', assuming 'false'.";
			} else if (!rtnValue) {
				dsRequest.securityFailureMessage = "DataSource '" + ds.getName()
								+ "', operationType '" + operationType + ".  "
								+ "Failed the \"requires\" check.";
			}
			if (rtnValue == null || !rtnValue) {
				if (Boolean.TRUE.equals(creatorOverrides)) {
					if (!modifyCriteria(dsRequest, user)) {
						dsRequest.securityFailureMessage = "DataSource '" +
										ds.getName() + "', operationType '" + operationType + "'.  " +
										"Failed the \"requires\" check.  creatorOverrides is in " +
										"force, but we have been unable to modify the criteria because " +
										(user == null ?
														"the user is null." :
														"the criteria already contains a " +
																"reference to the creator field.");
						return false;
					}
				} else {
					// remember the failure; it is acted on together with the
					// operation-level check below
					dsLevelFailed = true;
				}
			}
		}

		// check for simple boolean expression ("requires" property) on
		// OperationBinding.  This quickly verifies the operation the user is
		// attempting is applicable.

		opBinding = ds.getOperationBinding(operationType, operationId);

		// With no specific binding, requires still holds the DataSource-level expression, which
		// then counts again as the operation-level expression.
		if (opBinding != null) {
			requires = (String) opBinding.get("requires");
			creatorOverrides = DataTools.getBooleanObject(opBinding, "creatorOverrides");
		}

		if (requires == null &&
						operationId != null &&		// edge case
						!operationId.equals("")) {

			opBindings = (List) dsConfig.get("operationBindings");

			if (opBindings != null) {
				for (Map binding : opBindings) {
					opBinding = binding;

					if (operationType.equals(opBinding.get("operationType"))) {
						String defaultOpId = (String) opBinding.get("operationId");

						// we're looking for the OB on the generic operation type
						// (one without an operationId)

						if (defaultOpId == null || defaultOpId.equals("")) {
							requires = (String) opBinding.get("requires");
							// only look for creatorOverrides if we haven't found it
							// yet on the specific operation binding.
							if (creatorOverrides == null)
								creatorOverrides =
												DataTools.getBooleanObject(opBinding,
																"creatorOverrides");
							break;
						}
					}
				}
			}
		}

		// Starting at TRUE means a missing or blank expression passes the operation-level check.
		Boolean rtnValue = Boolean.TRUE;

		if (requires != null && !requires.trim().equals("")) {

			rtnValue = Velocity.evaluateBooleanExpression(
							requires, params, "OperationBinding.requires", ds);

			if (rtnValue == null) {
				dsRequest.securityFailureMessage = "DataSource '" + ds.getName()
								+ "', operationType '" + operationType
								+ "', operationId '" + operationId + "'.  "
								+ "The \"requires\" check returned a "
								+ "value that could not be interpreted as "
								+ "'true' or 'false', assuming 'false'.";
			} else if (!rtnValue) {
				dsRequest.securityFailureMessage = "DataSource '" + ds.getName()
								+ "', operationType '" + operationType
								+ "', operationId '" + operationId + "'.  "
								+ "Failed the \"requires\" check.";
			}
		}

		// A null rtnValue means the expression could not be interpreted, and it is treated as a
		// failure.
		if (dsLevelFailed || rtnValue == null || !rtnValue) {
			// rtnValue will be null if "requires" was present but unevaluateable
			// - consider that a failure
			if (Boolean.TRUE.equals(creatorOverrides)) {
				if (!modifyCriteria(dsRequest, user)) {
					dsRequest.securityFailureMessage = "DataSource '" +
									ds.getName() + "', operationType '" + operationType +
									"', operationId '" + operationId + "'.  " +
									"Failed the \"requires\" check.  creatorOverrides is in " +
									"force, but we have been unable to modify the criteria because " +
									(user == null ?
													"the user is null." :
													"the criteria already contains a " +
															"reference to the creator field.");
					return false;
				}
			} else {
				return false;
			}
		}

		// Now check any specified related locks (operationBindings and dataSources)
		return dsRequest.checkRelatedSecurity(ds, fieldName);
	}

	/**
	 * perform new declarative field-level security stuff, modifying the
	 * DSRequest if necessary.
	 *
	 * @param dsRequest .
	 * @throws Exception .
	 */
    public static void performFieldLevelDSRequestChecks(DSRequest dsRequest)
															throws Exception {
		if (!dsRequest.isClientRequest) return;
		if (config.getBoolean("security.disabled", false)) return;

		RequestContext context = dsRequest.context;

		if (context == null || dsRequest.getRPCManager() == null) return;

		// do these checks *only* if configured
		if (!config.getBoolean("security.fieldLevelSecurityEnabled", Boolean.FALSE))
			return;

		DataSource ds = dsRequest.getDataSource();
		if (ds == null) return;
		String opType = dsRequest.getOperationType();

		boolean isFetch = DataSource.isFetch(opType);
		boolean isUpdate = DataSource.isUpdate(opType);
		boolean isAdd = DataSource.isAdd(opType);
		boolean isEdit = isAdd || isUpdate;

		// Only fetch, add and update operations get field-level checks; other operation types are
		// left untouched.
		if (!isFetch && !isEdit) return;

		boolean authenticated = true;
		boolean noContext = false;

		// There is no way for unauthenticated users to ever make
		// DS requests, so if this is actually a non-servlet-based RPC
		// then we'll know that the user's not authenticated.
		Boolean nonServletAuth = dsRequest.getAuthenticated();
		String userId = dsRequest.getUserId();

		HttpServletRequest req = null;

		if (nonServletAuth != null && !nonServletAuth) {
			authenticated = false;

		// skip this check for non-servlet-based RPC invocation - see above comment
		// for more details.
		} else if (nonServletAuth == null) {
			// A missing servlet request means the user counts as unauthenticated, so fields
			// requiring authentication are removed.
			if (context.request == null) {
				authenticated = false;
				noContext = true;
			} else {
				req = context.request;
				if (userId == null) userId = req.getRemoteUser();
				if (userId == null) authenticated = false;
			}
		}
		// does this DS have a "creator" field?
		boolean haveCreator = false;
		boolean userIsCreator = false;
		String creatorField = null;
		// The creator field matters only for authenticated users; unauthenticated requests never
		// get creator overrides.
		if (authenticated) {
			creatorField = getCreatorFieldName(ds);
			if (creatorField != null) haveCreator = true;
		}
		// If we have a creator, and the operation is an update, we need to
		// lookup the record in question; if the current user is the
		// creator, then the related creatorOverrides may allow fields that
		// canEditField() rejects
		if (haveCreator && isUpdate) {
			// perform an inline fetch
			DSRequest inline = new DSRequest(ds.getName(), "fetch");
			inline.setJoinTransaction(false);
			inline.setRPCManager(dsRequest.getRPCManager());
			// the lookup is checked as the same user's request
			inline.setUserId(userId);
			inline.setCriteria(dsRequest.getCriteria());
			Map existing = inline.execute().getDataMap();
			if (existing != null) {
				String creator = (String) existing.get(creatorField);
				// If the fetch returns no record, userIsCreator stays false.
				userIsCreator = userId.equals(creator);
			}
		}
		// get context info for velocity runtime in case we need them.
		Map velocityContext = Velocity.getStandardContextMap(dsRequest);

		// Collect the field names to check.  The lists are copied so fields
		// can be removed from the request while iterating.

		List fieldNames = new ArrayList();
		if (isFetch) {
			// Fetches check the requested output fields when given, otherwise every DataSource
			// field; edits check only the fields being submitted.
			if (dsRequest.getConsolidatedOutputs() != null) {
				fieldNames = new ArrayList(dsRequest.getConsolidatedOutputs());
			} else {
				fieldNames = new ArrayList(ds.getFieldNames());
			}
		} else {
			if (dsRequest.getValues() != null) {
				fieldNames = new ArrayList(dsRequest.getValues().keySet());
			} else {
				fieldNames = new ArrayList();
			}
		}
		for (Object fn : fieldNames) {
			boolean canView = true;
			String fieldName = (String) fn;
			// since canEditField and canFetchField don't know about the
			// creator field, we need to check creatorOverrides here rather
			// than at the lowest level
			boolean creatorOverrides = false;
			if (haveCreator) creatorOverrides = creatorOverrides(dsRequest, fieldName);

			// Removal with true also drops the field from the outputs.
			if (!canFetchField(fieldName, ds, req, authenticated, dsRequest.getRPCManager(), velocityContext)) {
				if (!creatorOverrides) {
					canView = false;
					dsRequest.removeField(fieldName, true);
				}
			}

			// If it's an edit, we also declare write-protected fields as
			// non-editable.  However, if it's visible, then it will still
			// be returned with a fetch and hence we shouldn't remove it from
			// the outputs list
			if (!isFetch) {
				// For edits, removal with false drops the submitted value. A non-editable field is
				// kept only when the user is the record's creator and creatorOverrides allows this
				// field.
				if (!canEditField(fieldName, ds, req, authenticated, isUpdate, dsRequest.getRPCManager(), velocityContext)
						&& (!userIsCreator || !creatorOverrides(dsRequest, fieldName))) {
					dsRequest.removeField(fieldName, false);
				} else {
					// we CAN edit this field.  BUT, if the field is unviewable
					// and has no edit security settings of its own, it is
					// removed from the values as well.
					if (!canView && !hasEditSecuritySetting(fieldName, ds, false)) {
						dsRequest.removeField(fieldName, false);
					}
				}
			}

		}
	}

	/**
	 * For a given DataSource field and the conditions around the edit, test the
	 * declarative security settings and return whether the edit should be
	 * allowed.
	 *
	 * @param fieldName  name of field to evaluate
	 * @param ds  dataSource the field belongs to <b>MUST BE SUPPLIED</b>.
	 * @param req servlet request for user
	 * @param authenticated whether user is authenticated or not
	 * @param isUpdate whether we are trying to edit an existing record or
	 * add a new one.  If null, the update- and init-specific settings are
	 * skipped and only the generic edit settings are checked.
	 * @param rpc RPCManager supplying the user roles, may be null
	 * @param velocityContext context for evaluating "requires" expressions
	 * @return Returns true if the user is allowed to edit this field.
	 */
 	protected static boolean canEditField(String fieldName, DataSource ds,
							HttpServletRequest req, boolean authenticated,
							Boolean isUpdate, RPCManager rpc,
							Map velocityContext) throws Exception {

		boolean authenticate = false;
		DSField field = ds.getField(fieldName);
		// Names with no field definition are not restricted.
		if (field == null) return true;
		// check requires_authentication flag
		authenticate =  field.getBoolean("editRequiresAuthentication");

		// define flag for reporting
		boolean useEdit = false;

		// Any role setting implies authentication; for example, updateRequiresRole alone makes an
		// unauthenticated update fail.
		if (!authenticate) {
			if (isUpdate != null) {
				if (isUpdate) {
					authenticate = (field.get("updateRequiresRole") != null);
				} else {
					authenticate = (field.get("initRequiresRole") != null);
				}
			}

			if (!authenticate) {
				useEdit = true;
				authenticate = (field.get("editRequiresRole") != null);
			}
		}
		if (authenticate) {
			// The warning is logged only when there was no servlet request; the field is rejected
			// either way.
			if (!authenticated) {
				if (req == null)
				log.warn("Could not authenticate - no context " +
						"HttpServletRequest found - removing field '" + fieldName + "'");
				return false;
			}
		}

		// Specific properties (updateRequiresRole / initRequiresRole) take
		// precedence over "editRequiresRole".  If both are set, we ONLY
		// CHECK THE SPECIFIC property NOT BOTH.

		String rolesList = null;

		// The specific updateRequiresRole or initRequiresRole replaces editRequiresRole rather
		// than adding to it. A null isUpdate skips the specific settings.
		if (isUpdate != null) {
			if (isUpdate) {
				rolesList = (String) field.get("updateRequiresRole");
			} else {
				rolesList = (String) field.get("initRequiresRole");
			}
		}

		if (rolesList == null) {
			useEdit = true;
			rolesList = (String) field.get("editRequiresRole");
		}

		// look for applied roles.  If they're present, they must be fulfilled
		if (rolesList != null && !rolesList.equals("")) {
			if (!isUserInRole(rolesList, req, rpc)) {
				return false;
			}
		}

		String requires = null;

		// See above comment regarding precedence
		useEdit = false;
		if (isUpdate != null) {
			if (isUpdate) {
				requires = (String) field.get("updateRequires");
			} else {
				requires = (String) field.get("initRequires");
			}
		}
		// As with roles, the specific update or init expression replaces editRequires.
		if (requires == null) {
			useEdit = true;
			requires = (String) field.get("editRequires");
		}

		if (requires != null) {
			Boolean rtnValue = Velocity.evaluateBooleanExpression(requires,
								velocityContext, "DataSourceField.editRequired", ds);

			if (rtnValue == null) {
				// A null isUpdate (add and update alike) names both operation types.
				log.warn("DataSource '" + ds.getName() 
						+ "', operationType '" + (isUpdate == null ? "add/update" : isUpdate.booleanValue() ? "update" : "add") 
						+ "': The \"" + (useEdit ? "edit"
								: (isUpdate.booleanValue() ? "update" : "init"))
						+ "Requires\" check returned a "
						+ "value that could not be interpreted as "
						+ "'true' or 'false', assuming 'false'");
				return false;
			} else if (!rtnValue) {
				return false;
			}
		}

		return true;
	}

	/**
	 * For a given DataSource field, determine if the field should be presented
	 * to the user.
	 *
	 * @param fieldName  .
	 * @param ds  .
	 * @param req  .
	 * @param authenticated .  
	 * @return Returns true if the field is viewable based on declarative
	 * security.
	 */
    protected static boolean canFetchField(String fieldName, DataSource ds,
							HttpServletRequest req, boolean authenticated,
							RPCManager rpc, Map velocityContext)
							throws Exception {

        boolean authenticate = false;
        DSField field = ds.getField(fieldName);
        if (field == null) return true;

	    // start with the field 'view' settings
	    if (!field.canView()) return false;

	    authenticate =  field.getBoolean("viewRequiresAuthentication");
		if (!authenticate) {
			// perform check for user for this field in case they set the roles
			// property
			authenticate = (field.get("viewRequiresRole") != null);
		}

		if (authenticate) {
			if (!authenticated) {
				if (req == null)
				log.warn("Could not authenticate - no context " +
					"HttpServletRequest found - removing field '" + fieldName + "'");

				return false;
			}
		}
		// look for applied roles
		String rolesList = (String) field.get("viewRequiresRole");

		if (rolesList != null && !rolesList.equals("")) {
			if (!isUserInRole(rolesList, req, rpc)) {
                return false;
			}
		}

        // check for boolean expression, which must be true
        String requires = (String) field.get("viewRequires");

        if (requires != null) {
			Boolean rtnValue = Velocity.evaluateBooleanExpression(requires,
									velocityContext, "DataSourceField.editRequired", ds);

			if (rtnValue == null) {
				log.warn("DataSource '" + ds.getName()
						+ "', operationType 'fetch'"
						+ ": The \"viewRequires\" check returned a value that "
						+ "could not be interpreted as 'true' or 'false', "
						+ "assuming 'false'");

                return false;
			} else if (!rtnValue) {
				return false;
			}
        }
		return true;
	}


	/**
	 * Helper method to determine whether applicable for a given field, an
	 * edit security setting is present.
	 * @param fieldName  .
	 * @param ds  .
	 * @param editConstraintsOnly Only check those edit security flags related to
	 * editability conditions that apply equally to add and update.
	 * I.e. don't check the init* or update* settings
	 * @return Whether any edit security settings are present at the field level.
	 */
	 protected static boolean hasEditSecuritySetting(String fieldName, 
				 DataSource ds, boolean editConstraintsOnly) throws Exception {
		 // A missing DataSource or field reports no settings.
		 if (ds == null || ds.getField(fieldName) == null) {
			 return false;
		 }
 		 DSField field = ds.getField(fieldName);
 		 if (editConstraintsOnly) {
 			// The edit-only form covers settings that apply equally to add and update; the full
 			// form also counts the init and update settings.
 			return (field.get("editRequiresAuthentication") != null
                     || field.get("editRequiresRole") != null
                     || field.get("editRequires") != null);
 		 } else {
 			return (field.get("editRequiresAuthentication") != null
                     || field.get("editRequiresRole") != null
                     || field.get("editRequires") != null
							|| field.get("initRequiresRole") != null
							|| field.get("initRequires") != null
							|| field.get("updateRequiresRole") != null
							|| field.get("updateRequires") != null);
 		 }
	 }

    /**
	 * Annotates the DataSource's field definitions with the
	 * hidden/canView/canEdit/canSave settings derived from field-level
	 * declarative security.
	 *
	 * @param ds
	 * @param sreq
	 * @throws Exception
	 */
	public static void annotateDataSourceFields(DataSource ds, ServletRequest sreq)
			throws Exception {
		
		HttpServletRequest req = null;
		// A non-HTTP request is treated as having no user.
		if (sreq instanceof HttpServletRequest)	req = (HttpServletRequest) sreq;

		if (ds == null) return;

		if (config.getBoolean("security.disabled", false)) return;
		if(!config.getBoolean("security.fieldLevelSecurityEnabled", Boolean.FALSE)) return;
        boolean authenticated = false;

		String userId = (req == null ? null : req.getRemoteUser());
		// Authentication here depends only on the servlet remote user; RPCManager roles are not
		// consulted, since null is passed for the RPCManager.
		authenticated = (userId != null);

		// empty context for the velocity runtime
		Map dummyVelocityContext = new HashMap();

		List fieldNames = ds.getFieldNames();
		Map fields = (Map) ds.getConfig().get("fields");

		for (Object fn : fieldNames) {
			boolean canView = true;
			String fieldName = (String) fn;
			// The field definitions are modified in place, so the annotations are written onto the
			// DataSource's own config.
			Map fieldDef = (Map) fields.get(fieldName);

			// pass NULL for boolean value - means it'll be treated as add &
			// update.  Later, when we actually check these for a given operation
			// which is update or add, pass the value.

			if (!canFetchField(fieldName, ds, req, authenticated, null, dummyVelocityContext)) {
				// A field that is unviewable but explicitly editable is marked hidden rather than
				// canView false, so it can still be submitted.
				if (canEditField(fieldName, ds, req, authenticated, null, null, dummyVelocityContext)
                        && hasEditSecuritySetting(fieldName, ds, false)) {
					// cannot be viewed but can be edited
					fieldDef.put("hidden", true);
				} else {
					fieldDef.put("canView", false);
				}
				canView = false;
			}

			// A null isUpdate means only the generic edit settings decide here.
			if (!canEditField(fieldName, ds, req, authenticated, null, null, dummyVelocityContext)) {
				fieldDef.put("canEdit", false);
				fieldDef.put("canSave", false);
			} else {
				// we CAN edit this field.  BUT, if the field is unviewable and
				// has no edit security settings of its own, also set
				// canEdit: false to avoid any 'unfetched field cleared with
				// null value on save' behaviors.
				if (!canView && !hasEditSecuritySetting(fieldName, ds, false)) {
					fieldDef.put("canEdit", false);
					fieldDef.put("canSave", false);
				}
			}
		}
	}

	/**
	 * For a declarative "CreatorOverrides" fetch, modify the criteria object
	 * to restrict it to records created by the user.
	 *
	 * @param dsRequest dsRequest in question
	 * @param user userId to add
	 * @return false if the user is null or the criteria already reference the
	 *         creator field with a different value, true otherwise
	 * @throws Exception .
	 */
	public static boolean modifyCriteria(DSRequest dsRequest, String user)
			throws Exception {

		if (user == null) {
			log.warn("modifyCriteria called with a null user - this is " +
					"unexpected, bailing out with a 'failed security check' error");
			return false;
		}

		// The request's criteria map is modified in place, so the restriction travels with the
		// request into the later fetch or update.
		Map critMap = dsRequest.getCriteria();
		Map userCriterion = new HashMap();
		String creatorField = getCreatorFieldName(dsRequest.getDataSource());
		userCriterion.put("fieldName", creatorField);
		userCriterion.put("operator", "equals");
		userCriterion.put("value", user);

		// merge the current user criterion into the AdvancedCriteria
		if ("AdvancedCriteria".equals(critMap.get("_constructor"))) {
			// if the first level operator is "and", we can just merge in
			// the new criteria
			if ("and".equals(critMap.get("operator"))) {
				((List) critMap.get("criteria")).add(userCriterion);
			} else {
				// first level operator is not "and", so we need to add another
				// level to the AdvancedCriteria, moving the operator and criteria
				// down one level
				Map newCrit = new HashMap();
				newCrit.put("operator", critMap.get("operator"));
				newCrit.put("criteria", critMap.get("criteria"));
				List critList = new ArrayList();
				critList.add(newCrit);
				critList.add(userCriterion);
				critMap.put("operator", "and");
				critMap.put("criteria", critList);
			}
		// simple criteria
		} else {
			// Simple criteria hold one value per field name, so an existing creator value that
			// differs from the user cannot be combined and the method fails instead of overwriting
			// it.
			if (!critMap.containsKey(creatorField)) {
				critMap.put(creatorField, user);
			} else if (!user.equals(critMap.get(creatorField)))	{
				// creator already set to some other value
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the user's roles against a comma-separated list of roles.  Roles
	 * come from the RPCManager if it supplies them, otherwise from the
	 * servlet request.
	 */	
	public static boolean isUserInRole(String roles, HttpServletRequest req,
									   RPCManager rpc) {

		List userRoles = null;

		// avoid problems if rpc is null.
		if (rpc != null) userRoles = rpc.getUserRoles();

		// With neither an RPCManager role list nor a servlet request there is nothing to check
		// roles against: the check fails, and passes only without an RPCManager, as
		// DSRequest.isUserInRole does.
		if (userRoles == null && req == null) return rpc == null;

		String superUserRole = config.getString("authentication.superuserRole");



		if (superUserRole != null && !superUserRole.equals(""))	{
			// Trim here - surrounding whitespace in the configured value
			// breaks compares
			superUserRole = superUserRole.trim();

			// RPCManager-supplied roles take precedence; the servlet request's roles are consulted
			// only when the RPCManager supplies none.
			if (userRoles == null) {  // standard session style
				if (req.isUserInRole(superUserRole)) {
					return true;
				}
			} else {
				if (userRoles.contains(superUserRole)) {
					return true;
				}
			}
		}
		Boolean requireAllRoles = config.getBoolean("authentication.requireAllRoles", Boolean.FALSE);
		List rolesList = DataTools.commaSeparatedStringToList(roles);

		Boolean inRole;
		for (Object oRole : rolesList) {
			String role = (String) oRole;
			if (userRoles != null) {
				inRole = userRoles.contains(role);
			} else {  // standard session style
				inRole = req.isUserInRole(role);
			}

			// With requireAllRoles any missing role fails at once; otherwise the first matching
			// role succeeds. For "admin, editor", a user holding only "editor" passes in "any"
			// mode and fails in "all" mode.
			if (requireAllRoles) {
				if (!inRole) {
					return false;
				}
			} else if (inRole) {
				return true;
			}
		}
		// Reaching the end means no role matched in "any" mode, so the result is false; in "all"
		// mode every role matched, so it is true.
		return requireAllRoles;
	}

	/**
	 * See if the passed request has declarative security settings indicating
	 * that it is ok for a creator to bypass their roles.
	 * Notes: 1. checks dataSource, operation config and fields in order.
	 * 2. Security can never be relaxed by setting "creatorOverrides" at a
	 *    more granular level than it is set at higher levels.
	 *
	 * @param req The request to examine
	 * @param fieldName any field related to this field.  In practice this will
	 * be only via canEdit and canFetch calls, when we know that we only need
	 * to worry about a specific field on this record.
	 * @return whether creatorOverrides is in effect
	 */
	public static boolean creatorOverrides(DSRequest req, String fieldName) {
		try {
			DataSource ds = req.getDataSource();
			if (ds == null) return false;

			// Declarative security can never be relaxed as you go from up to
			// down in the set hierarchy.  The levels, from bottom to top,
			// are field, opBinding and dataSource - just like for the rest of
			// declarative security schemes.  So first, check "creatorOverrides"
			// on the DS
			Boolean override = DataTools.asBooleanObject(ds.getConfig().get("creatorOverrides"));
			// force the decision, unless later on it can be overridden if set
			// at a more granular level.
			if (override == null || !override) return false;

			// now check for creatorOverrides explicitly set false on the
			// operation config.  Getting null from it means the user relied
			// on the default, so anything set on the DS holds.
			Map opConfig = req.getOperationConfig();
			if (opConfig != null) {
				override = DataTools.asBooleanObject(opConfig.get("creatorOverrides"));
				// An explicit false on the operation config vetoes the override; null keeps the
				// DataSource setting.
				if (override != null && !override) return false;
				// else leave to be checked on the field
			}

			// With no field name, the DataSource and operation levels decide.
			if (fieldName == null) return true;

			// finally, check any single-field criteria.  We'll only ever have
			// one test applied at a time, since only a single fieldname is
			// ever passed in here.
			DSField field = ds.getField(fieldName);
			if (field == null) return true;
			override = DataTools.asBooleanObject(field.get("creatorOverrides"));
			// An unset field-level value inherits true; only an explicit false on the field
			// vetoes.
			if (override == null || override) return true;

			return false;

		} catch (Exception e) {
			log.warn("Exception during getCreatorOverrides", e);
			return false;
		}
	}
	/**
	 * If the passed dataSource has a creator field declared, return its name.
	 * @param ds dataSource in question
	 * @return creator field.  If the dataSource has none, returns null.
	 */
	public static String getCreatorFieldName(DataSource ds) {
		// The first field of type "creator" wins; if none exists the result is null.
		Iterator i = ds.getFields().iterator();
		while (i.hasNext()) {
			DSField field = (DSField) i.next();
			if ("creator".equals(field.getType())) {
				return field.getName();
			}
		}

		return null;
	}

	/**
	 * Post-process fetched records for field filtering in the case where the
	 * creatorOverrides property is in effect on the DataSource.
	 * Operation performed on the passed data.
	 *
	 * @param data records returned from datasourceoutput - can be null
	 * @param req dsRequest that queried
	 *
	 * @throws Exception  .
	 */
	public static void applyCreatorOverridesToResultSet(List data,
			DSRequest req) throws Exception {

		if(!config.getBoolean("security.fieldLevelSecurityEnabled", Boolean.FALSE))
			return;

		if (data == null || data.size() == 0) return;

		DataSource ds = null;
		ds = req.getDataSource();
		if(ds == null)	return;

		// now check for creatorOverrides explicitly set on this dataSource
		Boolean dsSetting = DataTools.asBooleanObject(ds.getConfig().get("creatorOverrides"));
		// Post-filtering applies only when creatorOverrides is explicitly true on the DataSource.
		if (dsSetting == null || !dsSetting) return;

		// A null user means the filtering treats the user as unauthenticated and as never the
		// creator.
		String user = req.getUserId();

		// Assumes that creator is nonmultiple valued field.
		String creatorField = getCreatorFieldName(ds);

		Map velocityContext = Velocity.getStandardContextMap(req);

		for (Object aData : data) {
			Map record = (Map) aData;
			log.debug("Filtering record: " + record);

			filterRecord(record, ds, req, user, creatorField, velocityContext);
		}
	}

	/**
	 * Remove user-opaque fields from the passed record.  (That is, remove the
	 * fields in the record that the user is not allowed to see)
	 * @param record fetched record
	 * @param ds dataSource associated with the results
	 * @param req dsRequest that performed the fetch, as modified
	 * @param user userID  of the user
	 * @param creatorField field name of the creator field for this record.
	 * @throws Exception  .
	 */
	public static void filterRecord(Map record, DataSource ds, DSRequest req,
			String user, String creatorField, Map velocityContext)
													throws Exception {

		// see notes on canFetchField to see where a null req object will mean
		// fields which require authentication will be dropped
		HttpServletRequest httpReq = null;
		if (req.context != null) {
			httpReq = req.context.request;
		}

		Object creator = record.get(creatorField);
		if (creator != null && creator.equals(user)) {
			log.debug("User " + user + " is this record's creator");
		} else {
			log.debug("User " + user + " is not this record's creator (" + creator + ")");
		}
		// Removal goes through the iterator, so fields can be dropped from the record while it is
		// being traversed.
		for (Iterator i = record.keySet().iterator(); i.hasNext(); ) {
			String fieldName = (String) i.next();

			// The creator keeps fields the override permits; everyone else is filtered by the
			// normal view rules.
			if (creator != null && creator.equals(user) && creatorOverrides(req, fieldName)) {
				// creatorOverrides filtering - retain field
				log.debug("creatorOverrides: Retaining field " + fieldName);

			} else if (!canFetchField(fieldName, ds, httpReq,
					(user != null) /* authenticated */, req.getRPCManager(), velocityContext)) {
				log.debug("Dropping field " + fieldName);
				i.remove();
			}
		}
	}
}
