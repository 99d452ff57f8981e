/*
 * Describes one node of an organization tree: its name and description, its parent's name and
 * description, and whether it has children. It is a plain holder whose setters store values
 * without checks, so any field may be null.
 */
package com.calnetor.paas.model.usermaster.organization;

public class OrganizationContentMessage {

	private String nodeName;
	
	private String nodeDes;
	
	private String parentNodeName;
	
	private String parentNodeDes;
	
	/**
	 * Defaults to false until set, and the getter is named isHaveChildNode, so bean tools expose
	 * it as haveChildNode.
	 */
	private boolean haveChildNode;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeDes() {
		return nodeDes;
	}

	public void setNodeDes(String nodeDes) {
		this.nodeDes = nodeDes;
	}

	public String getParentNodeName() {
		return parentNodeName;
	}

	public void setParentNodeName(String parentNodeName) {
		this.parentNodeName = parentNodeName;
	}

	public String getParentNodeDes() {
		return parentNodeDes;
	}

	public void setParentNodeDes(String parentNodeDes) {
		this.parentNodeDes = parentNodeDes;
	}

	public boolean isHaveChildNode() {
		return haveChildNode;
	}

	public void setHaveChildNode(boolean haveChildNode) {
		this.haveChildNode = haveChildNode;
	}
	
	
}
