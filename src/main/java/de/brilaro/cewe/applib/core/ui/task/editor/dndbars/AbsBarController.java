/*
 * Builds the editor's slide-in tool bars (file picker, layouts, backgrounds, effects, text boxes)
 * and wires each into a shared DnDContext so items can be dragged from a bar onto the project
 * engine view. The constructor decodes placeholder bitmaps in the background, waits for them, then
 * registers every bar through initBar, which adds slide listeners, a tool menu item and an entry
 * in mBarList. Export wrappers attach a drag listener that closes a bar while the finger is over
 * the page and reopens it when the finger comes back. Bar content is built lazily on first open,
 * and the LayoutCtl is created on a forked thread and handed out by getLayoutCtl, which blocks
 * until it exists. The current page group set through setProjectGroupId drives aspect ratios and
 * layout reloads; subclasses supply the selection filters.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.brilaro.wdg.IDestroyable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.animation.ASlide;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDTransferableVideo;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSourceAdapter;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.filepicker.DnD_EH_FilePicker;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.ProviderEffectsDefault;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.ProviderEffectsReduced;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewBackgroundBar;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewEffectbar;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewLayoutbar;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewTextbar;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerPrjEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.FilterOption;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutCtl;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools.ToolType;
import de.brilaro.cewe.applib.core.ui.views.colorpicker.ViewColorTable;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Subclasses must implement getSelectionFilter; getAspectRatio casts its result for TT_Layouts to
 * SelectionFilterPlane, so a subclass has to return that type for layout queries.
 */
public abstract class AbsBarController
{

	/**
	 * Consulted each time a DnD wrapper is asked canImport or canExport; where a wrapper is built
	 * with a null CanDo, the answer is always true.
	 */
	public interface CanDo
	{
		public boolean canDo();
	}

	/**
	 * Called from a task submitted through GCD.submit in onOpened, and not directly on the slide
	 * callback; the layouts implementation therefore posts its view changes through main.run.
	 */
	public interface OnInitDnDBar
	{
		public void onInitLazy(IBarDnD bar);
	}

	/**
	 * A ListenerBar. Use {@code AbsBarController.setListenerBar(ListenerBar)} to listen to those changes
	 */
	public interface ListenerBar
	{
		public void onBarOpen(IBarDnD bar);

		public void onBarOpened(IBarDnD bar);

		public void onBarClose(IBarDnD bar);

		public void onBarClosed(IBarDnD bar);

		/**
		 * isTouchInPrjEngine is true when the drag began below the editor's loading bar bottom,
		 * which is the same test the drag listener uses for being over the page.
		 */
		public void onDragStart(Class<? extends ToolType> barType, GroupId prjGrpId, boolean isTouchInPrjEngine);

		/**
		 * outsideEditor receives the drag listener's mInTarget before it is reset, so it is true
		 * when the drop happened over the page rather than over the bar.
		 */
		public void onDragEnd(Class<? extends ToolType> barType, GroupId prjGrpId, boolean outsideEditor);

		/**
		 * Fired from the runnable given to the effects bar's export, which the drag listener runs
		 * only after a successful drop.
		 */
		void onDropEffect();
	}

	/**
	 * Drag source listener attached per bar export. It tracks whether the finger is over the page,
	 * closes the bar temporarily when it enters, reopens the bar and rejects the drag when the
	 * finger returns above the loading bar, and forwards every motion to the project engine view
	 * in that view's coordinates.
	 */
	private class DnDListenerDnDBarToPhotobook extends DragSourceAdapter
	{

		private final Class<? extends ToolType>	mBarType;
		private final ASlidable					mDnDBar;
		private MCSHPressed						mPressedHandler;
		/**
		 * True while the touch is below the editor's loading bar bottom, i.e. over the page and
		 * not over the bar.
		 */
		private boolean							mInTarget;
		/**
		 * Optional; run at the end of a drag only when the drop succeeded.
		 */
		private Runnable mRunAfterDrop;

		public DnDListenerDnDBarToPhotobook(MCSHPressed pressedHandler, ASlidable dndBar, Class<? extends ToolType> barType,
											Runnable runListenerBar)
		{
			super();
			mPressedHandler = pressedHandler;
			mDnDBar = dndBar;
			mBarType = barType;
			this.mRunAfterDrop = runListenerBar;
		}

		@Override
		public void dragStart(DnDEvent event)
		{
			// Computed first so the hooks and listener learn where the drag began; it is computed
			// again after the layer and engine are set up.
			mInTarget = isOutsideDnDBar(event.getMotionEvent());
			onDragStart(mBarType, getPrjGrpId(), mInTarget);
			if (mListenerBar != null)
			{
				mListenerBar.onDragStart(mBarType, getPrjGrpId(), mInTarget);
			}
			// The drag layer is offset upward by the tool bar's top so the drag image lines up
			// with the finger; a tool bar top of 120 gives an offset of -120.
			mViewDnDLayer.setOffset(0, -mViewBarTools.getTop());
			mViewDnDLayer.dragStart(event);
			// The subclass filter decides which targets in the current group may accept this
			// transferable; the engine stays in DnD mode until dragDropEnd calls disableDnDMode.
			ISelectionFilter filter = getSelectionFilter(mBarType, mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(),
							event.getTransferable());
			mEditor.getPrjEngineCtrl().enableDnDMode(filter);
			View b = mPressedHandler.getPressedView();
			if (b != null)
			{
				// Pops the pressed item back in from scale 0 to 1 around its centre, 300 ms long
				// after a 150 ms delay; a 200 x 100 view pivots at (100, 50).
				ScaleAnimation animation = new ScaleAnimation(0, 1f, 0, 1f, b.getWidth() / 2,
								b.getHeight() / 2);
				animation.setDuration(300);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setStartOffset(150);

				b.startAnimation(animation);
			}

			MotionEvent motion = event.getMotionEvent();
			mInTarget = isOutsideDnDBar(motion);
			// A drag that starts already over the page enters the target at once;
			// mClosedBarTemporarily marks the close as temporary so onClose, onClosed and
			// mRunOnOpenLayouts do not treat it as the user closing the bar.
			if (mInTarget)
			{
				dispatchTouchEventViewPrjEngine(motion);
				mViewDnDLayer.dragEnter(event);
				mClosedBarTemporarily = true;
				mDnDBar.setIsChangeVisibility(false);
				mDnDBar.close();
			}
		}

		private boolean isOutsideDnDBar(MotionEvent motion)
		{
			// Compares raw y against the loading bar bottom: with a bottom of 300, y 350 counts as
			// over the page and y 300 still counts as inside the bar.
			return motion.getY() > mEditor.getBottomOfLoadingBar();
		}

		private boolean isOutsideEditor(MotionEvent motion)
		{
			return !isOutsideDnDBar(motion);
		}

		@Override
		public void onDrag(final DnDEvent event)
		{
			MotionEvent motion = event.getMotionEvent();
			mViewDnDLayer.onDrag(event);
			// Three cases: not yet over the page, check for entry; over the page and the finger is
			// back above the loading bar, exit; otherwise just forward the motion to the engine.
			if (!mInTarget)
			{
				mInTarget = isOutsideDnDBar(motion);
				if (mInTarget)
				{
					mViewDnDLayer.dragEnter(event);
					mClosedBarTemporarily = true;
					mDnDBar.setIsChangeVisibility(false);
					mDnDBar.close();
					dispatchTouchEventViewPrjEngine(motion);
				}
			}
			else if (!mDnDBar.isClosing() && isOutsideEditor(motion))
			{
				mInTarget = false;
				// On exit the engine's drop mark is cleared and the bar is reopened with its
				// visibility changes restored, then rejectDrag is deferred through the
				// controller's post instead of being called inside this onDrag.
				mEditor.getPrjEngineCtrl().remMark();
				mViewDnDLayer.dragExit(event);
				mDnDBar.open();
				mDnDBar.setIsChangeVisibility(true);
				mEditor.getController().post(new Runnable()
				{

					@Override
					public void run()
					{
						event.rejectDrag();
					}
				});

			}
			else
			{
				dispatchTouchEventViewPrjEngine(motion);
			}
		}

