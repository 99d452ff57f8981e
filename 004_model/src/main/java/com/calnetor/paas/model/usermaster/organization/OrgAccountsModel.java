/*
 * Pairs an organization id with a list of its organization account records, as a plain carrier.
 * The list is stored and returned as the same reference, so changes through either side are
 * shared.
 */
package com.calnetor.paas.model.usermaster.organization;

import com.calnetor.paas.model.usermaster.db.OrganizationAccount;

import java.util.List;

public class OrgAccountsModel {
	private long orgId;
	
	private List<OrganizationAccount> accounts;

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public List<OrganizationAccount> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<OrganizationAccount> accounts) {
		this.accounts = accounts;
	}
	
	
}
