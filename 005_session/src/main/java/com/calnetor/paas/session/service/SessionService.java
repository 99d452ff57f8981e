/*
 * Creates, reads, refreshes and removes user sessions, stored as Redis hashes keyed by token in
 * the session database. It also keeps per-principal role and organization id sets and
 * token-to-principal mappings. createSession sets an expiry based on the token type, stores the
 * session with a Redis TTL padded by the expire window, and caches the account's roles and
 * organizations. getSessionByToken rejects expired sessions and, for web tokens, moves the expiry
 * forward. removeSession deletes the session and publishes a logout message, which consumers
 * handle by deleting the same token.
 */
package com.calnetor.paas.session.service;

import static com.calnetor.paas.session.utils.RedisUtil.Database.SESSION_INFO;

import com.calnetor.paas.model.session.UserSession;
import com.calnetor.paas.model.session.UserSession.TokenStatus;
import com.calnetor.paas.model.session.UserSession.TokenType;
import com.calnetor.paas.model.usermaster.db.Account;
import com.calnetor.paas.model.usermaster.db.Organization;
import com.calnetor.paas.model.usermaster.db.Role;
import com.calnetor.paas.session.constants.RedisConstants;
import com.calnetor.paas.session.mq.Publisher;
import com.calnetor.paas.session.utils.ConfigManager;
import com.calnetor.paas.session.utils.MapUtil;
import com.calnetor.paas.session.utils.RedisUtil;
import com.calnetor.paas.utility.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionService {
	private static final Logger log = LoggerFactory.getLogger(SessionService.class);

	public static UserSession getSessionByToken(String token) {
		
		if (StringUtil.isBlank(token)) {
			return null;
		}

		UserSession userSession = loadSessionFromDb(token);


		if (userSession == null) {
			return null;
		}
		// Expiry is an absolute time in milliseconds. A session past it is treated as absent even
		// while Redis still holds the key, because the TTL includes the extra window.
		if (System.currentTimeMillis() > userSession.getExpiry()) {
			return null;
		}

		refreshSessionExpire(userSession);
		// Secure expiry starts at 0, so it is extended only while an earlier call has pushed it
		// into the future.
		if (userSession.getSecureExpiry() > System.currentTimeMillis()) {
			refreshSessionSecurityExpire(userSession.getTokenString());
		}

		return userSession;
	}
	
	public static void addTscMapping(String token, String principalName) {
		if (StringUtil.isBlank(token)) {
			return;
		}
		
		StringBuilder key = new StringBuilder();
		// The key is the token plus "@tsc", for example abc@tsc.
		key.append(token).append("@tsc");
		
		RedisUtil.setValue(SESSION_INFO, key.toString(), principalName);
		
		// The mapping uses the web session lifetime as its TTL in seconds, or 300 seconds when
		// that setting is unset.
		Integer expiry = ConfigManager.getInteger(ConfigManager.WEB_EXPIRE);
		if (expiry == null) {
			expiry = 5 * 60; // default expire in 5 mins
		}
		
		RedisUtil.expire(SESSION_INFO, key.toString(), expiry);
	}
	
	public static String getTscMapping(String token) {
		return RedisUtil.getValue(SESSION_INFO, token + "@tsc");
	}

	private static UserSession loadSessionFromDb(String token) {
		// Status and type come back as strings. They are replaced in place with enum constants so
		// MapUtil can fill the typed fields. An unknown name makes valueOf throw.
		Map sessionMap = RedisUtil.hashGetAll(SESSION_INFO, token);
		if (sessionMap != null) {
			Object value = sessionMap.get("status");
			if (value != null) {
				sessionMap.put("status", UserSession.TokenStatus.valueOf(value.toString()));
			}
			value = sessionMap.get("type");
			if (value != null) {
				sessionMap.put("type", UserSession.TokenType.valueOf(value.toString()));
			}
			UserSession userSession = MapUtil.toObject(sessionMap, UserSession.class);
			return userSession;
		}
		return null;
	}

	public static UserSession createSession(Account account, String principalName, String token, TokenType type) {
		// A null account is replaced by one whose ids are all -1, so the session still gets a full
		// record. Its roles and organizations are null, so the principal's role and organization
		// sets end up deleted.
		if (account == null) {
			account = new Account();
			account.setUserId(-1L);
			account.setId(-1L);
			account.setTenantId(-1L);
		}
		UserSession userSession = initSession(account.getUserId(), account.getId(), account.getTenantId(), principalName,
				token, type);
		Map<String, Object> userSessionMap = MapUtil.toMap(userSession);
		userSessionMap.remove("expired");
		userSessionMap.remove(RedisConstants.SESSION_KEYS);
		RedisUtil.hashSetAll(SESSION_INFO, userSession.getTokenString(), userSessionMap);

		int expiry = getExpiryByTokenType(userSession.getType());
		// A negative lifetime (permanent tokens) sets no TTL, so the hash stays. Otherwise the TTL
		// is the lifetime plus the expire window; for example 1800 + 60 gives 1860 seconds, which
		// outlives the stored expiry.
		if (expiry >= 0) {
			RedisUtil.expire(SESSION_INFO, userSession.getTokenString(), 
					expiry + ConfigManager.getInteger(ConfigManager.EXPIRE_WINDOW));
		}
		
		putAccountRole(principalName, account.getRoles());
		putAccountOrganization(principalName, account.getOrganizations());
		return userSession;
	}

	public static Set<String> getAccountRole(String principalName){
		String key = principalName + "@role";
		Set<String> result = RedisUtil.setGetAll(SESSION_INFO, key);
		return result;
	}
	
	/**
	 * Stores role ids as strings. The old set is always deleted first, so the cached set matches
	 * the given roles exactly.
	 */
	private static void putAccountRole(String principalName, Set<Role> roles){
		String key = principalName + "@role";
		List<String> roleNames = new ArrayList<String>();
		if (roles != null) {
			for (Role role : roles) {
				roleNames.add(String.valueOf(role.getId()));
			}
		}
		RedisUtil.del(SESSION_INFO, key);
		// if no role, just delete 
		if(roleNames.isEmpty()){
			return;
		}
		RedisUtil.setAddAll(SESSION_INFO, key, roleNames);
		
	}
	
	public static void updateAccountRole(Account account){
		String principalName = String.format("%s@%s", account.getUsername(), account.getDomain());
		// Rewrites only when a role set already exists for the principal, such as
		// user1@tenant1@role. Principals with no cached set are left alone.
		if(account.getRoles() != null && RedisUtil.exists(SESSION_INFO, principalName + "@role")){
			putAccountRole(principalName, account.getRoles());
		}
	}
	
	public static Set<String> getAccountOrganization(String principalName){
		String key = principalName + "@org";
		Set<String> result = RedisUtil.setGetAll(SESSION_INFO, key);
		return result;
	}
	
	private static void putAccountOrganization(String principalName, Set<Organization> orgs){
		String key = principalName + "@org";
		List<String> orgNames = new ArrayList<String>();
		if (orgs != null) {
			for (Organization org : orgs) {
				orgNames.add(String.valueOf(org.getId()));
			}
		}
		RedisUtil.del(SESSION_INFO, key);
		// if no org, just delete 
		if(orgNames.isEmpty()){
			return;
		}
		RedisUtil.setAddAll(SESSION_INFO, key, orgNames);
	}
	
	public static void updateAccountOrganization(Account account){
		String principalName = String.format("%s@%s", account.getUsername(), account.getDomain());
		if(account.getOrganizations() != null &&
				RedisUtil.exists(SESSION_INFO, principalName + "@org")){
			putAccountOrganization(principalName, account.getOrganizations());
		}
		
	}
	
	/**
	 * Returns lifetimes in seconds. WEB and OAUTH2 come from config. REMEMBERED_WEB is converted
	 * from days, so 2 days gives 172800. PERMANENT returns -1 and any other type returns 0.
	 */
	private static int getExpiryByTokenType(TokenType type) {
		switch (type) {
		case OAUTH2:
			return ConfigManager.getInteger(ConfigManager.TOKEN_EXPIRE);
		case WEB:
			return ConfigManager.getInteger(ConfigManager.WEB_EXPIRE);
		case REMEMBERED_WEB:
			return ConfigManager.getInteger(ConfigManager.REMEMBERED_WEB_EXPIRE_DAYS) * 24 * 3600;
		case PERMANENT:
			return -1;
		default:
			return 0;
		}
	}

	/**
	 * Deletes the session locally, then broadcasts the token so that consumers of the logout
	 * message remove it as well.
	 */
	public static void removeSession(String token) {
		RedisUtil.del(SESSION_INFO, token);
		removeSessionCache(token);
		Publisher.broadcastLogout(token);
	}

	public static void removeSessionCache(String token) {
		RedisUtil.del(SESSION_INFO, token);
	}

	private static UserSession initSession(Long userId, long accountId, long tenantId, String principalName,
			String token, TokenType tokenType) {
		UserSession session = new UserSession();
		long expiry = getExpiryByTokenType(tokenType);
		if (userId == null) {
			userId = 0L;
		}
		session.setPrincipalName(principalName);
		// A lifetime of -1 marks a permanent token and is stored as Long.MAX_VALUE, so the expiry
		// check never fires. A lifetime of 0 sets the expiry to now, so the session has expired by
		// its next read.
		if (expiry == -1) {
			session.setExpiry(Long.MAX_VALUE);
		} else {
			session.setExpiry(expiry * 1000L + System.currentTimeMillis());
		}
		session.setSecureExpiry(0L);
		session.setTokenString(token);
		session.setType(tokenType);
		session.setStatus(TokenStatus.VALID);
		session.setUserId(userId);
		session.setAccountId(accountId);
		session.setTenantId(tenantId);
		session.setSessionKeys(new HashMap<String, String>());
		return session;
	}

	public static void refreshSessionSecurityExpire(String token) {
		// Tokens with no stored session are skipped, so this write cannot create a partial record.
		// The new secure expiry is now plus the configured number of seconds.
		if (!RedisUtil.exists(SESSION_INFO, token)) {
			return;
		}
		RedisUtil.hashSetEntry(SESSION_INFO, token, "secureExpiry",String.valueOf(
				System.currentTimeMillis() + ConfigManager.getInteger(ConfigManager.SECURE_EXPIRE) * 1000L));
	}

	private static void refreshSessionExpire(UserSession userSession) {
		int expiry = getExpiryByTokenType(userSession.getType());
		// Only WEB tokens slide. The in-memory and stored expiry both move to now plus the
		// lifetime, and the TTL is set to the lifetime plus the window through expireOnlyLonger.
		if (userSession.getType() == TokenType.WEB && expiry > -1) {
			int expireWindow = ConfigManager.getInteger(ConfigManager.EXPIRE_WINDOW);
			userSession.setExpiry(expiry * 1000L + System.currentTimeMillis());
			RedisUtil.hashSetEntry(SESSION_INFO, userSession.getTokenString(), "expiry",
					String.valueOf(userSession.getExpiry()));
			RedisUtil.expireOnlyLonger(SESSION_INFO, userSession.getTokenString(), expiry + expireWindow);
		}
	}
}
