/*
 * Builds the order fulfillment processor when the module is created, from a configured fulfillment
 * folder, the workspace, the resource factory and a keep-purchases flag. It exposes the processor
 * along with helpers for interrupted purchases. The nested CWCFulfillment reads those two settings
 * from the configuration map and supplies their defaults. The accessors rely on cwModuleCreate
 * having run, since mConfig and the processor are set only there.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will create the order processor
 */
public class CWMFulfillment extends CWModule
{
	public final static String ID = CWMFulfillment.class.getName();
	private XTCIFulfillmentProcessor mFulfillmentProcessor;
	private Context mContext;
	private CWCFulfillment mConfig;

	public CWMFulfillment(Context context, ModuleDependency... deps)
	{
		// The caller's dependencies are merged with dependencies on the configuration, workspace
		// and resources modules, whose instances cwModuleCreate fetches.
		super(ID, ModuleDependency.mergeVar(deps, new ModuleDependency(CWMConfiguration.ID), new ModuleDependency(AbsCWMWorkspace.ID), new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID)));
		mContext = context;
	}

	public File getFulfillmentFolder()
	{
		return mConfig.getFulfillmentFolder();
	}

	@Override
	protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException
	{
		CWMConfiguration cwmConfiguration = manager.getModule(CWMConfiguration.class);
		mConfig = new CWCFulfillment(mContext, cwmConfiguration.getConfiguration());
		AbsCWMWorkspace absCWMWorkspace = manager.getModule(AbsCWMWorkspace.class);
		de.brilaro.cewe.resources.module.CWMResources resources = manager.getModule(de.brilaro.cewe.resources.module.CWMResources.class);
		// A processor left from an earlier create is destroyed before a new one is built.
		if (mFulfillmentProcessor != null)
		{
			mFulfillmentProcessor.destroy();
			mFulfillmentProcessor = null;
		}

		try
		{
			// A FulfillmentException here is rethrown as CriticalModuleException and leaves
			// mFulfillmentProcessor null.
			mFulfillmentProcessor = new XTCIFulfillmentProcessor(mConfig.getFulfillmentFolder(), absCWMWorkspace.getWorkspace(), resources.getFactory(), mConfig.keepPurchases());
		} catch (de.brilaro.cewe.cart.XTCIFulfillmentProcessor.FulfillmentException e)
		{
			throw new CriticalModuleException(e);
		}
	}

	public ListenableFuture<Void> removeAllInterrupted()
	{
		return mFulfillmentProcessor.removeAllInterruptedPurchases();
	}

	public XTCIFulfillmentProcessor getFulfillmentProcessor()
	{
		return mFulfillmentProcessor;
	}

	public ListenableFuture<List<String>> getInterruptedPurchases()
	{

		// The lookup runs as a named GCD task, and the list arrives through the returned future
		// rather than on the calling thread.
		return GCD.submit("collect interrupted purchases", new Callable<List<String>>()
		{
			@Override
			public List<String> call() throws Exception
			{
				return mFulfillmentProcessor.getInterruptedPurchases();
			}
		});
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager)
	{
	}

	public static class CWCFulfillment extends AbsCWConfigAbstraction
	{
		public static final String KEEP_PURCHASES = "KEEP_PURCHASES";
		public static final String FULFILLMENT_FOLDER = "PHOTOWORLD_FULFILLMENT_FOLDER";
		private Context mContext;

		public CWCFulfillment(Context context, TypedMap configuration)
		{
			super(configuration);
			mContext = context;
		}

		/**
		 * Reads the configured path, creates any missing directories, and throws RuntimeException
		 * if the folder still does not exist afterwards.
		 */
		public File getFulfillmentFolder()
		{
			String path = getEntry(FULFILLMENT_FOLDER).getDerivedValue();
			File f = new File(path);
			if(!f.exists()){
				f.mkdirs();
			}
			if(!f.exists()){
				throw new RuntimeException("the fulfillment folder does not exist and cannot be created: "+f);
			}
			return f;
		}

		public boolean keepPurchases()
		{
			// Falls back to false when the entry yields no boolean.
			return getEntry(KEEP_PURCHASES).getBoolean(false);
		}

		@Override
		protected AbsCWConfigAbstraction.Field[] getDeclaredFields()
		{
			// Building the default folder path creates that directory as a side effect each time
			// the fields are declared.
			return new Field[]{
					new Field(KEEP_PURCHASES, Boolean.toString(false), boolean.class, "If set to true, the fulfillment order processor will keep all orders (failed and completed guys)"),
					new Field(FULFILLMENT_FOLDER, getDefaultFulfillmentFolder().getAbsolutePath(), File.class, "The directory where temporary stuff of orderings are saved."),};
		}

		private File getDefaultFulfillmentFolder()
		{
			// getExternalFilesDir returns null when external storage is not available, which sends
			// control to the internal fallback below.
			File folder = mContext.getExternalFilesDir("order");
			if (folder != null && !folder.exists())
			{
				folder.mkdirs();
			}
			if (folder == null || !folder.exists())
			{
				// maybe this won't work (i.e. the folder already exists not accessible!!) but at least we can try
				Logger log = LoggerFactory.getLogger(getClass());
				log.warn("a-oh: my fulfillment order folder {} is not accessible", folder);
				// Falls back to an "order" directory under internal storage. If that cannot be
				// created either, the error is only logged and the path is still returned.
				folder = new File(mContext.getFilesDir(), "order");
				if (!folder.exists())
				{
					folder.mkdirs();
				}
				if (!folder.exists())
				{
					log.error("a-oh2: my fulfillment order fallback-folder {} is also not accessible", folder);
				}
			}
			return folder;
		}

		@Override
		public String getAbstractionName()
		{
			return "basicConfig";
		}
	}
}
