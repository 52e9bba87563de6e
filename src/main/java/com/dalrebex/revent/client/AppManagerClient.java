/*
 * Wraps account and application administration calls to an event server. The constructor checks
 * its arguments, stores the app id, user and password in fields inherited from EventClient, and
 * logs in, so an instance exists only after a login that did not throw. Every other method follows
 * one pattern: check the arguments and throw INVALID_PARAMETERS, build a JSON object, and post it
 * to a server path through sendJsonPostRequest. When that call returns null, the method throws
 * OTHER_ERROR. Id and password formats are judged by validId, and the error texts describe the
 * expected format.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.google.gson.JsonObject;

public class AppManagerClient extends EventClient {

	public AppManagerClient(String server, String appId, String user, String pwd) throws GoFlowException {
		// Java requires super(server) to run first, so EventClient receives the server before any
		// argument is checked.
		super(server);

		// The null test comes first so that equals and validId never see null, and an empty id is
		// rejected before validId is consulted.
		if (appId == null || appId.equals("") || ! validId(appId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
							+ appId);

		if (user == null || user.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (user): null or empty");

		if (pwd == null || pwd.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (pwd): null or empty");

		this.appId = appId;
		this.user = user;
		this.pwd = pwd;

		// Any exception from loginUser, checked or unchecked, becomes a LOGIN_ERROR, and its cause
		// is not attached.
		try {
			loginUser(user, pwd, appId);
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to log in");
		}

	}

	public void registerNewApp(String appId, String name, String description,
			String pwd) throws GoFlowException {
		if (appId == null || appId.equals("") || ! validId(appId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -): "
							+ appId);

		// Only null is rejected here, so an empty name or description is accepted and sent as it
		// is; pwd is not checked at all.
		if (name == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (name):" + name);

		if (description == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (description): " 
					+ description);

		// The fields go out under the keys appId, appName, appDescription and pwd, so the keys for
		// name and description differ from the parameter names.
		JsonObject params = new JsonObject();
		params.addProperty("appId", appId);
		params.addProperty("appName", name);
		params.addProperty("appDescription", description);
		params.addProperty("pwd", pwd);

		// A null result is the only failure that is checked; any non-null response counts as
		// success, whatever it contains.
		if (sendJsonPostRequest("event/registerApp", params.toString()) == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register app " + appId);
	}

	public void unregisterApp(String appId) throws GoFlowException {
		if (appId == null || appId.equals("") || ! validId(appId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);

		JsonObject params = new JsonObject();
		// This endpoint takes the id under the key app, not appId as registerApp does.
		params.addProperty("app", appId);

		if (sendJsonPostRequest("event/unregisterApp", params.toString()) == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to unregister app");
	}
	
	/**
	 * Returns 0 on every path that does not throw.
	 */
	public int registerUser(String userId, String email, String password) throws GoFlowException {
		if (userId == null || userId.equals("") || ! validId(userId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userId);
		
		if(email == null || email.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (email):" + email);
				
		// The password must pass the same validId check as the ids. Unlike the other messages,
		// this one does not append the rejected value.
		if (password == null || password.equals("") || ! validId(password))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (pwd must contain 4-30 characters a-z A-Z 0-9 _ + : -):");
		
		JsonObject params = new JsonObject();
		params.addProperty("nickname", userId);
		params.addProperty("email", email);		
		params.addProperty("password", password);
		
		
		if (sendJsonPostRequest("user/registerUser", params.toString()) == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register user");

		return 0;
	}

	public int resetUserPassword(String userId, String password, String appId) throws GoFlowException {
		if (userId == null || userId.equals("") || ! validId(userId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userId);

		// appId must pass validation, although the request body carries only userId and password.
		if (appId == null || appId.equals("") || ! validId(appId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		
		if (password == null || password.equals("") || ! validId(password))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (pwd must contain 4-30 characters a-z A-Z 0-9 _ + : -):");
		
		JsonObject params = new JsonObject();
		// Here the user id goes under userId, while registerUser and unregisterUser send it as
		// nickname.
		params.addProperty("userId", userId);
		params.addProperty("password", password);		
		
		if (sendJsonPostRequest("user/resetUserPassword", params.toString()) == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register user");

		return 0;
	}

	public void unregisterUser(String userId) throws GoFlowException {
		if (userId == null || userId.equals("") || ! validId(userId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userId);
		
		JsonObject params = new JsonObject();
		// Uses the same nickname key that registerUser sets for the id.
		params.addProperty("nickname", userId);
		
		if (sendJsonPostRequest("user/unregisterUser", params.toString()) == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to unregister user");
	}

	
	public void assignAdmin(String userId, String op) throws GoFlowException {
		if (userId == null || userId.equals("") || ! validId(userId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
							+ userId);

		// op must be exactly add or delete, and the match is case-sensitive, so "Add" or "remove"
		// is rejected. The same rule holds in every assign method.
		if (op == null || op.equals("") || (! op.equals("add") && !op.equals("delete")))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");

		JsonObject params = new JsonObject();
		// The key is the lowercase userid here and in the other assign methods, unlike the user
		// endpoints.
		params.addProperty("userid", userId);
		params.addProperty("op", op);
		
		if (sendJsonPostRequest("event/assignAdmin", params.toString()) == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignAdmin");
	}

	/**
	 * Same checks and body as assignAdmin; only the path event/assignOwner differs.
	 */
	public void assignOwner(String userId, String op) throws GoFlowException {
		if (userId == null || userId.equals("") || ! validId(userId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
							+ userId);

		if (op == null || op.equals("") || (! op.equals("add") && !op.equals("delete")))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");

		JsonObject params = new JsonObject();
		params.addProperty("userid", userId);
		params.addProperty("op", op);
		
		if (sendJsonPostRequest("event/assignOwner", params.toString()) == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignOwner");
	}

	/**
	 * Same checks and body as assignAdmin, posted to event/assignDvlp.
	 */
	public void assignDeveloper(String userId, String op) throws GoFlowException {
		if (userId == null || userId.equals("") || ! validId(userId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
							+ userId);

		if (op == null || op.equals("") || (! op.equals("add") && !op.equals("delete")))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");

		JsonObject params = new JsonObject();
		params.addProperty("userid", userId);
		params.addProperty("op", op);
		
		if (sendJsonPostRequest("event/assignDvlp", params.toString()) == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignDeveloper");
	}

	/**
	 * Same checks and body as assignAdmin, posted to event/assignUser, with op passed to the
	 * server unchanged.
	 */
	public void assignUser(String userId, String op) throws GoFlowException {
		if (userId == null || userId.equals("") || ! validId(userId))
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
							+ userId);

		if (op == null || op.equals("") || (! op.equals("add") && !op.equals("delete")))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");

		JsonObject params = new JsonObject();
		params.addProperty("userid", userId);
		params.addProperty("op", op);
		
		if (sendJsonPostRequest("event/assignUser", params.toString()) == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignUser");
	}

}
