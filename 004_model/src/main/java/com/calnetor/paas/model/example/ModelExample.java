/*
 * Shows the shared beans at work: a grant type looked up by its request field, an inline
 * attachment's Base64 form, and an authentication result written as JSON.
 */
package com.calnetor.paas.model.example;

import com.calnetor.paas.model.common.Inline;
import com.calnetor.paas.model.usermaster.AuthResult;
import com.calnetor.paas.model.usermaster.db.Account;
import com.calnetor.paas.model.usermaster.oauth2.GrantType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

/**
 * The three prints run in order and each one shows a single bean.
 */
public class ModelExample {

    public static void main(String[] args) throws Exception {
        // Only the first argument is read; with no argument the lookup uses refresh_token.
        String field = args.length > 0 ? args[0] : "refresh_token";
        System.out.println("grant type for " + field + ": " + GrantType.getGrantTypeByParamField(field));

        Inline inline = new Inline("logo", "hello".getBytes(StandardCharsets.UTF_8), "text/plain");
        System.out.println("inline base64: " + inline.getContentBase64());
        // A fresh Inline filled only through setContentBase64 checks the round trip, so the print
        // should show hello again.
        Inline decoded = new Inline();
        decoded.setContentBase64(inline.getContentBase64());
        System.out.println("decoded back: " + new String(decoded.getContent(), StandardCharsets.UTF_8));

        // Only the id is set, so the other Account fields keep Java defaults: 0 for tenantId and
        // null for the rest.
        Account account = new Account();
        account.setId(7L);
        AuthResult result = new AuthResult();
        result.setResult(AuthResult.AuthResultType.SUCCESS);
        result.setPrincipalName("alice@example.org");
        result.setAccount(account);
        // A default ObjectMapper is built for this one call; a serialization failure leaves main
        // through its throws clause.
        System.out.println("auth result: " + new ObjectMapper().writeValueAsString(result));
    }
}
