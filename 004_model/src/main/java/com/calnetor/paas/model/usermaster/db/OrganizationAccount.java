package com.calnetor.paas.model.usermaster.db;

/**
 * Links one account to one organization.
 */
public class OrganizationAccount {
}
