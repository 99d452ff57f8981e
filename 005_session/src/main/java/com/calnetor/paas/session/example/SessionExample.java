/*
 * Sets up what a gateway run needs: registers an app (AppService), grants one tenant access to
 * it (PermissionService.putPermission) and creates a signed-in web session (SessionService),
 * then prints "token=<token>". Arguments are name=value pairs, each optional (defaults below). With
 * "consume" it runs a LogoutConsumer until stopped; with "logout=<token>" it only broadcasts that
 * token's logout, which every running LogoutConsumer acts on.
 */
package com.calnetor.paas.session.example;

import com.calnetor.paas.model.session.Permission;
import com.calnetor.paas.model.session.UserSession.TokenType;
import com.calnetor.paas.model.usermaster.db.Account;
import com.calnetor.paas.model.usermaster.db.Operation;
import com.calnetor.paas.model.usermaster.db.Organization;
import com.calnetor.paas.model.usermaster.db.Role;
import com.calnetor.paas.session.mq.LogoutConsumer;
import com.calnetor.paas.session.mq.Publisher;
import com.calnetor.paas.session.service.AppService;
import com.calnetor.paas.session.service.PermissionService;
import com.calnetor.paas.session.service.SessionService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class SessionExample {

    public static void main(String[] args) throws Exception {
        // Defaults go in first, so any name=value argument parsed below overrides them.
        Map<String, String> arg = new HashMap<>();
        arg.put("app", "demo");
        Properties settings = new Properties();
        // If the properties resource is missing, getResourceAsStream returns null and
        // Properties.load throws NullPointerException.
        try (InputStream in = SessionExample.class.getResourceAsStream("/session-example.properties")) {
            settings.load(in);
        }
        arg.put("host", settings.getProperty("host"));
        arg.put("ignore", "/public/.*");
        arg.put("domain", "example.com");
        arg.put("user", "alice");
        arg.put("account", "1");
        arg.put("tenant", "1");
        arg.put("roles", "10");
        arg.put("orgs", "20");
        arg.put("allowRoles", "10");     // role white list of the grant
        arg.put("denyAccounts", "");     // account black list of the grant
        // A fresh token each run: the 36-character UUID string minus its 4 dashes leaves 32 hex
        // characters.
        arg.put("token", UUID.randomUUID().toString().replace("-", ""));
        for (String a : args) {
            // An argument without '=' becomes a key with an empty value, so consume gives
            // consume→"" and logout=abc gives logout→abc; a repeated key keeps its last value.
            int eq = a.indexOf('=');
            arg.put(eq < 0 ? a : a.substring(0, eq), eq < 0 ? "" : a.substring(eq + 1));
        }

        // Checked before any setup, so the consume and logout modes skip the app, permission and
        // session writes.
        if (arg.containsKey("consume")) {
            LogoutConsumer consumer = new LogoutConsumer();
            consumer.start();
            System.out.println("logout consumer running");
            // Blocks until the consumer stops, so main returns only after that.
            consumer.join();
            return;
        }
        if (arg.containsKey("logout")) {
            Publisher.broadcastLogout(arg.get("logout"));
            System.out.println("logout broadcast for " + arg.get("logout"));
            System.exit(0); // the MQ connection's thread would keep the JVM running
        }

        // AppServiceTest shows the two boolean flags are stored as wrapRemoteError and seperated,
        // "0" for false; with the defaults, /public/.* is the only ignore pattern.
        AppService.createApp(arg.get("app"), arg.get("host"), false, false, ids(arg.get("ignore")));

        Permission permission = new Permission();
        permission.setInstanceName(arg.get("app"));
        permission.setTenantDomain(arg.get("domain"));
        // One grant covers every URL and every method of the app for the tenant domain; with the
        // defaults, role 10 is white-listed and the account black list is empty.
        permission.setUrlPattern(".*");
        permission.setMethod(Operation.Method.ALL);
        permission.setOperationId("1");
        permission.setRoleWhiteList(ids(arg.get("allowRoles")));
        permission.setAccountBlackList(ids(arg.get("denyAccounts")));
        PermissionService.putPermission(Collections.singletonList(permission));

        Account account = new Account();
        account.setId(Long.parseLong(arg.get("account")));
        // The user id is set equal to the account id, 1 with the defaults.
        account.setUserId(account.getId());
        account.setTenantId(Long.parseLong(arg.get("tenant")));
        account.setUsername(arg.get("user"));
        account.setDomain(arg.get("domain"));
        Set<Role> roles = new HashSet<>();
        // Role and organization ids must be numeric; anything else makes Long.parseLong throw
        // NumberFormatException before any session is written.
        for (String id : ids(arg.get("roles"))) {
            Role role = new Role();
            role.setId(Long.parseLong(id));
            roles.add(role);
        }
        account.setRoles(roles);
        Set<Organization> orgs = new HashSet<>();
        for (String id : ids(arg.get("orgs"))) {
            Organization org = new Organization();
            org.setId(Long.parseLong(id));
            orgs.add(org);
        }
        account.setOrganizations(orgs);
        SessionService.createSession(account, arg.get("user") + "@" + arg.get("domain"), arg.get("token"),
                TokenType.WEB);
        System.out.println("token=" + arg.get("token"));
        // the Redis pools' evictor threads would keep exec:java waiting
        System.exit(0);
    }

    /**
     * Splits on commas, trims each piece and drops blanks, so " 10, ,20" gives [10, 20] and an
     * empty string gives an empty list.
     */
    private static List<String> ids(String list) {
        List<String> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }
}
