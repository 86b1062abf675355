/*
 * Builds the editor's context-menu buttons for a selected image area and switches them between
 * ordinary photo areas and QR-code areas that stand for a stored video. A video is linked to an
 * area by matching the area's AREA_SET_META markers against the document's PropertiesVideo
 * entries. Video editing goes through onAreaEditVideo, which uses an atomic flag to block
 * overlapping runs, resolves authorisation for the video URI, and then hands off to the listener
 * or to an error handler; a RunnableOnce clears the flag when the work ends. Other actions are
 * forwarded to the IMenuBarImage listener set by setListenerImage.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
import de.brilaro.android.sourcemanager.IErrorHandler;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * Context menu tab for image areas.
 */
class MenuBarImage extends AbsMenuBar<AreaImage> {
	/**
	 * True while a video edit is in progress; compareAndSet in onAreaEditVideo ignores further
	 * taps until the wrapping RunnableOnce resets it.
	 */
	private AtomicBoolean mEditingVideoProps = new AtomicBoolean(false);
	// :: fields
	private IMenuBarImage mListenerImage;

	/**
	 * Set to true in the constructor, so the drawing button is always created and the signature
	 * branch of edit never returns early.
	 */
	private final boolean mIsDrawingEnabled;

	private View mBtnDrawing;
	private View mBtnEditVideo;
	private View mBtnShowFilmStrip;

	private View mBtnDetails;
	private View mBtnEffects;
	private View mBtnRemoveVideoStorage;

	public interface IMenuBarImage {

		void onAreaDetails(AreaImage area);

		void onAreaEffect();

		void onAreaDraw(AreaImage area);

		void onOpenDnDBarPhotos();

		void onAreaVideoRemoveStorage(AreaImage rImage);

		void onAreaEditVideo(AreaImage rImage, PropertiesVideo rVideo, RunnableOnce onDismiss);
	}

// :: constructor

	public MenuBarImage(UIS_Editor editor, CWProject<? extends ProjectDocument> project) {
		super(editor, project);
		editor.getController().getCEWE().getModule(CWMCustomization.class).getConfiguration();
		mIsDrawingEnabled = true;
		initUI();
	}

// :: methods

	@Override
	protected void edit() {
		// A signature-text area opens drawing, and an empty area opens the photo bar. For
		// any other area, edit does nothing.
		if (mSelectedArea != null && mSelectedArea.getArea().getId().startsWith(UID.SIGNATURE_TEXT)) {
			// Edit the signature
			if (!mIsDrawingEnabled) {
				return;
			}
			if (null != mListenerImage) {
				mListenerImage.onAreaDraw(mSelectedArea);
			}
		} else if (mSelectedArea != null && mSelectedArea.isEmpty()) {
			if (null != mListenerImage) {
				mListenerImage.onOpenDnDBarPhotos();
			}
		}
	}

	protected void initUI() {
		mBtnEditVideo = addButton(R.drawable.ic_build_white_48dp, R.string.ph_edit_video);
		mBtnEditVideo.setOnClickListener((v) -> {
			// The undo snapshot is taken when the edit finishes; RunnableOnce limits it to one
			// snapshot per edit.
			onAreaEditVideo(mSelectedArea, getVideoFromQR(mSelectedArea.getArea()), new RunnableOnce() {
				@Override
				protected void runOnce() {
					mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.VIDEO_STORAGE_CHANGED);
				}
			});
		});

		mBtnShowFilmStrip = addButton(R.drawable.filmstrip_tool, R.string.ph_edit_show_video_strip);
		mBtnShowFilmStrip.setOnClickListener((v) -> {
			onAreaShowVideoPreview(mSelectedArea, getVideoFromQR(mSelectedArea.getArea()));
		});

