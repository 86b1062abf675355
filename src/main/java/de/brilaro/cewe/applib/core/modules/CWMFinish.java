/*
 * Completes application startup once the modules it depends on exist. cwModuleCreate customizes
 * the resource factory for the current customization id and locale, starts a background terms
 * fetch and refreshes the account name through a database connection. It then rebuilds the photo
 * data sources from the service API resources, registers itself with the service container and
 * hands the data source pool and XTCI service to the application. The two partner logo getters
 * decode lazily from the resources module stored during creation, each under its own lock, so they
 * need cwModuleCreate to have run first. reset and cwModuleDestroy drop the service registration.
 */
package de.brilaro.cewe.applib.core.modules;

import android.graphics.Bitmap;
import android.util.Log;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.IApplicationCewe;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.sources.SourceAmazonCloudDrive;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.sources.SourceCWResources;
import de.brilaro.cewe.applib.core.sources.SourceDropbox;
import de.brilaro.cewe.applib.core.sources.SourceGooglePhotos;
import de.brilaro.cewe.applib.core.sources.SourceOnlineAssets;
import de.brilaro.cewe.applib.core.sources.SourcePicasa;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.TimedCacheTerms;
import de.brilaro.cewe.applib.core.utils.AuthCache;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.abstractions.dao.DTMimeType;
import std.services.ServiceContainer;
import std.services.Services;

/**
 * CWModule that represents the last task of the module manager or in other words the end of the
 * ApplicationCWM. Therefore, CWM that should be executed last may be declared as dependency.
 */
public class CWMFinish extends CWModule
{
	public static final String ID = CWMFinish.class.getName();
	protected IApplicationCewe mApp;
	/**
	 * Filled in cwModuleCreate with the app's resources module; both logo getters reach the
	 * resource factory through it.
	 */
	private ConditionalValue<CWMResources> mResources = new ConditionalValue<CWMResources>();
	private Bitmap mMenubarPartnerLogo;
	private Bitmap mLandscapePartnerLogo;
	/**
	 * Guards the lazy creation of mMenubarPartnerLogo so concurrent callers decode it at most
	 * once.
	 */
	private Object mMenubarLogoLock = new Object();
	/**
	 * Guards the lazy creation of mLandscapePartnerLogo, separately from the menubar lock, so the
	 * two logos can load in parallel.
	 */
	private Object mLsndscapeLogoLock = new Object();

	/**
	 * Service container registration made at the end of cwModuleCreate and removed again in reset
	 * and cwModuleDestroy.
	 */
	private ServiceContainer.DeclaredModule mRef;

	public CWMFinish(IApplicationCewe app, ModuleDependency... deps)
	{
		super(ID, deps);
		mApp = app;
	}