		@Override
		public void dragDropEnd(DnDEvent event)
		{
			// Hooks and listener get mInTarget before it is reset below, which is how they learn
			// whether the drop landed on the page.
			onDragEnd(mBarType, getPrjGrpId(), mInTarget);
			if (mListenerBar != null){
				mListenerBar.onDragEnd(mBarType, getPrjGrpId(), mInTarget);
			}
			MotionEvent motion = event.getMotionEvent();
			mViewDnDLayer.dragDropEnd(event);

			// Any bar closed by the drag is reopened here, except the effects bar, which stays
			// closed after a drag. For the layouts bar this reopen happens while
			// mClosedBarTemporarily is still true, so mRunOnOpenLayouts skips its reload.
			if (mDnDBar.isCloseOrClosing() && mBarType != TT_Effects.class)
			{
				mDnDBar.open();
			}
			// Cleared only after the reopen above, so later closes count as real closes again.
			mClosedBarTemporarily = false;
			mDnDBar.setIsChangeVisibility(true);
			// The engine also receives the gesture's final motion event, in engine coordinates.
			dispatchTouchEventViewPrjEngine(motion);
			mInTarget = false;
			mEditor.getPrjEngineCtrl().disableDnDMode();
			if (mRunAfterDrop != null && event.wasDropSuccessful()){
				mRunAfterDrop.run();
			}
		}
	}

	/**
	 * The TT_ classes have private constructors and serve only as Class keys: bar types in
	 * mBarList, tool menu items and the drag listener, with getTitleResId supplying the menu
	 * label.
	 */
	public static class TT_Layouts extends ToolType
	{
		private TT_Layouts()
		{
			super();
		}

		public static int getTitleResId()
		{
			return R.string.pb_button_layouts;
		}
	}

	public static class TT_Backgrounds extends ToolType
	{
		private TT_Backgrounds()
		{
			super();
		}

		public static int getTitleResId()
		{
			return R.string.pb_button_background;
		}
	}

	public static class TT_Effects extends ToolType
	{
		private TT_Effects()
		{
			super();
		}

		public static int getTitleResId()
		{
			return R.string.pb_button_effects;
		}
	}
	/**
	 * The bar of this type is the file picker; its real close also clears the engine mark in
	 * onClose.
	 */
	public static class TT_FilePicker extends ToolType
	{
		private TT_FilePicker()
		{
			super();
		}

		public static int getTitleResId()
		{
			return R.string.fp_fotos;
		}
	}

	public static class TT_Texts extends ToolType
	{
		private TT_Texts()
		{
			super();
		}

		public static int getTitleResId()
		{
			return R.string.pb_button_text_boxes;
		}
	}

	/**
	 * This class creates no bar of this type; only the title resource is defined.
	 */
	public static class TT_Draw extends ToolType
	{
		private TT_Draw()
		{
			super();
		}

		public static int getTitleResId()
		{
			return R.string.pb_button_paint;
		}
	}

	/**
	 * Set to null on the main thread during destroy; updateFilePickerSelection checks for that
	 * before doing work.
	 */
	protected UIS_Editor<?, ?, ? extends ProjectDocument, ?>	mEditor										= null;
	/**
	 * Collects background tasks, the selection executor and the file picker bar so destroy can
	 * release them together.
	 */
	protected Destroyables										mDestroyables								= new Destroyables();
	/**
	 * A pool of one thread, so selection changes submitted by add, remove and update run one at a
	 * time in submission order.
	 */
	private ExecutorService										mSelectionExec								= Exec
					.newFixedThreadPool(1, "selectionExecutor",
									5);
	/**
	 * Holds the thread that creates the LayoutCtl, the LayoutCtl's own threads and the
	 * filter-switch threads; destroy kills the whole group.
	 */
	protected ThreadGroup										mThreads									= new ThreadGroup(
																									"BarController");

	/**
	 * Empty until the forked creator in the constructor sets it; the reference object itself is
	 * also the monitor that getLayoutCtl waits on.
	 */
	private final AtomicReference<LayoutCtl>					mLayoutCtl									= new AtomicReference<>();

	/**
	 * Set when a bar opens and cleared only by real closes; the import CanDo checks read it to
	 * choose between the layouts, backgrounds and engine import handlers.
	 */
	private Class<? extends ToolType>						mLastOpenedOrOpeningBar;
	/**
	 * True while a drag has closed its bar; it keeps the last-opened bar and the file picker mark
	 * in place, and makes the next mRunOnOpenLayouts return early once.
	 */
	private boolean												mClosedBarTemporarily;

	/**
	 * The page group currently edited; the layout and background adapters take their aspect ratio
	 * from it.
	 */
	private GroupId												mPrjGrpId;

	/**
	 * Receives the previous group in setProjectGroupId and the current one after an open reloads
	 * the layouts.
	 */
	private GroupId												mLastPrjGrpId;

	/**
	 * Runs on every open of the layouts bar once it is initialized, after its lazy init, and from
	 * refreshOpenBars while that bar is open or opening.
	 */
	private Runnable											mRunOnOpenLayouts							= new Runnable()
																												{
																													@Override
																													public void run()
																													{
																														// dragDropEnd reopens the bar before clearing the
																														// flag, so that reopen arrives here; the flag is
																														// consumed and nothing is reloaded.
																														if (mClosedBarTemporarily)
																														{
																															mClosedBarTemporarily = false;
																															return;
																														}
																														if (mAdapterLayouts != null)
																														mAdapterLayouts
																																		.setProjectOrientation(mEditor
																																						.getPrjEngineCtrl()
																																						.getProjectOrientation());
																														if (mBarLayouts != null && mAdapterLayouts != null)
																														{
																															mAdapterLayouts
																																			.setPageAspectRatio(getAspectRatio(mPrjGrpId));
																														}
																														LayoutCtl ctl = null;
																														// getLayoutCtl blocks until the forked creator has
																														// set the controller; an interrupt abandons this run
																														// without reloading.
																														try
																														{
																															ctl = getLayoutCtl();
																															if (mBarLayouts != null)
																															{
																																ctl.setBar(
																																				mBarLayouts);
																															}
																														}
																														catch (InterruptedException e)
																														{
																															return;
																														}
																														// ctl is non-null here, since getLayoutCtl only
																														// returns after the reference has been set.
																														ctl.loadLayouts();
																														mLastPrjGrpId = mPrjGrpId;
																													}
																												};

	/**
	 * Every bar is measured to exactly this height, 96 dip converted by UIProperties.dipToPix.
	 */
	protected int		mBarHeight									= UIProperties
					.dipToPix(96);
	protected ViewBarDnD mBarBackgrounds;

	private ViewBarDnD mBarLayouts;
	protected DnDContext						mDnDContext;
	private DnDViewLayer								mViewDnDLayer;
	private ListenerBar							mListenerBar;
	protected ViewBarTools						mViewBarTools;
	private ViewBarFilePicker					mBarFilePicker;
	/**
	 * volatile because it is written by the lazy init task and read on the main thread and by the
	 * polling loop in getAdapterLayouts.
	 */
	private volatile AdapterLayouts				mAdapterLayouts;
	protected ViewBarDnD mBarTextboxes;
	private AdapterTextboxes					mAdapterTextboxes;
	/**
	 * Created on demand by initAdapterBackground, either through the bar's lazy init or
	 * getAdapterBackground.
	 */
	private AbsAdapterBackgrounds				mAdapterBackgroud;

	/**
	 * Keyed by bar type; initBar puts each bar here, so a second bar of the same type would
	 * replace the first entry.
	 */
	private HashMap<Class<? extends ToolType>, IBarDnD>	mBarList;

