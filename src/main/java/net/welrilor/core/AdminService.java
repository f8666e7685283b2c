package net.welrilor.core;

/**
 ** The permissions ManagedApp checks, handed in by its subclass.
 */
public interface AdminService
{
	boolean checkFunctionPermission(String serviceId, String userId);

	boolean checkDataPermission(String serviceId, String userId, String targetOrgId);

	DataPermission queryDataPermission(String serviceId, String userId);
}