	@Override
	protected void cwModuleCreate(final CWModuleManager manager) throws CriticalModuleException
	{
		// The cached logos are cleared so that after a repeated create the getters decode them
		// again from the newly customized factory.
		mMenubarPartnerLogo = null;
		mLandscapePartnerLogo = null;

		final XTCIClientData xtciClientData = manager.getModule(CWMXTCIService.class).getConfigurationAbstraction().getXTCIClientData();
		final UIController uiController = UIController.getInstance(mApp.getApplicationContext());

		final de.brilaro.cewe.resources.module.CWMResources resources = manager.getModule(de.brilaro.cewe.resources.module.CWMResources.class);

		// The factory is customized with the resolved customization id (see getResId) and the
		// client locale before any of its providers are used below.
		resources.getFactory().customize("3.4.0", getResId(manager), xtciClientData.getLocale());


		final XTCIService xtciService = manager.getModule(CWMXTCIService.class).getXTCI();
		manager.getModule(CWMXTCIService.class).getReloadableResourceCache();

		mResources.set(manager.getModule(CWMResources.class));

		// Terms are loaded or fetched on a forked thread so module creation does not wait for
		// them; the outcome is not observed here.
		Forked.fork(new Runnable()
		{
			@Override
			public void run()
			{
				TimedCacheTerms.loadOrFetchTerms(uiController, xtciService);
			}
		});

		try
		{
			// try-with-resources returns the pooled connection even when updateName throws; each
			// of the three failures below is only logged and startup continues.
			try (Connection con = resources.getFactory().getConnectionPool().getConnection())
			{
				resources.getFactory().getArticleProvider().updateName(con, xtciService);
			}
		}
		catch (SQLException ex)
		{
			Log.e(getClass().getSimpleName(), "Could not update keyaccount name and/or logos");
		} catch (XTCIServiceException e)
		{
			Log.e(getClass().getSimpleName(), "Could not update keyaccount name and/or logos");
		} catch (XTCIException e)
		{
			Log.e(getClass().getSimpleName(), "Could not update keyaccount name and/or logos");
		}

		try
		{
			//remove sources
			SourceManager.get().removeSourceBySourceId("SourceCWCloud");
			// Together with the other removals, this drops sources left from an earlier create so
			// the loop below does not register them a second time.
			SourceManager.get().removeSourceBySourceId("SourceDropbox");
			SourceManager.get().removeSourceBySourceId("SourcePicasa");
			SourceManager.get().removeSourceBySourceId("google");
			SourceManager.get().removeSourceBySourceId("SourceAmazonCloudDrive");

			//recreate sources
			for (ServiceApiResource serviceApiResource : resources.getFactory().getArticleProvider().getServiceApiResources())
			{
				// Each service API resource whose type matches one of the four strings gets an
				// image-only source, and other types are skipped. An exception anywhere in this
				// block stops the remaining resources but is only logged, so creation goes on.
				if (serviceApiResource.getServiceType().equals("myphotos"))
				{
					SourceCWCloud sc = new SourceCWCloud(mApp.getApplicationContext(),serviceApiResource);
					sc.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
					SourceManager.get().addSource(sc);
					// The static API URL override from the configuration module is assigned before
					// getCMPApi runs, and the online check then receives a callback that builds
					// the auth cache.
					API.apiURLOverride = manager.getModule(CWMConfiguration.class).getPhotoworldConfiguration().getCmpApiUrlOverride();
					SourceCWCloud.getCMPApi(mApp.getApplicationContext());
					sc.isOnline(() -> AuthCache.createAuthCache(mApp.getApplicationContext()));
				}
				else if (serviceApiResource.getServiceType().equals("dropbox"))
				{
					SourceDropbox sd = new SourceDropbox(mApp.getApplicationContext(),serviceApiResource);
					sd.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
					SourceManager.get().addSource(sd);
				}
				else if (serviceApiResource.getServiceType().equals("picasa"))
				{
					// This service type registers two sources from the same resource.
					SourcePicasa sp = new SourcePicasa(mApp.getApplicationContext(),serviceApiResource);
					sp.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
					SourceManager.get().addSource(sp);

					SourceGooglePhotos gp = new SourceGooglePhotos(mApp.getApplicationContext(), serviceApiResource);
					gp.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
					SourceManager.get().addSource(gp);
				}
				else if (serviceApiResource.getServiceType().equals("amazon"))
				{
					SourceAmazonCloudDrive sa = new SourceAmazonCloudDrive (mApp.getApplicationContext(),serviceApiResource, false);
					sa.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
					SourceManager.get().addSource(sa);
				}

			}
		}
		catch (Exception e)
		{
			de.brilaro.core.log.Log.e(getClass(), e);
		}
		// Removed and re-added outside the try above, so the online assets and resource sources
		// are present even when rebuilding the service sources failed.
		SourceManager.get().removeSourceBySourceId("SourceOnlineAssets");

		//Setup OnlineAssets Source...
		final CWClient cwClient = DLCManagerFactory.createCWClient(mApp.getApplicationContext());
		SourceOnlineAssets sourceOnlineAssets = new SourceOnlineAssets(cwClient);
		sourceOnlineAssets.setProductType("x");
		sourceOnlineAssets.setCategoryId("x");
		SourceManager.get().addSource(sourceOnlineAssets);

		//Setup CWResources Source...
		SourceCWResources sourceCwResources = new SourceCWResources(resources.getFactory());
		SourceManager.get().addSource(sourceCwResources);


		// The elapsed milliseconds are divided by 1000 to give seconds for the log, so 2500
		// becomes 2.5.
		final float elapsedSeconds = mApp.getElapsedTime() / 1000f;

		LoggerFactory.getLogger(getClass()).info("Good job, the CWModulmanager completed in {}s", elapsedSeconds);

		// Published only after all sources are in place.
		mRef = Services.provide((AbsApplicationCewe) mApp, this);
		mRef.start();

		// The static setters store the data source pool and XTCI service for the application
		// context.
		if (mApp instanceof AbsApplicationCewe)
		{
			AbsApplicationCewe absApplicationCewe = (AbsApplicationCewe) mApp;
			AbsApplicationCewe.setDatasourcePool(mApp.getApplicationContext(), SourceManager.get().getDataSourcePool());
			AbsApplicationCewe.setXtciService(mApp.getApplicationContext(),xtciService);
		}

	}

