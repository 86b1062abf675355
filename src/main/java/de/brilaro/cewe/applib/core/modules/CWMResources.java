/*
 * Extends the resources module so that the H2 tweaks in the configuration always carry a lock
 * timeout before the base module is created. After creation the module registers itself in the
 * application's service container and removes that registration on reset or destroy.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWCResources;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import std.services.ServiceContainer;
import std.services.Services;

public class CWMResources extends de.brilaro.cewe.resources.module.CWMResources
{
	private final AbsApplicationCewe mApp;
	private ServiceContainer.DeclaredModule mRef;

	public CWMResources(AbsApplicationCewe app, ResourceDatabase db, DLCManager dlcManager,
									ModuleDependency... deps)
	{
		super(db, dlcManager, deps);
		mApp = app;
	}

	@Override
	public ModuleLifecycle onModuleCreate(CWModuleManager manager)
	{
		CWCResources cfg = new CWCResources(mApp.getCEWEModuleManager().getModule(CWMConfiguration.class).getConfiguration());

		// set and tweak from configuration module
		String tweaks = cfg.getH2Tweaks();
		// A tweak string without LOCK_TIMEOUT gets it appended, so "A=1" becomes
		// "A=1;LOCK_TIMEOUT=30000" and null becomes "LOCK_TIMEOUT=30000"; an existing LOCK_TIMEOUT
		// value is left as is.
		if (tweaks == null || tweaks.contains("LOCK_TIMEOUT") == false)
		{
			if (tweaks == null)
				tweaks = "";
			else
				tweaks += ";";
			tweaks += "LOCK_TIMEOUT=30000";//millis
			cfg.setH2Tweaks(tweaks);
		}
		ModuleLifecycle lifecycle = super.onModuleCreate(manager);
		// Registration happens only after the base create has returned.
		mRef = Services.provide(mApp, this);
		mRef.start();

		return lifecycle;
	}

	@Override
	public void reset(CWModuleManager manager)
	{
		super.reset(manager);
		if (mRef != null)
		{
			mRef.remove();
		}
	}


	@Override
	public void onModuleDestroy(CWModuleManager manager)
	{
		super.onModuleDestroy(manager);
		if (mRef != null)
		{
			mRef.remove();
		}
	}
}