		if (mIsDrawingEnabled) {
			mBtnDrawing = addButton(R.drawable.icon_content_handwriting, R.string.dlg_edit_photo_samsung);
			mBtnDrawing.setOnClickListener(v -> {
				mEditor.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventPaint(PaintAction.PHOTO);

				if (null != mListenerImage) {
					mListenerImage.onAreaDraw(mSelectedArea);
				}
			});
		}
		mBtnEffects = addButton(R.drawable.icon_pb_effects, R.string.dlg_adjust_effect);
		mBtnEffects.setOnClickListener(v -> {
			if (null != mListenerImage) {
				mListenerImage.onAreaEffect();
			}
		});
		addButtonAreaBorder();
		addButtonAreaUp();
		addButtonAreaDown();
		mBtnDetails = addButton(R.drawable.icon_info, R.string.dlg_details);
		mBtnDetails.setOnClickListener(v -> {
			if (null != mListenerImage) {
				mListenerImage.onAreaDetails(mSelectedArea);
			}
		});
		mBtnRemoveVideoStorage = addButton(R.drawable.icon_content_delete, R.string.editor_contextmenu_delete);
		mBtnRemoveVideoStorage.setOnClickListener(v -> {
			if (null != mListenerImage) {
				mListenerImage.onAreaVideoRemoveStorage(mSelectedArea);
			}
		});
		addButtonRemArea();
	}

	/**
	 * Checks markers in their iteration order and returns the first one that matches any video
	 * property. Returns null for a null area or when nothing matches.
	 */
	private String getVideoMetaTag(Area area) {
		if (area == null) {
			return null;
		}
		Markers.MarkerSet<String> markerSet = area.getMarkers().get(Markers.Namespace.AREA_SET_META);
		for (String meta : markerSet) {
			for (PropertiesVideo videoProperty : area.getParentDocument().getProperties(PropertiesVideo.class)) {
				if (videoProperty.getAreaSetMeta().equals(meta)) {
					return meta;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same search as getVideoMetaTag but returns the matching property; unlike that
	 * method, it expects a non-null area.
	 */
	public PropertiesVideo getVideoFromQR(Area area) {
		Markers.MarkerSet<String> markerSet = area.getMarkers().get(Markers.Namespace.AREA_SET_META);
		for (String meta : markerSet) {
			for (PropertiesVideo videoProperty : area.getParentDocument().getProperties(PropertiesVideo.class)) {
				if (videoProperty.getAreaSetMeta().equals(meta)) {
					return videoProperty;
				}
			}
		}
		return null;
	}

	@Override
	protected void updateButtons() {
		super.updateButtons();

		// The film strip is hidden before the null check, so it stays hidden when nothing is
		// selected while the other buttons keep their previous state.
		mBtnShowFilmStrip.setVisibility(View.GONE);
		if (mSelectedArea == null) {
			return; // nothing selected, no setting visibilities!
		}
		// A QR code for video storage swaps the photo actions for video actions: details, effects,
		// drawing and normal remove are hidden, and the video-storage remove and edit-video
		// buttons are shown.
		if (mSelectedArea.getArea()
        .getMarkers()
        .get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class)
        .has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {

			mBtnDetails.setVisibility(View.GONE);
			mBtnEffects.setVisibility(View.GONE);
			if (mBtnDrawing != null) {
				mBtnDrawing.setVisibility(View.GONE);
			}
			mBtnRemove.setVisibility(View.GONE);
			mBtnRemoveVideoStorage.setVisibility(View.VISIBLE);
			mBtnEditVideo.setVisibility(View.VISIBLE);

			// Show film strip button, if there is no other area that has the
			// same attached video
			if (AreaHelper.CreateWithProject(mProject)
          .findAreasWithSameMeta(mSelectedArea.getArea(), getVideoMetaTag(mSelectedArea.getArea()))
          .size() == 0) {
				mBtnShowFilmStrip.setVisibility(View.VISIBLE);
			}
		} else {
			mBtnEditVideo.setVisibility(View.GONE);
			mBtnDetails.setVisibility(View.VISIBLE);
			mBtnEffects.setVisibility(View.VISIBLE);

			if (null != mBtnDrawing) {
				if (DrawController.isDrawingSupported()) {
					mBtnDrawing.setVisibility(View.VISIBLE);
				} else {
					mBtnDrawing.setVisibility(View.GONE);
				}
			}
			mBtnRemove.setVisibility(View.VISIBLE);
			mBtnRemoveVideoStorage.setVisibility(View.GONE);
			if (null != mBtnDrawing) {
				((ViewIconTextFixedWidth) mBtnDrawing).setText(mSelectedArea.getArea().getId().startsWith(
            UID.SIGNATURE_TEXT) ? R.string.button_edit : R.string.dlg_edit_photo_samsung);
				mBtnDrawing.setEnabled(true);
			}
			mBtnDetails.setEnabled(!mSelectedArea.isEmpty());
			// Effects are enabled only when the effect list exists and has at least one entry.
			mBtnEffects.setEnabled(mSelectedArea.getImageEffects() != null && !mSelectedArea.getImageEffects()
          .isEmpty());

			// This overrides the visibility set just above, so signature areas never show details
			// or effects.
			if (mSelectedArea.getArea().getId().startsWith(UID.SIGNATURE_TEXT)) {
				mBtnDetails.setVisibility(View.GONE);
				mBtnEffects.setVisibility(View.GONE);
			} else {
				mBtnDetails.setVisibility(View.VISIBLE);
				mBtnEffects.setVisibility(View.VISIBLE);
			}

			// Ordinary areas that are linked to a video also get edit-video, except the area whose
			// id is STAMP_USERAREA.
			if (getVideoFromQR(mSelectedArea.getArea()) != null && !mSelectedArea.getArea()
        .getId()
        .equals(UID.STAMP_USERAREA)) {
				mBtnEditVideo.setVisibility(View.VISIBLE);
			}

			Markers.MarkerSet<String> areaFlags = mSelectedArea.getArea()
        .getMarkers()
        .get(Markers.Namespace.AREA_FLAGS);
			// Any area flag hides details, drawing and effects, unless ENTRY_NOT_FOUND is the only
			// flag. For example, {ENTRY_NOT_FOUND} leaves the buttons as they are, while
			// {ENTRY_NOT_FOUND, X} hides them.
			if (areaFlags.getSize() > 0 && !(areaFlags.getSize() == 1 && areaFlags.iterator()
          .next()
          .equals(Markers.AreaFlag.ENTRY_NOT_FOUND.name()))) {
				mBtnDetails.setVisibility(View.GONE);
				mBtnDrawing.setVisibility(View.GONE);
				mBtnEffects.setVisibility(View.GONE);
			}
		}
	}

	void onAreaEditVideo(AreaImage rImage, PropertiesVideo rVideo, RunnableOnce onDone) {
		if (!mEditingVideoProps.compareAndSet(false, true)) {
			return;
		}

		try {
			// Wraps onDone so the busy flag is cleared in a finally block even if onDone throws,
			// and the wrapper runs at most once.
			final RunnableOnce ro = new RunnableOnce() {
				@Override
				protected void runOnce() {
					try {
						if (onDone != null) {
							onDone.run();
						}
					} finally {
						mEditingVideoProps.set(false);
					}
				}
			};

			// Authorisation for the video URI is resolved against the project's data source pool;
			// the result arrives asynchronously through the callback.
			mEditor.getController()
          .resolveDoAuth(mEditor.getProject().getDSPool(), rVideo.getVideoURI())
          .addCallback(new FutureCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						// The listener receives ro and must run it when its editor closes to
						// release the busy flag; without a listener the flag is released
						// immediately.
						if (mListenerImage != null) {
							mListenerImage.onAreaEditVideo(rImage, rVideo, ro);
						} else {
							ro.run();
						}
					}

					@Override
					public void onFailure(Throwable t) {
						// On failure an error handler is fetched in the background only while the
						// image still has an area. Its success and failure callbacks both run ro,
						// as does not getting a handler, so the flag is released on every path.
						if (rImage.getArea() != null) {
							SM.get()
                  .getErrHandler(mController, rVideo.getVideoURI(), t)
                  .whenDone(Exec.inBackground(), erh -> {

										if (erh.isOk()) {
											erh.get().handleError(new IErrorHandler.OnHandleErrorListener() {
												@Override
												public List<Id> getSimilarFails(Id id, Err err) {
													return new ArrayList<>();
												}

												@Override
												public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(
                            Id id, Err err) {
													return new ArrayList<>();
												}

												@Override
												public void onStart(Id id) {

												}

												@Override
												public void onFailed(Id id, Err err) {
													ro.run();
												}

												@Override
												public void onSuccessful(Id id, DTO dto) {
													ro.run();
												}
											});
										} else {
											ro.run();
										}

										return Result.none();
									});
						} else {
							ro.run();
						}
					}
				});
		} catch (Throwable e) {
			// A throw before the callback is registered resets the flag here so later edits are
			// not blocked.
			mEditingVideoProps.set(false);
		}
	}

	void onAreaShowVideoPreview(AreaImage rImage, PropertiesVideo rVideo) {
		// Places the video's content at the area's top-left corner. The completion callback posts
		// to the UI thread to redraw, reselect the engine's selected area and record an undo
		// snapshot for the reported action.
		mEditor.getPrjEngineCtrl().getEngineEdit().setContent(rVideo,
        new Vec2f(rImage.getArea().getLeft(), rImage.getArea().getTop()), (actionResultOptional, action) -> {
					mController.post(() -> {
						mEditor.getPrjEngineCtrl().invalidate();
						mEditor.select(((Area) mEditor.getPrjEngineCtrl().getSelArea()).getId());
						mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(action);
					});
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

// :: getter/setter

	public void setListenerImage(IMenuBarImage mListenerImage) {
		this.mListenerImage = mListenerImage;
	}

}
