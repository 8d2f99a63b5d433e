/*
 * Groups rollback containers into three lists by kind (created, updated and deleted) alongside a
 * version string. Each list is created once and never replaced. The getters return the live lists,
 * so adding to a returned list changes this manifest. The add methods append in call order with no
 * duplicate check. Passing a null list to an addAll method throws NullPointerException from
 * ArrayList.addAll.
 */
package com.ibm.team.enterprise.deployment.common;

import com.ibm.torrotix.zos.xml.utils.rollback.RollbackContainer;

import java.util.ArrayList;
import java.util.List;

public class DeltaManifest {
	/**
	 * These three lists are the only container state; a serializer or caller reading them sees
	 * every entry added so far, in insertion order.
	 */
	private final List<RollbackContainer> createdContainers = new ArrayList<>();
	private final List<RollbackContainer> updatedContainers = new ArrayList<>();
	private final List<RollbackContainer> deletedContainers = new ArrayList<>();
	
	private String version;
	
	public String getVersion() {
	    return version;
	}
	
	public void setVersion(String version) {
	    this.version = version;
	}
	
	public List<RollbackContainer> getCreatedContainers() {
		return createdContainers;
	}
	
	public List<RollbackContainer> getUpdatedContainers() {
		return updatedContainers;
	}
	
	public List<RollbackContainer> getDeletedContainers() {
		return deletedContainers;
	}
	
	public void addCreatedContainer(RollbackContainer container) {
		createdContainers.add(container);
	}
	
	public void addUpdatedContainer(RollbackContainer container) {
		updatedContainers.add(container);
	}
	
	public void addDeletedContainer(RollbackContainer container) {
		deletedContainers.add(container);
	}
	
	public void addAllCreatedContainers(List<RollbackContainer> containers) {
		createdContainers.addAll(containers);
	}
	
	public void addAllUpdatedContainers(List<RollbackContainer> containers) {
		updatedContainers.addAll(containers);
	}
	
	public void addAllDeletedContainers(List<RollbackContainer> containers) {
		deletedContainers.addAll(containers);	
	}
}