	@Override
	public void reset(CWModuleManager manager)
	{
		super.reset(manager);
		// mRef is still null when reset comes before cwModuleCreate reached the registration.
		if (mRef != null)
		{
			mRef.remove();
		}
	}



	/**
	 * Decodes the menubar logo once, unscaled, from the service provider's key account logo and
	 * caches it. On any failure that is not an interruption it logs and returns a new 1x1
	 * ARGB_8888 bitmap without caching it, so the next call tries again. If the failure's trace
	 * contains an interrupt, InterruptedException is thrown instead.
	 */
	public Bitmap getMenubarPartnerLogo() throws InterruptedException
	{
		synchronized (mMenubarLogoLock) {
			if (mMenubarPartnerLogo == null)
			{
				try
				{
					// icons from resourcefactory
					Result<IBitmap, DecErr> decodedBitmap = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), mResources.get().getFactory().getResources(), mResources.get().getFactory().getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Menubar), Scale.none());
					// assertOk throws on a decode error, and the catch below turns that into the
					// placeholder result.
					decodedBitmap.assertOk();
					mMenubarPartnerLogo = AndroidBitmap.createAndroidBitmap(decodedBitmap.get()).unwrap();
				}
				catch (Throwable e)
				{
					if (Interrupt.traceContainsInterrupt(e))
					{
						throw new InterruptedException();
					}
					LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap", e);
					return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				}
			}
			return mMenubarPartnerLogo;
		}
	}

	/**
	 * Same lazy decode under its own lock and the same failure handling as getMenubarPartnerLogo,
	 * for the landscape logo type.
	 */
	public Bitmap getLandscapePartnerLogo() throws InterruptedException
	{
		synchronized (mLsndscapeLogoLock) {
			if (mLandscapePartnerLogo == null)
			{
				try
				{
					// icons from resourcefactory
					Result<IBitmap, DecErr> decodedBitmap = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), mResources.get().getFactory().getResources(), mResources.get().getFactory().getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Landscape), Scale.none());
					decodedBitmap.assertOk();
					mLandscapePartnerLogo = AndroidBitmap.createAndroidBitmap(decodedBitmap.get()).unwrap();
				}
				catch (Throwable e)
				{
					if (Interrupt.traceContainsInterrupt(e))
					{
						throw new InterruptedException();
					}
					LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap", e);
					return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				}
			}
			return mLandscapePartnerLogo;
		}
	}

	/**
	 * Maps the customization id "multicustomer" to "mps" and passes any other id through
	 * unchanged, so "abc" stays "abc".
	 */
	private String getResId(CWModuleManager manager)
	{
		String d = manager.getModule(CWMCustomization.class).getCustomization().getId();
		if ("multicustomer".equals(d))
		{
			return "mps";
		}
		return d;
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager)
	{
		// Releases the registration made at the end of cwModuleCreate.
		mRef.remove();
	}


    @Deprecated
	private boolean isSPENKeyaccount(XTCIClientData data)
	{
		return true;
	}
}
