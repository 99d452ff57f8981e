/*
 * Checks GrantType lookup by request field. Exact lower-case fields such as permanent and
 * wechat_corp map to their constants, while an upper-case field or null yields null rather than an
 * exception.
 */
package com.calnetor.paas.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calnetor.paas.model.usermaster.oauth2.GrantType;

import org.junit.Test;

public class ModelTest {

    @Test
    public void grantTypeIsFoundByItsRequestField() {
        assertEquals(GrantType.USER_PERMANENT, GrantType.getGrantTypeByParamField("permanent"));
        assertEquals(GrantType.WECHATCORP, GrantType.getGrantTypeByParamField("wechat_corp"));
        assertNull(GrantType.getGrantTypeByParamField("PERMANENT"));
        assertNull(GrantType.getGrantTypeByParamField(null));
    }
}
