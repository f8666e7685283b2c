/*
 * Extends Application with an admin service, a GrantAnnex for its namespace, and access checks
 * driven by a modulet's common/access-control config. Subclasses supply the AdminService, which is
 * built after the parent's components. applySecurity checks that a user is logged on and has
 * function permission. For data permission, it either checks the target organisation named in the
 * input or installs a SQL hook that narrows data-filter blocks to the user's permitted list.
 */
package net.welrilor.core;

import net.welrilor.datatypes.GrantAnnex;

import org.welrilor.core.Message;
import org.welrilor.core.UserService;
import org.welrilor.datatypes.Annex;
import org.welrilor.sql.SQLBlock;
import org.welrilor.sql.SQLClassExtension;
import org.welrilor.sql.SQLContext;
import org.welrilor.sql.SQLExtBlock;
import org.welrilor.sql.SQLHook;
import org.welrilor.sql.SQLService;
import org.welrilor.util.Config;
import org.welrilor.util.ConfigKey;
import org.welrilor.util.NamedException;
import org.welrilor.util.TlsService;

public abstract class ManagedApp extends Application
{
	private AdminService adminService;
	
	protected void createApplicationComponents()
	{
		super.createApplicationComponents();
		
		adminService = createAdminService();
	}

	public Annex createAnnex(String namespaceURI)
	{
		if(namespaceURI.equals(GrantAnnex.NAMESPACE))
		{
			return new GrantAnnex();
		}
		return super.createAnnex(namespaceURI);
	}
	
	protected abstract AdminService createAdminService();

	public AdminService getAdminService()
	{
		return adminService;
	}

	/**
	 * Does nothing without common/access-control, and both checks default to off. Each enabled
	 * check fails with a NamedException when TlsService supplies no user. With target-org set,
	 * that key names the input field holding the org id, and a missing id throws RuntimeException.
	 * Otherwise the user's DataPermission goes into a hook on a new SQL context, which becomes the
	 * SQLService's default context.
	 */
	protected void applySecurity(ModuletContext mctx) throws Exception
	{
		ModuletInfo mi = mctx.getModuletInfo();
		Config config = mi.getConfig();
		ConfigKey key = config.getKey("common/access-control");
		if(key == null) return;
		
		String serviceId = mctx.getModuletInfo().getId();
		UserService us = TlsService.get(UserService.class);
		String userId = us != null ? us.getUserId() : null;
		
		boolean checkFunctionPermission = key.getBooleanValue("check-function-permission", false);
		if(checkFunctionPermission)
		{
			Assert(userId != null, "net.welrilor.core.NotLogon");
			Assert(adminService.checkFunctionPermission(serviceId, userId),
				   "net.welrilor.core.FunctionPermissionDenied", userId);
		}

		boolean checkDataPermission = key.getBooleanValue("check-data-permission", false);
		if(checkDataPermission)
		{
			Assert(userId != null, "net.welrilor.core.NotLogon");

			String targetOrg = key.getStringValue("target-org");
			if(targetOrg != null)
			{
				Message input = mctx.getInputMessage();
				String targetOrgId = input.getString(targetOrg);
				if(targetOrgId == null)
				{
					throw new RuntimeException("target org id is null");
				}
				Assert(adminService.checkDataPermission(serviceId, userId, targetOrgId),
					   "net.welrilor.core.DataPermissionDenied", userId);
			}
			else
			{
				DataPermission dp = adminService.queryDataPermission(serviceId, userId);
				SQLService sqlsvc = TlsService.get(SQLService.class);
				SQLContext sqlctx = sqlsvc.newContext();
				
				SQLHook hook = new SQLHook();
				hook.setExtension(new SQLClassExtensionImpl(dp));
				sqlctx.setHook(hook);
	
				sqlsvc.setDefaultContext(sqlctx);
			}
		}
	}
	
    /**
     * Throws a NamedException carrying messageId and data when expr is false.
     */
    private static void Assert(boolean expr, String messageId, Object... data)
    throws Exception
    {
    	if(!expr)
    	{
    		throw new NamedException(messageId, data);
    	}
    }
    
	/**
	 * Rewrites SQL extension blocks whose type starts with "data-filter:", where the rest of the
	 * type names the column to filter; other blocks are returned unchanged.
	 */
	private static class SQLClassExtensionImpl implements SQLClassExtension
	{
		private final DataPermission dp;
		private static final String PREFIX = "data-filter:";
		
		private static SQLBlock NONE;
		static
		{
			NONE = new SQLBlock();
			NONE.append(" and 1 = 0");
		}

		private SQLClassExtensionImpl(DataPermission dp)
		{
			this.dp = dp;
		}
		
		/**
		 * TYPE_ALL yields null, and an empty list yields NONE (" and 1 = 0", which matches no
		 * rows). Otherwise it builds an IN clause: type "data-filter:org_id" with list [a, o'b]
		 * gives " and org_id in ('a','o''b') ".
		 */
		public SQLBlock translate(SQLExtBlock extb, SQLContext ctx)
		{
			String type = extb.getType();
			if(type.startsWith(PREFIX))
			{
				if(dp.typeIs(DataPermission.TYPE_ALL))
				{
					return null;
				}
				assert dp.typeIs(DataPermission.TYPE_IN_LIST) : dp.toString();
				
				String[] arr = dp.getList();
				if(arr.length == 0)
				{
					return NONE;
				}
				
				SQLBlock b = new SQLBlock();
				String filterField = type.substring(PREFIX.length());
				b.append(" and ").append(filterField).append(" in (");
				for(int i = 0; i < arr.length; ++i)
				{
					b.append("'");
					// 转义单引号，防止SQL注入
					b.append(String.valueOf(arr[i]).replace("'", "''"));
					b.append("'");
					if(i != arr.length - 1)
					{
						b.append(",");
					}
				}
				b.append(") ");
				return b;
			}
			
			return extb;
		}
	}
}
