/*
 * Keeps a Redis cache of per-instance operation permissions and of which tenants may use them.
 * Four key shapes are used. permission.<instance> maps urlPattern@METHOD to an operation id.
 * permission.<instance>.tenant maps a tenant domain to a millisecond timestamp.
 * permission.<instance>.<tenant>.<operationId> maps each white-list or black-list name to
 * comma-joined ids. permission.secondFactor is a set of tenant domains. putPermission clears and
 * rewrites these keys, and getPermission reads them back into Permission objects.
 */
package com.calnetor.paas.session.service;

import com.calnetor.paas.model.session.Permission;
import com.calnetor.paas.model.usermaster.db.Operation;
import com.calnetor.paas.session.utils.ConfigManager;
import com.calnetor.paas.session.utils.RedisUtil;
import com.calnetor.paas.utility.StringUtil;
import com.calnetor.paas.utility.pattern.tree.TreeNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionService {
	private static final Logger log = LoggerFactory.getLogger(PermissionService.class);
	private static final int expiry = ConfigManager.getInteger(ConfigManager.WEB_EXPIRE);
	public static final String TENANT_PERMISSION_TIMESTAMP_KEY="prop.lastUpdateTime";

	/**
	 * Returns the time recorded when the tenant was given access to the instance, or null when
	 * there is no entry. A stored value that is not a number makes Long.valueOf throw.
	 */
	public static Long isTenantAccessable(String instanceName, String tenantDomain) {
		String timestamp = RedisUtil.hashGetEntry(RedisUtil.Database.PERMISSION, "permission." + instanceName + ".tenant", tenantDomain);
		if (timestamp == null) {
			return null;
		}
		return Long.valueOf(timestamp);
	}

	public static boolean isSecondFactorRequired(String tenantDomain) {
		Boolean result = RedisUtil.setContains(RedisUtil.Database.PERMISSION,
				"permission.secondFactor", tenantDomain);
		// A null reply from the set lookup counts as "not required".
		return result == null ? false : result.booleanValue();
	}

	public static void addTenantPermission(String instanceName, String tenantDomain) {
		RedisUtil.hashSetEntry(RedisUtil.Database.PERMISSION, "permission." + instanceName + ".tenant",
				tenantDomain, String.valueOf(new Date().getTime()));
	}

	public static void deleteTenantPermission(String instanceName, String tenantDomain) {
		RedisUtil.hashDelEntry(RedisUtil.Database.PERMISSION, "permission." + instanceName + ".tenant", tenantDomain);
	}

	public static List<Permission> getPermission(String instanceName, String tenantDomain) {

		Map<String, String> operationSet = RedisUtil.hashGetAll(RedisUtil.Database.PERMISSION,
				"permission." + instanceName);
		List<Permission> permissions = new ArrayList<>();
		if (operationSet == null) {
			return permissions;
		}
		for (String operation : operationSet.keySet()) {
			String[] fields = operation.split("@");
			if (fields.length != 2) {
				continue;
			}
			Permission permission = new Permission();
			permission.setInstanceName(instanceName);
			permission.setTenantDomain(tenantDomain);
			permission.setUrlPattern(fields[0]);
			permission.setMethod(Operation.Method.valueOf(fields[1]));
			String id = operationSet.get(operation);
			permission.setOperationId(id);
			// An operation with no per-tenant list hash is left out, so it never appears in the
			// result.
			Map<String, String> map = RedisUtil.hashGetAll(RedisUtil.Database.PERMISSION,
					String.format("permission.%s.%s.%s", instanceName, tenantDomain, id));
			if (map == null) {
				continue;
			}
			for (String authKey : map.keySet()) {
				String ids = map.get(authKey);
				if (StringUtil.isBlank(ids)) {
					continue;
				}
				List<String> idList = new ArrayList<String>();
				// Stored lists end in a comma, so "3,7," splits to 3 and 7. Blank pieces from
				// doubled commas are dropped.
				String[] idArray = ids.split(",");
				for (String idStr : idArray) {
					if (!StringUtil.isBlank(idStr)) {
						idList.add(idStr);
					}
				}
				permission.setAuthList(authKey, idList);
			}
			permissions.add(permission);
		}
		return permissions;
	}
	

	public static void putSecondFactorOps(List<String> secondFactorTenants) {
		// The old set is deleted first, so the new list replaces it instead of being merged into
		// it.
		String key = "permission.secondFactor";
		RedisUtil.del(RedisUtil.Database.PERMISSION, key);
		RedisUtil.setAddAll(RedisUtil.Database.PERMISSION, key, secondFactorTenants);
	}

	/**
	 * Works in two passes. In the first pass, each permission with a URL pattern is handled like
	 * this: its instance's operation hash is cleared the first time that instance appears, each
	 * instance/tenant pair has its timestamp and list hashes cleared once, and the id lists are
	 * written. Permissions are then grouped by instance. In the second pass, each instance's
	 * operation hash and tenant timestamps are rewritten from that grouping.
	 */
	public static void putPermission(List<Permission> authList) {
		Map<String, List<Permission>> updateMap = new HashMap<String, List<Permission>>();
		Set<String> instanceTenantSet = new HashSet<>();
		for (Permission permission : authList) {
			if (StringUtil.isBlank(permission.getUrlPattern())) {
				continue;
			}
			// A null operation id becomes the text "null" inside the key.
			String id = String.valueOf(permission.getOperationId());
			// clear the instance's operation cache when its first permission is put
			if (!updateMap.containsKey(permission.getInstanceName())) {
				clearOperationCache(permission.getInstanceName());
			}
			//we will delete every ops cache belong to tenants in permission list 
			String instanceTenantKey = permission.getInstanceName() + "@" + permission.getTenantDomain();
			if (!instanceTenantSet.contains(instanceTenantKey)) {
				clearAuthCache(permission.getInstanceName(), permission.getTenantDomain());
				instanceTenantSet.add(instanceTenantKey);
			}
			String authKey = String.format("permission.%s.%s.%s", permission.getInstanceName(),
					permission.getTenantDomain(), id);
			// Only non-empty lists are written, each as one field of the per-operation hash.
			putIdListToMap(authKey, Permission.ACCOUNT_WHITE_LIST, permission.getAccountWhiteList());
			putIdListToMap(authKey, Permission.ACCOUNT_BLACK_LIST, permission.getAccountBlackList());
			putIdListToMap(authKey, Permission.ROLE_WHITE_LIST, permission.getRoleWhiteList());
			putIdListToMap(authKey, Permission.ROLE_BLACK_LIST, permission.getRoleBlackList());
			putIdListToMap(authKey, Permission.ORG_WHITE_LIST, permission.getOrgWhiteList());
			putIdListToMap(authKey, Permission.ORG_BLACK_LIST, permission.getOrgBlackList());

			List<Permission> permissionList = updateMap.get(permission.getInstanceName());
			if (permissionList == null) {
				permissionList = new ArrayList<>();
				updateMap.put(permission.getInstanceName(), permissionList);
			}
			permissionList.add(permission);
		}
		for (String key : updateMap.keySet()) {
			// The instance hash is deleted again before its entries are rewritten from the grouped
			// permissions.
			RedisUtil.del(RedisUtil.Database.PERMISSION, "permission." + key);
			List<Permission> permissionList = updateMap.get(key);
			if (permissionList == null) {
				continue;
			}
			for (Permission permission : permissionList) {
				// Each permission refreshes its tenant's timestamp. A tenant that appears under
				// several operations ends up with the last time written.
				RedisUtil.hashSetEntry(RedisUtil.Database.PERMISSION,
						"permission." + permission.getInstanceName() + ".tenant", permission.getTenantDomain(),
						String.valueOf(System.currentTimeMillis()));
				RedisUtil.hashSetEntry(RedisUtil.Database.PERMISSION, "permission." + permission.getInstanceName(),
						permission.getUrlPattern() + "@" + permission.getMethod().name(), permission.getOperationId());
			}
		}
	}

	private static void putIdListToMap(String key, String field, List<String> idList) {
		// Null or empty lists write nothing, so a field cleared by clearAuthCache stays absent.
		if (idList == null || idList.size() == 0) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (String id : idList) {
			// Each id is followed by a comma, so the ids 3 and 7 are stored as "3,7,".
			sb.append(id).append(",");
		}
		RedisUtil.hashSetEntry(RedisUtil.Database.PERMISSION, key, field, sb.toString());
	}

	public static void putPermissionEntry(String instanceName, String tenantDomain,
			Permission permission) {
		//TODO may need to change logic of permission cache
	}

	public static void removePermissionEntry(String instanceName, String tenantDomain,
			TreeNode<Operation> authTree) {
		//TODO may need to change logic of permission cache
	}
	
	/**
	 * Clears the operation hash of each listed instance in turn.
	 */
	public static void clearOperationCache(List<String> instanceNames){
		for(String instanceName:instanceNames){
			clearOperationCache(instanceName);
		}
	}
	
	public static void clearOperationCache(String instanceName){
		String key = String.format("permission.%s", instanceName);
		RedisUtil.del(RedisUtil.Database.PERMISSION, key);
	}
	
	/**
	 * Removes the tenant's access timestamp. It also removes every per-operation list hash of that
	 * tenant, found by matching keys against permission.<instance>.<domain>.*.
	 */
	public static void clearAuthCache(String instanceName, String domain){
		String tenantTimestampKey = String.format("permission.%s.tenant",instanceName);
		RedisUtil.hashDelEntry(RedisUtil.Database.PERMISSION,tenantTimestampKey,domain);
		
		Set<String> keys = RedisUtil.keys(RedisUtil.Database.PERMISSION, String.format("permission.%s.%s.*",instanceName,domain));
		for(String key:keys){
			RedisUtil.del(RedisUtil.Database.PERMISSION, key);
		}
	}

}
