package de.brilaro.cewe.cart;

import com.brilaro.wdg.EncErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.ppm.checker.CheckerFactory;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.wdg.android.AndroidGraphics;

import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.shoppingcart.Cost;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.implementations.VFSUnix;
import std.datasource.abstractions.dao.Id;

/**
 * Places the orders of a calculated cart. Each purchase is kept in a folder of its own below the
 * fulfillment folder (its orders in {@code purchase.json}), so a purchase that the app's end
 * interrupted can be resumed or removed later. The screen that shows a purchase is told about its
 * progress through {@link XTCIFulfillmentFrontendService}.
 * <p>
 * A purchase loads and checks every project of the cart, makes its production files (each print's,
 * each image area's), uploads each project's data with them to the order server, places the
 * orders (one per shipping group) and, for a payment method paid in a web form, has the screen
 * show that form.
 */
public class XTCIFulfillmentProcessor {

	public static final String MBUS_FULFILLMENT_FRONTEND_SERVICE = "orderfulfillment";

	private static final String PURCHASE_FILE = "purchase.json";
	private static final String FINISHED_FILE = "finished";
	private static final int JPEG_QUALITY = 95;

	/**
	 * The stages of a purchase.
	 */
	public enum Stage {
		PREPARE, UPLOAD
	}

	/**
	 * A purchase could not be placed.
	 */
	public static class FulfillmentException extends Exception {
		public FulfillmentException(String message) {
			super(message);
		}

