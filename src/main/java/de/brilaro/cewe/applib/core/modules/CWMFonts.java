/*
 * Registers fonts with both the Skia and Android graphics backends and installs an asset-based SVG
 * resolver during module creation. It also serves as the font manager bindings for the download
 * manager. Its service registration is declared in the constructor, started after font setup,
 * stopped on reset and removed on destroy.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Application;

import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CWSVGAssetResolver;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Svg;
import de.brilaro.cewe.resources.CWFonts;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * Setup FontManager
 */
@Deprecated
public class CWMFonts extends CWModule implements DLCManagerImpl.FontManagerBindings
{
	public final static String ID = CWMFonts.class.getName();
	private Application mApp;
	private ServiceContainer.DeclaredModule mModule;

	public CWMFonts(Application app, ModuleDependency... deps)
	{
		super(ID, deps);
		mApp = app;
		// The application must be an AbsApplicationCewe or this cast fails; the registration is
		// only started later in cwModuleCreate.
		mModule = Services.provide((AbsApplicationCewe) app, this);
	}

	@Override
	protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException
	{
		Logger log = LoggerFactory.getLogger(getClass());

		log.debug("heyho vor setupfonts");
		try
		{
			// Any setup failure is rethrown as CriticalModuleException, which skips the SVG
			// resolver and the service start below.
			CWFonts.setupFonts(manager.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory(), SkiaGraphics.getInstance(), AndroidGraphics.getInstance());
		}
		catch (Exception e)
		{
			log.debug("super exception setupfonts", e);
			throw new CriticalModuleException(e);
		}
		log.debug("nach setupfonts");
		// A static field, so the resolver is shared by every user of RE_Svg rather than set per
		// instance.
		RE_Svg.sInjectedResolver = new CWSVGAssetResolver(mApp.getAssets());
		mModule.start();
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager)
	{
		if (mModule != null)
		{
			mModule.remove();
			// Cleared so a second destroy does nothing.
			mModule = null;
		}
	}

	@Override
	public void reset(CWModuleManager manager)
	{
		super.reset(manager);
		// Only stopped, not removed, because the next cwModuleCreate calls start on this same
		// registration.
		mModule.stop();
	}

	@Override
	public void addFontFamily(String target, CWResources res) throws IOException
	{
		// Adds the family from the resources to both backends in one call, unlike addFont below.
		CWFonts.addFontFamily(res, target, SkiaGraphics.getInstance(), AndroidGraphics.getInstance());
	}

	// Registers the font definition with both graphics backends
	@Override
	public void addFont(FontsProvider.FontDefinition f, CWResources res)
	{
		CWFonts.addFont(f, res, SkiaGraphics.getInstance());
		CWFonts.addFont(f, res, AndroidGraphics.getInstance());
	}
}
