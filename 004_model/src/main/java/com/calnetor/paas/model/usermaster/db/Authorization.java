package com.calnetor.paas.model.usermaster.db;

/**
 * Grants or denies an operation to an identity; the enum names build Permission's keys, e.g.
 * ORGANIATION@WHITE_LIST.
 */
public class Authorization {
    public enum IdentityType {ACCOUNT, ROLE, ORGANIATION}

    public enum Type {WHITE_LIST, BLACK_LIST}
}