		public FulfillmentException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * Whether this exception or one of its causes is of the type.
		 */
		public boolean isException(Class<? extends Throwable> type) {
			for (Throwable t = this; t != null; t = t.getCause()) {
				if (type.isInstance(t)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The purchase was cancelled.
	 */
	public static class FulfillmentCancellationException extends FulfillmentException {
		public FulfillmentCancellationException(String message) {
			super(message);
		}
	}

	/**
	 * The payment failed.
	 */
	public static class PaymentFailedException extends FulfillmentException {
		public PaymentFailedException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * The payment failed after the orders were placed.
	 */
	public static class LatePaymentFailedException extends PaymentFailedException {
		public LatePaymentFailedException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * How far a purchase is, in its current stage (0..1).
	 */
	public static class FulfillmentProgress {
		private final Stage mStage;
		private final float mProgress;

		public FulfillmentProgress(Stage stage, float progress) {
			mStage = stage;
			mProgress = progress;
		}

		public Stage getCurrentStage() {
			return mStage;
		}

		public float getProgress() {
			return mProgress;
		}
	}

	/**
	 * Progress while the print data of a project is made.
	 */
	public static class ProducerProgress extends FulfillmentProgress {
		private final String mPrjId;

		public ProducerProgress(String prjId, float progress) {
			super(Stage.PREPARE, progress);
			mPrjId = prjId;
		}

		public String getPrjId() {
			return mPrjId;
		}
	}

	/**
	 * A page of a project was made.
	 */
	public static class GroupProducerProgress extends ProducerProgress {
		private final GroupId mGroupId;

		public GroupProducerProgress(String prjId, float progress, GroupId groupId) {
			super(prjId, progress);
			mGroupId = groupId;
		}

		public GroupId getCurrentGrpId() {
			return mGroupId;
		}
	}

	/**
	 * A print of a prints project was made.
	 */
	public static class PrintProducerProgress extends ProducerProgress {
		private final Id mPrint;

		public PrintProducerProgress(String prjId, float progress, Id print) {
			super(prjId, progress);
			mPrint = print;
		}

		public Id getCurrentPrint() {
			return mPrint;
		}
	}

	/**
	 * An area of a project was made into a file.
	 */
	public static class AreaProducerProgress extends ProducerProgress {
		private final File   mProducedArea;
		private final String mAreaId;

		public AreaProducerProgress(String prjId, float progress, File producedArea, String areaId) {
			super(prjId, progress);
			mProducedArea = producedArea;
			mAreaId = areaId;
		}

		public File getProducedArea() {
			return mProducedArea;
		}

		public String getAreaId() {
			return mAreaId;
		}
	}

	/**
	 * A video of a project is being made ready.
	 */
	public static class VideoProducerProgress extends ProducerProgress {
		private final Id mVideoUri;

		public VideoProducerProgress(String prjId, float progress, Id videoUri) {
			super(prjId, progress);
			mVideoUri = videoUri;
		}

		public Id getVideoUri() {
			return mVideoUri;
		}
	}

	/**
	 * What a payment form is shown for.
	 */
	public static class PurchaseFormPaymentContext {
		private final String             mOrderId;
		private final Collection<String> mProjectIds;
		private final Money              mMoney;

		public PurchaseFormPaymentContext(String orderId, Collection<String> projectIds, Money money) {
			mOrderId = orderId;
			mProjectIds = projectIds;
			mMoney = money;
		}

		public String getOrderId() {
			return mOrderId;
		}

		public Collection<String> getProjectIds() {
			return mProjectIds;
		}

		public Money getMoney() {
			return mMoney;
		}
	}

	/**
	 * One order the server accepted.
	 */
	public static class XTCIPurchase {
		private final String mOrderId;

		public XTCIPurchase(String orderId) {
			mOrderId = orderId;
		}

		public String getOrderId() {
			return mOrderId;
		}
	}

	/**
	 * The orders of a completed purchase.
	 */
	public static class PurchaseResult {
		private final List<XTCIPurchase> mPurchases;
		private final boolean mLatePayment;

		public PurchaseResult(List<XTCIPurchase> purchases) {
			this(purchases, false);
		}

		/**
		 * @param latePayment whether the orders were placed before their payment was completed
		 */
		public PurchaseResult(List<XTCIPurchase> purchases, boolean latePayment) {
			mPurchases = Collections.unmodifiableList(new ArrayList<>(purchases));
			mLatePayment = latePayment;
		}

		public boolean isLatePayment() {
			return mLatePayment;
		}

		public List<XTCIPurchase> getPurchases() {
			return mPurchases;
		}
	}

	private final File               mFolder;
	private final CWWorkspace        mWorkspace;
	private final boolean            mKeepPurchases;
	private final CWResourcesFactory mResources;
	private final Map<String, Boolean> mActive = new LinkedHashMap<>();
	/**
	 * The cart and order server connection of each purchase started in this run of the app.
	 */
	private final Map<String, Object[]> mPlacements = new HashMap<>();

	/**
	 * @param resources     the product data of the orders
	 * @param keepPurchases whether the folder of a cancelled purchase is kept (for support) even
	 *                      when its removal is asked for
	 */
	public XTCIFulfillmentProcessor(File folder, CWWorkspace workspace, CWResourcesFactory resources, boolean keepPurchases)
			throws FulfillmentException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FulfillmentException("cannot create the fulfillment folder " + folder);
		}
		mFolder = folder;
		mWorkspace = workspace;
		mResources = resources;
		mKeepPurchases = keepPurchases;
	}

	/**
	 * The purchases that were started and did not finish (e.g. the app was ended).
	 */
	public synchronized List<String> getInterruptedPurchases() {
		List<String> ids = new ArrayList<>();
		File[] dirs = mFolder.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (new File(dir, PURCHASE_FILE).isFile() && !new File(dir, FINISHED_FILE).exists() && !mActive.containsKey(dir.getName())) {
					ids.add(dir.getName());
				}
			}
		}
		Collections.sort(ids);
		return ids;
	}

	/**
	 * The purchases running now.
	 */
	public synchronized List<String> getActivePurchases() {
		return new ArrayList<>(mActive.keySet());
	}

	public ListenableFuture<Void> removeAllInterruptedPurchases() {
		return GCD.submit("remove interrupted purchases", () -> {
			for (String id : getInterruptedPurchases()) {
				delete(new File(mFolder, id));
			}
			return null;
		});
	}

	/**
	 * Starts a purchase of the cart's orders.
	 *
	 * @return the id of the purchase
	 */
	public String purchase(CartOrderpartsCalculations cart, XTCIService xtci, boolean checkDuplicates) throws FulfillmentException {
		String id = UUID.randomUUID().toString();
		JSONArray orders = new JSONArray();
		for (OrderWithPartsCalculation order : cart.getOrders()) {
			orders.put(new JSONObject().put("contentId", order.getContentId()).put("count", order.getCount()));
		}
		File dir = new File(mFolder, id);
		try {
			Files.createDirectories(dir.toPath());
			Files.write(new File(dir, PURCHASE_FILE).toPath(),
					new JSONObject().put("orders", orders).put("checkDuplicates", checkDuplicates).toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new FulfillmentException("cannot store purchase " + id, e);
		}
		synchronized (this) {
			mPlacements.put(id, new Object[]{cart, xtci});
		}
		start(id);
		return id;
	}

	public void resumeInterruptedPurchase(String id) throws FulfillmentException {
		if (!new File(new File(mFolder, id), PURCHASE_FILE).isFile()) {
			throw new FulfillmentException("no purchase " + id);
		}
		start(id);
	}

	/**
	 * Cancels a running purchase.
	 *
	 * @param remove whether its folder is removed
	 */
	public synchronized void cancel(String id, boolean remove) {
		if (mActive.remove(id) != null) {
			XTCIFulfillmentFrontendService frontend = frontend();
			if (frontend != null) {
				frontend.onPurchaseCanceled(id, true, null);
			}
		}
		if (remove && !mKeepPurchases) {
			delete(new File(mFolder, id));
		}
	}

	/**
	 * Holds the end of the purchase back (e.g. while the user looks at a dialog).
	 */
	public synchronized void setDelayOrderFinishOf(String id, boolean delay) {
		if (mActive.containsKey(id)) {
			mActive.put(id, delay);
			notifyAll();
		}
	}

	public synchronized void destroy() {
		mActive.clear();
	}

	/**
	 * Runs the purchase in the background. A failure is shown by the screen, which answers whether
	 * to try again (else it cancels the purchase itself); a cancelled purchase ends quietly.
	 */
	private void start(String id) {
		synchronized (this) {
			mActive.put(id, false);
		}
		GCD.submit("purchase " + id, () -> {
			try {
				while (true) {
					try {
						run(id);
						return null;
					} catch (FulfillmentCancellationException e) {
						return null;
					} catch (FulfillmentException | CheckerFactory.ProductionException | RuntimeException e) {
						XTCIFulfillmentFrontendService frontend = frontend();
						synchronized (this) {
							if (frontend == null || !mActive.containsKey(id)) {
								return null;
							}
						}
						if (!frontend.retryAgain(e)) {
							return null;
						}
					}
				}
			} finally {
				synchronized (this) {
					mActive.remove(id);
					mPlacements.remove(id);
				}
			}
		});
	}

	/**
	 * Waits while the end of the purchase is held back.
	 *
	 * @throws FulfillmentCancellationException if it was cancelled
	 */
	private synchronized void awaitGoing(String id) throws FulfillmentCancellationException {
		try {
			while (Boolean.TRUE.equals(mActive.get(id))) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!mActive.containsKey(id)) {
			throw new FulfillmentCancellationException("purchase " + id + " was cancelled");
		}
	}

	/**
	 * Carries the purchase out: every project of it is loaded, checked and produced (the screen is
	 * told of each file and page made), then its orders are placed.
	 *
	 * @throws CheckerFactory.ProductionException for a project that its check finds cannot be made
	 */
	private void run(String id) throws FulfillmentException, CheckerFactory.ProductionException {
		JSONArray orders;
		try {
			orders = new JSONObject(new String(Files.readAllBytes(new File(new File(mFolder, id), PURCHASE_FILE).toPath()),
					StandardCharsets.UTF_8)).getJSONArray("orders");
		} catch (IOException e) {
			throw new FulfillmentException("cannot read purchase " + id, e);
		}
		XTCIFulfillmentFrontendService frontend = frontend();
		for (int i = 0; i < orders.length(); i++) {
			synchronized (this) {
				if (!mActive.containsKey(id)) {
					throw new FulfillmentCancellationException("purchase " + id + " was cancelled");
				}
			}
			String projectId = orders.getJSONObject(i).getString("contentId");
			Result<CWProject, DSErr> project = mWorkspace.load(projectId);
			if (project.hasErr()) {
				throw new FulfillmentException("cannot load project " + projectId, project.getErr().asException());
			}
			CWProject<?> loaded = project.get();
			List<Issue> issues;
			try {
				issues = loaded.check(null, null);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new FulfillmentException("interrupted while checking project " + projectId, e);
			}
			for (Issue issue : issues) {
				if (issue.isCritical()) {
					throw new CheckerFactory.ProductionException(projectId, issue);
				}
			}
			float progress = (i + 1f) / orders.length();
			if (frontend != null) {
				frontend.onProgress(new ProducerProgress(projectId, progress));
			}
			produce(loaded, new File(new File(mFolder, id), projectId), progress, frontend);
		}
		Object[] placement;
		synchronized (this) {
			placement = mPlacements.get(id);
		}
		if (placement == null) {
			throw new FulfillmentException("purchase " + id + " was interrupted before its orders were placed; its cart is gone");
		}
		place(id, (CartOrderpartsCalculations) placement[0], (XTCIService) placement[1], frontend);
	}

	/**
	 * Makes the production files of a project into the folder and tells the screen of each: a
	 * print's file, or the file of each image area (its photo as placed in the area, at the photo's
	 * own resolution) and then its page.
	 */
	private void produce(CWProject<?> project, File folder, float progress, XTCIFulfillmentFrontendService frontend)
			throws FulfillmentException {
		IGraphics graphics = AndroidGraphics.getInstance();
		DataSourcePool pool = project.getDSPool();
		String projectId = project.getId();
		try {
			Files.createDirectories(folder.toPath());
			if (project instanceof CWProjectAbstractPrints) {
				List<Print> prints = ((CWProjectAbstractPrints) project).getPrints();
				for (int i = 0; i < prints.size(); i++) {
					File file = new File(folder, "print-" + i + ".jpg");
					UtilPrintProduction.savePrintProductionToFile(graphics, mResources, pool, prints.get(i), file, IGraphics.IImageFormat.JPEG, JPEG_QUALITY);
					if (frontend != null) {
						frontend.notifyProduced(new PrintProducerProgress(projectId, progress, VFSUnix.createFromFile(VFS.ID_DEFAULT, file)));
					}
				}
				return;
			}
			for (Group group : ((ProjectDocument) project.getModel().get()).getGroups()) {
				for (Area area : group.getSortedAreas()) {
					AreaImage image = area.getAbstraction(AreaImage.class);
					if (image != null && !image.isEmpty()) {
						File file = new File(folder, area.getId() + ".jpg");
						produceArea(graphics, pool, image, file);
						if (frontend != null) {
							frontend.notifyProducedArea(new AreaProducerProgress(projectId, progress, file, area.getId()));
						}
					}
				}
				if (frontend != null) {
					frontend.notifyProduced(new GroupProducerProgress(projectId, progress, group.getId()));
				}
			}
		} catch (IOException e) {
			throw new FulfillmentException("cannot make the production files of project " + projectId, e);
		}
	}

	/**
	 * The photo of an image area as its matrix places it in the area, one photo pixel a pixel.
	 */
	private static void produceArea(IGraphics graphics, DataSourcePool pool, AreaImage image, File file) throws IOException {
		float[] values = new float[9];
		image.getImageMatrix(values);
		IMatrix matrix = graphics.createMatrix();
		matrix.setValues(values);
		float density = 1 / matrix.mapRadius(1);
		matrix.postScale(density, density);
		IBitmap photo = UtilBitmap.decodeBitmap(graphics, pool, image.getImage(), Scale.none()).getOrThrow(err -> new IOException(err.asException()));
		IBitmap area = graphics.createBitmap(Math.max(1, Math.round(image.getWidth() * density)), Math.max(1, Math.round(image.getHeight() * density)));
		try (OutputStream out = new FileOutputStream(file)) {
			IPaint paint = graphics.createPaint();
			paint.setFilterBitmap(true);
			graphics.createCanvas(area).drawBitmap(photo, matrix, paint);
			Result<None, EncErr> encoded = UtilBitmap.encodeBitmap(area, out, IGraphics.IImageFormat.JPEG, JPEG_QUALITY);
			if (encoded.hasErr()) {
				throw new IOException(encoded.getErr().asException());
			}
		} finally {
			photo.destroy();
			area.destroy();
		}
	}

	/**
	 * Uploads the data of every project of the purchase, places its orders and has form-based
	 * payments completed.
	 */
	private void place(String id, CartOrderpartsCalculations cart, XTCIService xtci, XTCIFulfillmentFrontendService frontend)
			throws FulfillmentException {
		PaymentMethod method = new CEWECartProperties(cart.getProperties()).getPaymentMethod();
		if (method == null) {
			throw new FulfillmentException("purchase " + id + " has no payment method");
		}
		try {
			OrderFamilyCalculationRequest request = new XTCIBuilderConverter(mWorkspace, mResources).createOrdercalculations(cart.getOriginalCart());
			Map<String, String> uploaded = new LinkedHashMap<>();
			Map<Integer, String> uploads = new LinkedHashMap<>();
			Map<Integer, Set<String>> projectsByGroup = new TreeMap<>();
			for (OrderPosition position : request.getOrderPositions()) {
				String projectId = ((Order) position.getWdyOrderPayload()).getContentId();
				if (!uploaded.containsKey(projectId)) {
					awaitGoing(id);
					uploaded.put(projectId, xtci.uploadOrderData(zip(new File(mWorkspace.getFolder(), projectId), new File(new File(mFolder, id), projectId))));
					if (frontend != null) {
						frontend.onProgress(new FulfillmentProgress(Stage.UPLOAD, (float) uploaded.size() / cart.getOrders().size()));
					}
				}
				uploads.put(position.getPos(), uploaded.get(projectId));
				projectsByGroup.computeIfAbsent(mResources.getArticleProvider().getShippingGroupOfArticle(position.getArtId()),
						g -> new LinkedHashSet<>()).add(projectId);
			}
			awaitGoing(id);
			if (frontend != null) {
				frontend.signalCancellationNoLongerPossible();
			}
			List<String> orderIds = xtci.placeOrder(request, uploads, method.getId());
			Files.write(new File(new File(mFolder, id), FINISHED_FILE).toPath(), String.join("\n", orderIds).getBytes(StandardCharsets.UTF_8));
			if (frontend == null) {
				return;
			}
			frontend.notifyOrders(orderIds);
			// the server answers one order per shipping group, in the order of the group ids
			List<Set<String>> groups = new ArrayList<>(projectsByGroup.values());
			String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
			Map<DTOrderInformation.CWOrderInfomation, Set<String>> information = new LinkedHashMap<>();
			List<XTCIPurchase> purchases = new ArrayList<>();
			for (int i = 0; i < orderIds.size(); i++) {
				purchases.add(new XTCIPurchase(orderIds.get(i)));
				information.put(new DTOrderInformation.CWOrderInfomation(orderIds.get(i), timestamp),
						groups.size() == orderIds.size() ? groups.get(i) : new LinkedHashSet<>(uploaded.keySet()));
			}
			if (method.isFormbased()) {
				Cost total = cart.getCost(CostType.TOTAL);
				ProviderResponse response = frontend.executeFormbasedPayment(new PurchaseFormPaymentContext(String.join(",", orderIds),
						uploaded.keySet(), total == null ? null : total.getGross()));
				if (response == null) {
					throw new LatePaymentFailedException("the payment of orders " + orderIds + " was not completed", null);
				}
			}
			frontend.onPurchaseComplete(new PurchaseResult(purchases), information, null);
		} catch (IOException | XTCIException | EntityNotFoundException e) {
			throw new FulfillmentException("cannot place the orders of purchase " + id, e);
		}
	}

	/**
	 * The files of a project's folder and, below "production/", its production files as a zip
	 * archive.
	 */
	private static byte[] zip(File folder, File production) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zipInto(zip, folder, "");
			zipInto(zip, production, "production/");
		}
		return bytes.toByteArray();
	}

	private static void zipInto(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] children = folder.listFiles();
		if (children == null) {
			throw new IOException("no project folder " + folder);
		}
		for (File c : children) {
			if (c.isDirectory()) {
				zipInto(zip, c, prefix + c.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + c.getName()));
				Files.copy(c.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	private static XTCIFulfillmentFrontendService frontend() {
		return MessageBusFactory.getStandardBus().getService(MBUS_FULFILLMENT_FRONTEND_SERVICE, XTCIFulfillmentFrontendService.class);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