	public AbsBarController(UIS_Editor<?, ?, ? extends ProjectDocument, ?> editor, DnDViewLayer viewDnDLayer,
					final ViewBarTools viewBarTools, DnDContext dndContext, EditorSettings editorSettings)
	{
		mEditor = editor;
		mBarList = new HashMap<>();
		mDnDContext = dndContext;
		mViewDnDLayer = viewDnDLayer;
		mViewBarTools = viewBarTools;

		final Context applicationContext = editor.getContext();

		// Handshake between the bitmap-decoding task and the constructor, which must not build the
		// layouts bar until both bitmaps exist.
		final AtomicBoolean mWait = new AtomicBoolean(false);
		final RefObject<Bitmap> localPlaceholder = new RefObject<Bitmap>();
		final RefObject<Bitmap> localPlaceholderTerxt = new RefObject<>();

		// Decoding runs on Exec.inLimitedBackground while the constructor builds the file picker
		// and text bar in parallel.
		mDestroyables.addTask(Task.create(Exec.inLimitedBackground(), new Callable<Result<Void, AsyncErr>>()
		{
			public Result<Void, AsyncErr> call() throws Exception
			{
				localPlaceholder.set(BitmapFactory.decodeResource(applicationContext.getResources(),
								R.drawable.placedholder_image));
				localPlaceholderTerxt
								.set(BitmapFactory.decodeResource(
												applicationContext.getResources(),
												R.drawable.uis_editor_textbox));
				// The flag is set and notify called under the same monitor the constructor waits
				// on, so the signal cannot be lost between its check and its wait.
				synchronized (mWait)
				{
					mWait.set(true);
					mWait.notify();
				}
				return Result.none();
			}
		}));


		mDestroyables.addExecutorService(mSelectionExec);

		mBarFilePicker = new ViewBarFilePicker(editor.getController(), editor.getController().getServicePermissions(), null);

		EditorSettings settings = editorSettings;

		// A saved location is restored only when the editor settings hold a source id; otherwise
		// the picker loads with null settings.
		mBarFilePicker.load(
						settings.getFilePickerSourceId() == null ? null :
										new IFilePicker.LocationSettings(settings.getFilePickerSourceId(),
														settings.getFilePickerDirectory(),
														settings.getFilePickerFirstVisibleFile(),
														Optional.<Boolean>some(false)));
		// The file picker bar gets an empty lazy init, so its first onOpened marks it initialized,
		// and it is registered with mDestroyables.
		mBarFilePicker = (ViewBarFilePicker) mDestroyables.addDestroyable((IDestroyable)
				initBar(mBarFilePicker, new OnInitDnDBar()
				{
					@Override
					public void onInitLazy(IBarDnD dndBar)
					{

					}
				}, () -> {}));

		// A click places the item into an empty area of the current page: a video view hands over
		// its current frame DTO with the video flavor, anything else hands over the clicked id
		// with the picture flavor.
		mBarFilePicker.getFilePicker().registerOnClickListener((source, id, view) -> {
			ISelectionFilter filter = getSelectionFilter(TT_FilePicker.class, mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(), null);
			DTO currentFrameDTO = null;
			if (view instanceof ViewVideo) {
				currentFrameDTO = ((ViewVideo) view).getCurrentFrameDTO();
			}
			if (currentFrameDTO != null){
				mEditor.getPrjEngineCtrl()
						.setContentIntoEmptyArea( new IProjectEditEngine.VirtualDataObjectWithType(currentFrameDTO, DnDTransferableVideo.VIDEO_FLAVOR), filter);
			} else {
				mEditor.getPrjEngineCtrl()
						.setContentIntoEmptyArea( new IProjectEditEngine.VirtualDataObjectWithType(id, DnDTransferableImage.PICTURE_FLAVOR), filter);
			}
			return true;
		});
		// Images are always offered; videos are added only when the controller reports video as
		// enabled.
		mBarFilePicker.getFilePicker()
				.setFilterMimeType(mEditor.getController().isVideoEnabled() ?
						DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image).or(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Video)) :
						DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));

		// The DnD wiring is repeated whenever the picker reports a changed id, and set up once
		// right away.
		mBarFilePicker.getFilePicker().registerOnChangeIdListener((source,id)->{
			initFilePickerDnd(applicationContext);
		});
		initFilePickerDnd(applicationContext);

		setupTextBar(applicationContext);
		// Waits for the decoding task's signal; an interrupt does not end the wait, the loop
		// continues until the flag is set.
		synchronized (mWait)
		{
			while (!mWait.get())
			{
				try
				{
					mWait.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		initLayoutDnDBar(applicationContext, editor, localPlaceholder.get(), localPlaceholderTerxt.get());
		initBackgroundDnDBar(applicationContext);
		// Skipped when a subclass's initBackgroundDnDBar leaves no backgrounds bar.
		if (mBarBackgrounds != null)
		{
			initDnDExport(TT_Backgrounds.class, mBarBackgrounds.getDraggableView(), mBarBackgrounds,
							new DnDEHandlerViewBackgroundBar(mBarBackgrounds));
			mBarBackgrounds.getScrollList().getClickedHandler().registerListner((clickedView, position) -> {
				AbsAdapterBackgrounds adapterHolder = (AbsAdapterBackgrounds) mBarBackgrounds.getScrollList().getModview().getAdapter();
				if (!(adapterHolder instanceof AdapterBackgrounds)) {
					return;
				}
				AdapterBackgrounds adapter = (AdapterBackgrounds) adapterHolder;
				// Only the colour-picker entry opens the dialog, at most 600 x 600 dip; OK stores
				// the colour in the adapter and in both recent-colour lists.
				if (adapter.isItemIdColorPicker(position)) {
					final ViewColorTable viewColor = new ViewColorTable(mEditor.getController(),
							adapter.getColorPickerColor().getColor(), mEditor.getRecentBackgroundColorController());
					final Dialog dlg = Dlg.buildContent(mEditor.getContext()).setContent(viewColor).disableScrollView()
							.setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidthHeight(UIProperties.dipToPix(600),
									UIProperties.dipToPix(600)))
							.setTitle(R.string.pb_choose_color)
							.addButtonCancel(dialog -> dialog.dismiss())
							.addButtonOk(dialog -> {
								CWColor c = viewColor.getColor();
								adapter.setColorPickerColor(c);
								mEditor.getRecentColorController().addColor(c.getColor());
								mEditor.getRecentBackgroundColorController().addColor(c.getColor());
								dialog.dismiss();
							}).create();
					dlg.show();
				}
			});
		}

		// Read once here, so the effects provider chosen for the bar's lazy init follows the
		// resource flag at construction time.
		final boolean reducedEffects = applicationContext.getResources().getBoolean(R.bool.enable_reduced_effects);
		ViewBarDnD effectsButton = initBar(new ViewBarDnD(applicationContext, TT_Effects.class, false, TT_Effects
				.getTitleResId()), new OnInitDnDBar()
		{

			@Override
			public void onInitLazy(IBarDnD dndBar)
			{
				ViewBarDnD barDnD = ((ViewBarDnD) dndBar);
				AdapterEffects adapter = new AdapterEffects(mEditor.getController(),
								reducedEffects ? new ProviderEffectsReduced() : new ProviderEffectsDefault());

				barDnD.setAdapter(adapter);
			}
		}, null);
		// Effects export has no CanDo and no pressed handler; its runnable notifies the listener
		// after a successful drop.
		initDnDExport(TT_Effects.class, effectsButton.getDraggableView(), effectsButton,
						new DnDEHandlerViewEffectbar(effectsButton), null, null,  () -> {
							if (mListenerBar != null)
							{
								mListenerBar.onDropEffect();
							}
						});


		// The LayoutCtl is built on a thread in mThreads; notifyAll wakes every caller blocked in
		// getLayoutCtl.
		Forked.forkInto(mThreads, new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (mLayoutCtl)
				{
					mLayoutCtl.set(createLayoutCtl());
					mLayoutCtl.notifyAll();
				}
			}
		});
	}

	/**
	 * The touch listener turns local y into controller coordinates by adding the bar's top before
	 * handing the event to the DnD context: y 40 on a bar at top 500 becomes 540.
	 */
	private void initFilePickerDnd(Context applicationContext) {
		mBarFilePicker.getFilePicker().getScrollListForDnD().getThis().setOnTouchListener((v1,event)->{

			int top = mBarFilePicker.getView().getTop();
			int y = (int) (event.getY()+top);
			event.setLocation(event.getX(), y);
			mDnDContext.onTouch(event);
			return true;
		});

		// Export from the picker is allowed only when the pressed view is a DnDAbleView that
		// reports itself draggable; the instanceof test already excludes null.
		initDnDExport(TT_FilePicker.class, mBarFilePicker.getScrollList().getThis(), mBarFilePicker,
				new DnD_EH_FilePicker(applicationContext, mBarFilePicker.getFilePicker()), () -> {
					View pressedView = mBarFilePicker.getPressedView();
					if (pressedView != null && pressedView instanceof DnDAbleView){
						DnDAbleView dnDAbleView = (DnDAbleView) pressedView;
						return dnDAbleView.isDragable();
					}
					return false;
				}, mBarFilePicker.getPressedHandler(), null);
	}

	/**
	 * The text bar builds its adapter lazily, and each later open refreshes the adapter's group id
	 * from the engine's current group.
	 */
	protected void setupTextBar(final Context applicationContext)
	{
		mBarTextboxes = initBar(
				new ViewBarDnD(applicationContext, TT_Texts.class, false, TT_Texts.getTitleResId()),
						new OnInitDnDBar()
						{

							@Override
							public void onInitLazy(IBarDnD dndBar)
							{
								if (dndBar.getAdapter() == null)
								{
									initAdapterTextboxes();
								}
							}
						}, new Runnable()
						{

							@Override
							public void run()
							{
								if (mEditor.getPrjEngineCtrl() != null
												&& mAdapterTextboxes != null)
								{

									mAdapterTextboxes.setGroupId(mEditor
													.getPrjEngineCtrl().getCurrentPrjGrpId());

								}
							}
						});
		initDnDExport(TT_Texts.class, mBarTextboxes.getDraggableView(), mBarTextboxes,
						new DnDEHandlerViewTextbar(mBarTextboxes));
	}

	/**
	 * Waits in a loop so a wakeup before the controller is set just waits again; callers may block
	 * until the constructor's forked creator finishes.
	 */
	protected LayoutCtl getLayoutCtl() throws InterruptedException
	{
		synchronized (mLayoutCtl)
		{
			while (mLayoutCtl.get() == null)
			{
				mLayoutCtl.wait();
			}
			return mLayoutCtl.get();
		}
	}

	/**
	 * Runs on the forked thread; subclasses may return their own LayoutCtl.
	 */
	protected LayoutCtl createLayoutCtl()
	{
		return new LayoutCtl(mThreads, this);
	}

	/**
	 * The backgrounds adapter is built on first open; each later open reapplies the aspect ratio
	 * of the current group.
	 */
	protected void initBackgroundDnDBar(final Context applicationContext)
	{
		OnInitDnDBar initBackground = new OnInitDnDBar()
		{
			@Override
			public void onInitLazy(IBarDnD dndBar)
			{
				if (dndBar.getAdapter() == null)
				{
					initAdapterBackground();
				}
			}
		};

		mBarBackgrounds = initBar(
				new ViewBarDnD(applicationContext, TT_Backgrounds.class, false, getResIdTitleBackgrounds()),
				initBackground, new Runnable()
				{

					@Override
					public void run()
					{
						if (mBarBackgrounds != null && mAdapterBackgroud != null)
						{
							mAdapterBackgroud.setPageAspectRatio(getAspectRatio(mPrjGrpId));
						}
					}
				});
	}

	/**
	 * Runs from the text bar's lazy init task and hands the new adapter to the bar.
	 */
	private void initAdapterTextboxes()
	{
		mAdapterTextboxes = createAdapterTextboxes();

		mBarTextboxes.setAdapter(mAdapterTextboxes);
	}

	protected AdapterTextboxes createAdapterTextboxes()
	{
		return AdapterTextboxes.createPlain(mEditor);
	}

	protected int getResIdTitleBackgrounds()
	{
		return TT_Backgrounds.getTitleResId();
	}

	/**
	 * Does nothing when no backgrounds bar exists; otherwise the adapter gets the current group's
	 * aspect ratio and the project orientation before the bar receives it.
	 */
	private void initAdapterBackground()
	{
		if (mBarBackgrounds != null)
		{
			mAdapterBackgroud = createAdapterBackground();
			mAdapterBackgroud.setPageAspectRatio(getAspectRatio(mPrjGrpId));
			mAdapterBackgroud.setBackgroundOrientation(mEditor.getPrjEngineCtrl()
					.getProjectOrientation());
			mBarBackgrounds.setAdapter(mAdapterBackgroud);
		}
	}

	/**
	 * sizeX is applied unchanged as the page aspect ratio of each adapter that already exists.
	 */
	public void updateAspectRatio(float sizeX)
	{
		if (mBarLayouts != null && mAdapterLayouts != null)
		{
			mAdapterLayouts.setPageAspectRatio(sizeX);
		}
		if (mBarBackgrounds != null && mAdapterBackgroud != null)
		{
			mAdapterBackgroud.setPageAspectRatio(sizeX);
		}
	}

	/**
	 * Only the layouts bar is refreshed, and only while it is open or opening.
	 */
	public void refreshOpenBars()
	{
		if (mBarLayouts != null && mBarLayouts.isOpenOrOpening())
		{
			mRunOnOpenLayouts.run();
		}
	}

	public LayoutFilterDataProvider createLayoutFilterDataProvider()
	{
		return new LayoutFilterLayoutFilterDataProviderBase(this);
	}

	Thread	mSetFilterOption;

	/**
	 * Builds the layouts bar. Its lazy init shows the loading state, creates the adapter once,
	 * hands the bar to the LayoutCtl and, when the controller has a filter, sets up a filter
	 * button that toggles between filtered and unfiltered layout lists.
	 */
	protected void initLayoutDnDBar(final Context applicationContext, UIS_Editor editor,
					final Bitmap bmpAreaImage, final Bitmap bmpAreaText)
	{
		final ViewBarDnD view = new ViewBarDnD(applicationContext, TT_Layouts.class, false,
				TT_Layouts.getTitleResId());
		mBarLayouts = initBar(view, new OnInitDnDBar()
		{

			@Override
			public void onInitLazy(final IBarDnD dndBar)
			{
				// The loading state is ended by the LayoutCtl through the bar, which is why the
				// bar is handed on below before any load starts.
				main.run(() -> mBarLayouts.setLoading(true));
				if (mAdapterLayouts == null)
				{
					// Created only once and reused when the bar is reinitialized after an
					// orientation change; only the orientation is refreshed each time.
					mAdapterLayouts = createAdapterLayouts(mEditor.getContext(), bmpAreaImage, bmpAreaText, getAspectRatio(mPrjGrpId));
				}
				mAdapterLayouts.setProjectOrientation(mEditor.getPrjEngineCtrl()
						.getProjectOrientation());
				final LayoutCtl layoutCtl;
				try {
					layoutCtl = getLayoutCtl();
				} catch (InterruptedException e) {
					throw new InterruptedRuntimeException(e);
				}
				// Handed on before the filter's load starts: a load may end before runOnOpen, and only through
				// the bar does it end the loading shown above.
				layoutCtl.setBar(mBarLayouts);
				if (layoutCtl.hasFilter())
				{
					final LayoutFilterDataProvider filterDataProvider = createLayoutFilterDataProvider();

					// A local class, so the two runnables share lastGroupId and lastTemplateCount,
					// the record of which page's list was last scrolled.
					class Runnables
					{
						GroupId lastGroupId;
						int lastTemplateCount = -1;
						/**
						 * Selects the first filter option with count marker -1; its callback
						 * resets the record so the next unfiltered load scrolls again. The button
						 * then shows the crossed filter icon.
						 */
						Runnable	doFilterOptions	= new Runnable()
													{
														@Override
														public void run()
														{
															try {
																List<FilterOption> options = filterDataProvider.getOptions();
																layoutCtl.setCurrent(
																		options.get(0),
																		-1,
																		(list) -> {
																			lastGroupId = null;
																			lastTemplateCount = -1;
																		});
																final Drawable drawable = getContext().getResources().getDrawable(
																		R.drawable.ic_action_filter_bright_crossed);
																main.run(()->{
																	view.showFilterButtonIfPresent();
																	((ViewBarDnD) dndBar).setFilterButtonRes(drawable);
																});
															}
															catch (InterruptedException e)
															{
															}
														}
													};

						/**
						 * Selects the second filter option with count marker -2; its callback
						 * scrolls to the first layout whose image-area count matches the page.
						 */
						Runnable	dontFilterOptions		= new Runnable()
																					{
																						@Override
																						public void run()
																						{
																							try
																							{
																								final List<FilterOption> options = filterDataProvider
																										.getOptions();
																								layoutCtl
																										.setCurrent(
																												options.get(1),
																												-2,
																												(list) -> {
																													// Group ids are compared by reference; the same page
																													// with the same list size means the list shown is
																													// unchanged and no scroll is needed.
																													if (lastGroupId == getPrjGrpId() && lastTemplateCount == list.size())
																													{
																														// the layouts for this page are already correctly displayed
																														return;
																													}
																													else
																													{
																														lastGroupId = getPrjGrpId();
																														lastTemplateCount = list.size();
																													}
																													// getCountAreaImage yields one value, so the minimum
																													// is the page's image-area count.
																													int minImageAreaCount = Integer.MAX_VALUE;
																													for (Integer count : getCountAreaImage(
																															getPrjGrpId()))
																													{
																														minImageAreaCount = Math
																																.min(minImageAreaCount,
																																		count);
																													}
																													// Example: a page with 3 image areas and layouts
																													// with 1, 2, 3 and 3 image areas gives posMich 2,
																													// the first match; with no match it stays -1 and
																													// nothing scrolls.
																													int posMich = -1;
																													for (int i = 0; i < list
																															.size(); i++)
																													{
																														Layout layout = list
																																.get(i)
																																.getLayout();
																														if (layout
																																.getImageAreas() != null
																																&& layout
																																		.getImageAreas()
																																		.size() == minImageAreaCount)
																														{
																															posMich = i;
																															break;
																														}
																													}
																													if (posMich >= 0)
																													{
																														final int pos = posMich;
																														main.run(()->
																															((ViewBarDnD) dndBar)
																																.getScrollList()
																																.scrollToItemByPosition(
																																		pos,
																																		true));
																													}
																												});

																							final Drawable drawable = getContext().getResources().getDrawable(
																									R.drawable.ic_action_filter_bright);

																								// The button is shown only when the resource flag
																								// does not always hide the layout filter.
																								if (!getContext().getResources().getBoolean(
																										R.bool.always_hide_layout_filter))
																								{
																									main.run(()->{
																										view.showFilterButtonIfPresent();
																										((ViewBarDnD) dndBar).setFilterButtonRes(drawable);
																									});

																								}
																							}
																							catch (InterruptedException e)
																							{
																							}
																						}
																					};
					}
					Runnables runnables = new Runnables();
					// Opens filtered by default; when the filter is always hidden, no option is
					// set here.
					if (!getContext().getResources().getBoolean(R.bool.always_hide_layout_filter))
						runnables.doFilterOptions.run();
					main.run(()->dndBar.setAdapter(mAdapterLayouts));
					((ViewBarDnD) dndBar).setListenerBtnFilter(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Locked on the controller so two quick clicks cannot both read the
							// same marker. Marker -2 means the unfiltered list is active, so the
							// click switches to filtered, and the reverse; the thread returned by
							// switchThread is kept for the next click.
							synchronized (AbsBarController.this)
							{
								mBarLayouts.setLoading(true);
								if (layoutCtl.getCurrentCount() == -2)
								{
									mSetFilterOption = ThreadUtils.switchThread(mThreads, mSetFilterOption,
											runnables.doFilterOptions);
								} else {
									mSetFilterOption = ThreadUtils.switchThread(mThreads, mSetFilterOption, runnables.dontFilterOptions);
								}
							}
						}
					});
				}
			}
		}, mRunOnOpenLayouts);
		// Lets the bar run its lazy init again after an orientation change.
		mBarLayouts.setReinitAfterOrientationChangedEdnabled(true);
		initDnDExport(TT_Layouts.class, mBarLayouts.getDraggableView(), mBarLayouts,
				new DnDEHandlerViewLayoutbar(mBarLayouts));
	}

	/**
	 * All bars are closed before the layouts reload; an interrupt while waiting for the LayoutCtl
	 * skips the reload.
	 */
	public void resetLayouts()
	{
		close();
		try
		{
			getLayoutCtl().loadLayouts();
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * The ratio stays 1 unless the filter is plane-based; then the current group's plane of the
	 * filter's first plane type sets it, e.g. a 400 x 200 plane gives 2.
	 */
	protected AbsAdapterBackgrounds createAdapterBackground()
	{
		ISelectionFilter filter2 = getSelectionFilter(TT_Backgrounds.class, mEditor.getPrjEngineCtrl()
						.getCurrentPrjGrpId(), null);
		float ratio = 1;
		if (filter2 instanceof SelectionFilterPlane)
		{
			SelectionFilterPlane filterPlane2 = (SelectionFilterPlane) filter2;
			Plane plane = getData()
							.getPlane(mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(),
											filterPlane2.getPlaneTypes()[0]);
			ratio = plane.getWidth() / plane.getHeight();
		}
		return new AdapterBackgrounds(mEditor.getController(), ratio, mBarHeight);
	}

	/**
	 * Counts the areas of the group that carry an AreaImage abstraction and returns that count as
	 * a one-element list.
	 */
	public List<Integer> getCountAreaImage(GroupId id)
	{
		int count = 0;
		for (Area a : ((ProjectDocument) getEditor().getProject().getModel().get())
						.getGroup(id).getSortedAreas())
		{
			if (a.hasAbstraction(AreaImage.class))
			{
				count++;
			}
		}
		return Arrays.asList(count);
	}

	/**
	 * Hook for subclasses to supply their own layouts adapter.
	 */
	protected AdapterLayouts createAdapterLayouts(Context context, Bitmap bmpAreaImage,
					Bitmap bmpAreaText, float itemAspectRatio) {
		return new AdapterLayouts(
				mEditor.getContext(), bmpAreaImage, bmpAreaText,
				itemAspectRatio);
	}

	/**
	 * The type must have been registered through initBar; otherwise the map lookup yields null.
	 */
	public void open(Class<? extends ToolType> type)
	{
		((ASlidable) mBarList.get(type)).open();
	}

	public void setProject(CWProject<ProjectDocument> project)
	{
		ProjectDocument d = project.getModel().get();
		d.getEditorSettings();
	}

	/**
	 * The engine import accepts drops unless canImportIntoPrjEditor refuses them.
	 */
	protected void setupDefaultDnd(View target)
	{
		initDnDImport(target, new DnDIHandlerPrjEngine(mEditor.getPrjEngineCtrl()),
						new CanDo()
						{

							@Override
							public boolean canDo()
							{
								return canImportIntoPrjEditor();
							}
						});
	}

	/**
	 * Three import wrappers share one target; with the base canImportIntoPrjEditor exactly one
	 * accepts at a time: layouts while that bar was last opened, backgrounds likewise, and the
	 * engine otherwise.
	 */
	protected void setupDnD(View target)
	{
		setupDefaultDnd(target);

		initDnDImport(target, new DnDIHandlerLayouts(mEditor.getPrjEngineCtrl()), new CanDo()
		{
			@Override
			public boolean canDo()
			{
				return getLastOpenedOrOpeningBarType() == TT_Layouts.class;
			}
		});
		initDnDImport(target, new DnDIHandlerBackgrounds(mEditor.getPrjEngineCtrl()), new CanDo()
		{
			@Override
			public boolean canDo()
			{
				return getLastOpenedOrOpeningBarType() == TT_Backgrounds.class;
			}
		});

	}

	public void setViewProjectEngine(View view)
	{
		setupDnD(view);
	}

	/**
	 * Drops go to the project engine only when neither the layouts nor the backgrounds bar is the
	 * last opened one.
	 */
	protected boolean canImportIntoPrjEditor()
	{
		if (getLastOpenedOrOpeningBarType() == TT_Layouts.class)
			return false;
		if (getLastOpenedOrOpeningBarType() == TT_Backgrounds.class)
			return false;
		return true;
	}

	protected final ProjectDocument getData()
	{
		return (ProjectDocument) mEditor.getProject().getModel().get();
	}

	private void resetLastOpenedOrOpeningBar()
	{
		mLastOpenedOrOpeningBar = null;
	}

	/**
	 * Wraps a view as an import-only target; a null CanDo accepts every drag.
	 */
	protected DnDViewWrapper initDnDImport(View light, final ImportHandler imp, final CanDo canImport)
	{
		return new DnDViewWrapper(light, mDnDContext, false, 0)
		{

			@Override
			public ImportHandler getImportHandler()
			{
				return imp;
			}

			@Override
			public boolean canImport()
			{
				if (canImport != null)
				{
					return canImport.canDo();
				}
				return true;
			}

			@Override
			public boolean movedOver(MotionEvent motion)
			{
				return super.movedOver(motion);
			}

			@Override
			public boolean canExport()
			{
				return false;
			}

			@Override
			public ExportHandler getExportHandler()
			{
				return null;
			}
		};
	}

	protected DnDViewWrapper initDnDExport(Class<? extends ToolType> barType, View light, ASlidable dndBar,
											final ExportHandler exp)
	{
		return initDnDExport(barType, light, dndBar, exp, null, null, null);
	}

	/**
	 * Wraps a view as an export-only source. The bar-closing drag listener is attached only when a
	 * pressed handler is given or the view is an MVW_BasicScrollList whose handler can be used;
	 * other exports drag without it.
	 */
	protected DnDViewWrapper initDnDExport(Class<? extends ToolType> barType, View light, final ASlidable dndBar,
											final ExportHandler exp, final CanDo canExport, MCSHPressed pressedHandler,
											Runnable runListenerBar)
	{

		DnDViewWrapper dndWrapper = new DnDViewWrapper(light, mDnDContext, false, 0)
		{

			@Override
			public ExportHandler getExportHandler()
			{
				return exp;
			}

			@Override
			public boolean canExport()
			{
				if (canExport != null)
				{
					return canExport.canDo();
				}
				return true;
			}

			@Override
			public boolean canImport()
			{
				return false;
			}

			@Override
			public ImportHandler getImportHandler()
			{
				return null;
			}
		};
		if (pressedHandler != null){
			dndWrapper
					.setDragSourceListener(new DnDListenerDnDBarToPhotobook(pressedHandler, dndBar, barType, runListenerBar));
		}
		else if (light instanceof MVW_BasicScrollList) {
			dndWrapper.setDragSourceListener(
											new DnDListenerDnDBarToPhotobook(((MVW_BasicScrollList) light).getPressedHandler(), dndBar, barType,
									runListenerBar));

		}

		return dndWrapper;
	}

	/**
	 * Closes every registered bar except the entry identical to notClose.
	 */
	protected void closeBars(View notClose)
	{
		for (@SuppressWarnings("rawtypes")
		IBarDnD b : mBarList.values())
		{
			if (b != notClose)
				((ASlidable) b).close();
		}
	}

	/**
	 * With no lazy init, the first onOpened marks the bar initialized straight away.
	 */
	private <T extends IBarDnD> T initBar(T bar)
	{
		return initBar(bar, null, null);
	}

	/**
	 * Registers a bar: touches go to the DnD context in controller coordinates, slide events
	 * update the last-opened bar, tool menu selection, lazy init and the listener, and the bar
	 * starts hidden with a menu item that toggles it.
	 */
	protected <T extends IBarDnD> T initBar(final T bar, final OnInitDnDBar initLazy, final Runnable runOnOpen)
	{
		final ASlidable slidable = (ASlidable) bar;
		final ViewBarTools tb = mViewBarTools;
		bar.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Adds the bar's top so the DnD context sees controller coordinates: y 30 on a bar
				// at top 800 becomes 830.
				int y = (int) (event.getY() + bar.getView().getTop());
				event.setLocation(event.getX(), y);
				mDnDContext.onTouch(event);
				return true;
			}
		});
		slidable.setSlideListener(new ASlide.SlideListener()
		{
			@Override
			public void onOpen()
			{
				// Opening one bar closes all others and moves the tool menu selection to it; the
				// selection clear is posted to the controller instead of being done inline.
				mLastOpenedOrOpeningBar = bar.getBarType();
				closeBars(bar.getView());
				tb.unselectAll(bar.getBarType());
				tb.select(bar.getBarType());
				mEditor.getController().post(new Runnable()
				{

					@Override
					public void run()
					{
						mEditor.getPrjEngineCtrl().clearSelection();
					}
				});
				// runOnOpen is skipped until lazy init has finished; the first open gets it from
				// the init callback instead.
				if (runOnOpen != null && bar.isInitialized())
				{
					runOnOpen.run();
				}
				if (mListenerBar != null)
				{
					mListenerBar.onBarOpen(bar);
				}
			}

			@Override
			public void onClose()
			{
				// A temporary close by a drag keeps the last-opened bar and the file picker mark.
				if (!mClosedBarTemporarily && bar.getBarType() == mLastOpenedOrOpeningBar)
				{
					resetLastOpenedOrOpeningBar();
				}
				// The photo area that opened the photo bar stays marked only while that bar is open.
				if (!mClosedBarTemporarily && bar.getBarType() == TT_FilePicker.class)
				{
					mEditor.getPrjEngineCtrl().getEngineEdit().remMark(null);
				}
				if (mListenerBar != null)
				{
					mListenerBar.onBarClose(bar);
				}
			}

			@Override
			public void onOpened()
			{
				mLastOpenedOrOpeningBar = bar.getBarType();
				if (initLazy != null)
				{
					// Init starts when the bar is not initialized and either not already
					// initializing or it has a runOnOpen; in that second case a repeated submit is
					// stopped by the isInitialized check inside the task.
					if (!bar.isInitialized() && (!bar.isInitializing() || (bar.isInitializing() && runOnOpen != null)))
					{
						// Marked before submitting so a quick second open does not start another
						// init for bars without runOnOpen.
						bar.setToInitializing();
						GCD.submit("initializing dndbar", new Callable<Void>()
						{
							@Override
							public Void call() throws Exception
							{
								if (bar.isInitialized())
								{
									return null;
								}
								initLazy.onInitLazy(bar);
								return null;
							}
						}).addCallback(new PostFutureCallback<Void>()
						{
							@Override
							public void onFinished()
							{
								super.onFinished();
								// runOnOpen runs before the bar is marked initialized, so the
								// first open still refreshes content after lazy init.
								if (runOnOpen != null)
								{
									runOnOpen.run();
								}
								bar.setToInitialized();
							}

							@Override
							protected void onFailed(Throwable e)
							{
								// A failed init is logged and the bar is still marked initialized,
								// so later opens do not retry it.
								super.onFailed(e);
								Log.e(getClass(), e);
								bar.setToInitialized();
							}
						});
					}
				}
				else
				{
					bar.setToInitialized();
				}
				if (mListenerBar != null)
				{
					mListenerBar.onBarOpened(bar);
				}
			}

			@Override
			public void onClosed()
			{
				if (!mClosedBarTemporarily && bar.getBarType() == mLastOpenedOrOpeningBar)
				{
					resetLastOpenedOrOpeningBar();
				}
				tb.unselect(bar.getBarType());
				if (mListenerBar != null)
				{
					mListenerBar.onBarClosed(bar);
				}
			}
		});
		// Bars stay hidden until opened, and onLayout and getBarHeightCurrent only count visible
		// ones.
		bar.getView().setVisibility(View.GONE);
		mBarList.put(bar.getBarType(), bar);
		mViewBarTools.addMenuItem(bar.getBarType(), bar.getTitleResId()).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				((ASlidable) bar).openClose();
			}
		});
		return bar;
	}

	/**
	 * Places each visible bar at its slide position plus offset, full measured width, and returns
	 * the lowest bottom or offset when none is visible. Offset 100, slide position -50, height 192
	 * gives y 50 and bottom 242.
	 */
	public int onLayout(int offset)
	{
		int max = offset;
		ASlidable slidable;
		for (IBarDnD bar : mBarList.values())
		{
			slidable = (ASlidable) bar;
			if (bar.getView().getVisibility() == View.VISIBLE)
			{
				int y = slidable.getSlidePosition() + offset;
				bar.getView().layout(0, y, bar.getView().getMeasuredWidth() + 0,
								bar.getView().getMeasuredHeight() + y);
				max = Math.max(max, bar.getView().getBottom());
			}
			else if (!slidable.slidingHadEnded())
			{
				slidable.getSlidePosition();
			}

		}
		// The expanded image view always covers the whole controller.
		mBarFilePicker.getExpandedImageView().layout(0,0,mEditor.getController().getWidth(), mEditor.getController().getHeight());
		return max;
	}

	/**
	 * Every bar is measured at the given width and exactly mBarHeight tall; the expanded image
	 * view receives the raw specs.
	 */
	public void onMeasure(int width, int height)
	{
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(width),
						View.MeasureSpec.EXACTLY);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(mBarHeight, View.MeasureSpec.EXACTLY);
		for (IBarDnD b : mBarList.values())
		{
			b.getView().measure(widthSpec, heightSpec);
		}
		mBarFilePicker.getExpandedImageView().measure(width, height);
	}
	
	public ExpandedImageView getExpandedImageView()
	{
		return mBarFilePicker.getExpandedImageView();
	}

	public Collection<IBarDnD> getBarViews()
	{
		return mBarList.values();
	}

	/**
	 * The expanded image view is raised last so it stays above the bars.
	 */
	public void bringToFront()
	{
		for (IBarDnD b : mBarList.values())
		{
			b.getView().bringToFront();
		}
		mBarFilePicker.getExpandedImageView().bringToFront();
	}

	/**
	 * True while any bar has not finished sliding.
	 */
	public boolean needMoreLayout()
	{
		ASlidable slidable;
		for (IBarDnD bar : mBarList.values())
		{
			slidable = (ASlidable) bar;
			if (!slidable.slidingHadEnded())
			{
				return true;
			}
		}
		return false;
	}

	public boolean isOpen()
	{
		for (IBarDnD b : mBarList.values())
		{
			if (((ASlidable) b).isOpenOrOpening())
				return true;
		}
		return false;
	}

	public void close()
	{
		for (IBarDnD b : mBarList.values())
		{
			((ASlidable) b).close();
		}
	}

	/**
	 * The same MotionEvent object is shared with the DnD code, so y is shifted into engine
	 * coordinates and restored afterwards: y 700 with a tool bar bottom of 150 reaches the engine
	 * as 550, then returns to 700.
	 */
	private void dispatchTouchEventViewPrjEngine(MotionEvent motion)
	{
		float y = motion.getY();
		motion.setLocation(motion.getX(), motion.getY() - mViewBarTools.getBottom());
		mEditor.getPrjEngineCtrl().getView(mEditor.getContext()).dispatchTouchEvent(motion);
		motion.setLocation(motion.getX(), y);
	}

	/**
	 * Runs on the single selection thread; ids whose data source id is "hr" are mapped through
	 * DataSourceHashResources.getLocalId before selecting.
	 */
	public void addImageToSelection(final Id id)
	{

		mDestroyables.addTask(Task.create(mSelectionExec, () ->
						{
								if (id.getDataSourceId().equals("hr"))
								{
									Id resolved = DataSourceHashResources.getLocalId(id);
									return Result.ok(mBarFilePicker.getFilePicker()
													.getSelection().select(resolved));
								}
								else
									return Result.ok(mBarFilePicker.getFilePicker()
													.getSelection().select(id));
						})).logErr();
	}

	public List<Id> getSelectedFiles()
	{
		throw new NotYetImplementedException("unused yet");
	}

	public void remImageToSelection(final Id id)
	{
		mDestroyables.addTask(Task.create(mSelectionExec, () ->
				{
						if (id.getDataSourceId().equals("hr"))
						{
							Id resolved = DataSourceHashResources.getLocalId(id);
							return Result.ok(mBarFilePicker.getFilePicker()
									.getSelection().deselect(resolved));
						}
						else
							return Result.ok(mBarFilePicker.getFilePicker()
									.getSelection().deselect(id));
				})).logErr();
	}

	/**
	 * Copies the picker's current location into the project's editor settings, or clears all three
	 * fields when it has none; any error is only printed.
	 */
	public void onSave()
	{

		try
		{
			Optional<IFilePicker.LocationSettings> settingsOp = mBarFilePicker.getFilePicker().getLocationSettings();
			if (settingsOp.isPresent()){
				IFilePicker.LocationSettings settings = settingsOp.get();
				
				EditorSettings editorSettings = ((ProjectDocument)mEditor.getPrjEngineCtrl().getData()).getEditorSettings();
				editorSettings.setFilePickerSourceId(settings.getSourceId());
				editorSettings.setFilePickerDirectory(settings.getDirectory().asNullable());
				editorSettings.setFilePickerFirstVisibleFile(settings.getFirstVisibleFile().asNullable());
				
				
			} else {
				EditorSettings editorSettings = ((ProjectDocument)mEditor.getPrjEngineCtrl().getData()).getEditorSettings();
				editorSettings.setFilePickerSourceId(null);
				editorSettings.setFilePickerDirectory(null);
				editorSettings.setFilePickerFirstVisibleFile(null);
			}
		}catch (Throwable error)
		{
			error.printStackTrace();
		}
	}
	public void updateFilePickerSelection(boolean reset) {

		if (mEditor==null || mEditor.getProject()==null) {
			//The editor has already been discarded; skip updates to the filepicker
			return;
		}
		// Clears the picker selection, collects every image area's id (the video URI when the area
		// has video properties, null ids skipped) and selects each one, then refreshes the picker.
		mDestroyables.addTask(Task.create(mSelectionExec, new Callable<Result<Optional<Boolean>, AsyncErr>>() {

			@Override
			public Result<Optional<Boolean>, AsyncErr> call() throws Exception
			{
				IFileSelection selection = mBarFilePicker.getFilePicker().getSelection();
				selection.deselectAll();
				ProjectDocument d = (ProjectDocument) mEditor.getProject().getModel().get();
				List<Id> ids = new ArrayList<Id>();
				// Ids are collected under the document's lock; selecting happens after the lock is
				// released.
				synchronized (d)
				{
					for (Group g : d.getGroups())
					{
						for (Area a : g.getSortedAreas())
						{
							if (a.hasAbstraction(AreaImage.class))
							{
								PropertiesVideo properties = AreaHelper.getVideoProperties(a);
								Id id;
								if (properties == null) {
									id = a.getAbstraction(AreaImage.class).getImage();
								} else {
									id = properties.getVideoURI();
								}
								if (id != null)
								{

									ids.add(id);
								}
							}
						}
					}
				}
				for (Id id : ids)
				{
					// Checked between ids so an interrupt during destroy ends the task with an
					// Interrupted error.
					if (Thread.currentThread().isInterrupted())
					{
						return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
					}
					Id s = id;
					if (s.getDataSourceId().equals("hr"))
					{
						s = DataSourceHashResources.getLocalId(s);
					}
					
					mDestroyables.addTask(selection.select(s));

				}
				mBarFilePicker.getFilePicker().notifyDataSetChanged();
				return Result.none();
			}
		})).logErr();
	}

	public int getBarHeight()
	{
		return mBarHeight;
	}

	/**
	 * Tallest visible bar, counting its slide position: height 192 with slide position -96 gives
	 * 96; no visible bar gives 0.
	 */
	public int getBarHeightCurrent()
	{
		int barsHeight = 0;
		ASlidable slidable;
		IBarDnD b;
		for (Iterator<IBarDnD> iterator = mBarList.values().iterator(); iterator
						.hasNext();)
		{
			b = iterator.next();
			slidable = (ASlidable) b;
			if (b.getView().getVisibility() == View.VISIBLE)
			{
				barsHeight = Math.max(barsHeight, mBarHeight + slidable.getSlidePosition());
			}
		}
		return barsHeight;
	}

	/**
	 * value is null for calls made outside a drag, such as aspect ratio and adapter setup.
	 */
	protected abstract ISelectionFilter getSelectionFilter(
			Class<? extends ToolType> barType,
			GroupId prjGrpId, Transferable value);

	/**
	 * Ratio of the first plane type of the layouts filter on the given group; a 400 x 200 plane
	 * gives 2, and when the orientation swaps width and height the height is divided by the width
	 * instead.
	 */
	protected float getAspectRatio(GroupId prjGrpId)
	{
		SelectionFilterPlane filter = (SelectionFilterPlane) getSelectionFilter(TT_Layouts.class,
						prjGrpId, null);
		Plane plane = getData().getPlane(prjGrpId, filter.getPlaneTypes()[0]);

		if (UtilWDYPPM.Orientation
				.isWidthHeightSwapped(mEditor.getPrjEngineCtrl().getProjectOrientation()))
		{
			return plane.getHeight() / plane.getWidth();
		}
		else
		{
			return plane.getWidth() / plane.getHeight();
		}
	}

	/**
	 * The layouts reload waits for the LayoutCtl, so the call can block until it has been created.
	 */
	public void setProjectGroupId(GroupId groupId)
	{
		mLastPrjGrpId = mPrjGrpId;
		mPrjGrpId = groupId;
		if (mAdapterLayouts != null)
		{
			mAdapterLayouts.setPageAspectRatio(getAspectRatio(groupId));
		}
		try {
			getLayoutCtl().loadLayouts();
		} catch (InterruptedException e) {
		}
		if (mAdapterBackgroud != null)
		{
			mAdapterBackgroud.setPageAspectRatio(getAspectRatio(groupId));
		}
		if (mAdapterTextboxes != null)
		{
			mAdapterTextboxes.setGroupId(groupId);
		}
	}

	/**
	 * Hook called at drag start before the listener is notified; empty here.
	 */
	protected void onDragStart(Class<? extends ToolType> barType, GroupId prjGrpId,
					boolean isTouchInPrjEngine)
	{

	}

	/**
	 * @param barType
	 *            the bar, which was open
	 * @param prjGrpId
	 *            the current GroupId of the project
	 * @param outsideEditor
	 *            true if the drag ended over the project editor, outside of the bar
	 */
	protected void onDragEnd(Class<? extends ToolType> barType, GroupId prjGrpId, boolean outsideEditor)
	{

	}

	/**
	 * Creates the adapter on demand; the result can still be null when no backgrounds bar exists.
	 */
	public AbsAdapterBackgrounds getAdapterBackground()
	{
		if (mAdapterBackgroud == null)
			initAdapterBackground();
		return mAdapterBackgroud;
	}

	public final GroupId getPrjGrpId()
	{
		return mPrjGrpId;
	}

	/**
	 * Sets a ListenerBar for opening, opened, closing and closed events
	 * 
	 * @param listenerBar
	 */
	public void setListenerBar(ListenerBar listenerBar)
	{
		mListenerBar = listenerBar;
	}

	/**
	 * Overwrite this method for notifying that orientation has changed.
	 * 
	 * @param orientationCurrent
	 */
	public void notifyOrientationChanged(UtilWDYPPM.Orientation orientationCurrent, boolean willAnimate)
	{
		// With an animation coming, every bar is closed before the bars are told about the change.
		if (willAnimate)
		{
			close();
		}
		for (IBarDnD barDnD : mBarList.values())
		{
			barDnD.notifyOrientationChanged();
		}
	}

	/**
	 * Overwrite this method to do stuff after user press "backKey".
	 * 
	 * @return true if you consume it, otherwise false
	 */
	public boolean onBackButtonPress()
	{
		return false;
	}

	/**
	 * Teardown runs on a forked thread: the LayoutCtl is destroyed and mThreads killed, then the
	 * destroyables, and the bar map, editor reference and tool bar are cleared on the main thread.
	 * An interrupt while waiting for the LayoutCtl skips the first two steps.
	 */
	public void destroy()
	{
		Forked.fork(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					getLayoutCtl().destroy();
					Interrupt.killThreadGroup(mThreads);
				} catch (InterruptedException e) {
				}
				mDestroyables.destroy();
				main.run(() -> {
					mBarList.clear();
					mEditor = null;
					mViewBarTools.destroy();
				});
			}
		});
	}

	public void unselectViewBarToolsItems()
	{
		mViewBarTools.unselectAll(null);
	}


	public void showToolInfos(AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType type) {
		mViewBarTools.showInfo(type);
	}
	public void showToolInfos(ViewBarInfo.ViewsInfo... infos)
	{
		mViewBarTools.showInfo(infos);
	}

	public void hideToolInfos() {
		mViewBarTools.hideInfo();
	}

	public ViewBarInfo getInfoBar() {
		return mViewBarTools.getInfobar();
	}

	public void invalidateBarPhotos() {

	}

	protected final Class<? extends ToolType> getLastOpenedOrOpeningBarType(){
		return mLastOpenedOrOpeningBar;
	}

	public UIS_Editor<?, ?, ? extends ProjectDocument, ?> getEditor() {
		return mEditor;
	}

	/**
	 * Polls every 20 ms until the layouts bar's lazy init has created the adapter; an interrupt
	 * ends the wait with InterruptedException.
	 */
	public AdapterLayouts getAdapterLayouts() throws InterruptedException {
		while (mAdapterLayouts == null)
		{
			Thread.sleep(20);
		}
		return mAdapterLayouts;
	}

	public Context getContext() {
		return mEditor.getContext();
	}

	/**
	 * Matches a plane type only when it belongs to both categories; null categories and a null
	 * plane type are rejected with NullPointerException.
	 */
	public static class CategoryAndCond implements Predicate<PlaneType>
	{

		final private PlaneCategory a;
		final private PlaneCategory b;

		public CategoryAndCond(PlaneCategory a, PlaneCategory b) {

			if (a == null) {throw new NullPointerException("plane category a can't be null");}
			if (b == null) {throw new NullPointerException("plane category b can't be null");}

			this.a = a;
			this.b = b;
		}

		@Override
		public boolean apply(PlaneType value)
		{
			if (value == null) {throw new NullPointerException("plane can't be null");}
			return value.is(this.a) && value.is(this.b);
		}
	}

}
