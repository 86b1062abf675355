/*
 * Detects faces with Android's FaceDetector and reframes image areas so the faces fill them.
 * getFacesRectWithAndroidFaceDetector decodes a copy scaled to 500 px high and finds up to five
 * faces. It widens each face box, unions the boxes and scales the result back to rotated-image
 * pixels. centerOnFaces locks an area and checks that rectangle against what is already visible.
 * It then matches the rectangle to the area's aspect with normalizeRectAspect and writes a new
 * image matrix. runFaceDetection runs centerOnFaces for every area of a group in parallel behind a
 * cancelable progress dialog. Interrupt checks between steps let cancellation stop work early.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class UtilFaceDetection {
	/**
	 * When false, getFacesRect throws NotYetImplementedException. The field is public, static and
	 * mutable, so it switches behaviour for every caller.
	 */
	public static boolean USE_ANDROID_FACE_DETECTION = true;

	/**
	 * Returns a rectangle in rotated-image pixels, or null when no face has confidence of at least
	 * 0.3. Decoder errors are thrown as exceptions.
	 */
	public static RectF getFacesRectWithAndroidFaceDetector(DataSourcePool pool, Id id) throws Exception {
		if(Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}

		Result<ImageInfo, DecErr> imageinfo = UtilBitmap.getImageInfo(SkiaGraphics.getInstance(), pool, id, false);
		if (imageinfo.hasErr()) {
			throw imageinfo.getErr().asException();
		}

		int width = imageinfo.get().getRotatedSize().getWidth();
		int height = imageinfo.get().getRotatedSize().getHeight();
		float ratio = 1f;
		// With zero height the ratio stays 1, which avoids an infinite or NaN width for the scaled
		// copy.
		if(height != 0){
			ratio = (float)width/(float)height;
		}

		final int FACETECTSIZE = 500;
		// Asks for a box 500 px high and 500 × ratio wide. A 4000×3000 image has ratio 1.333, so
		// the box is 666×500.
		BitmapLookAndFeel.AdvancedBitmapResult result = BitmapLookAndFeelFactory.fitInside(SkiaGraphics.getInstance(), (int)(FACETECTSIZE*ratio), FACETECTSIZE).execute(pool, id, StandardBitmapLoader.EXACT);
		IBitmap destiBitmap = result.getBitmap().asNullable();

		if(Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}

		if (destiBitmap == null) {
			throw result.getDecoderError().get(0).asException();
		}

		// Android's FaceDetector needs an even bitmap width, so an odd-width bitmap is copied onto
		// a canvas one column wider.
		if((destiBitmap.getWidth() & 1) != 0){
			IBitmap paddedDestiBitmap = destiBitmap.getGraphics().createBitmap(destiBitmap.getWidth() + 1, destiBitmap.getHeight());
			ICanvas canvas = paddedDestiBitmap.getGraphics().createCanvas(paddedDestiBitmap);
			canvas.drawBitmap(destiBitmap, 0 ,0, canvas.getGraphics().createPaint());
			destiBitmap = paddedDestiBitmap;
		}



		// findFaces accepts only RGB_565 bitmaps, hence the copy in that format.
		Bitmap androidBmp = AndroidBitmap.createAndroidBitmap(destiBitmap).getDelegate().copy(Bitmap.Config.RGB_565, true);

		if(Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}

		// The limit of 5 must not exceed the length of the faces array below.
		FaceDetector fd = new FaceDetector(destiBitmap.getWidth(), destiBitmap.getHeight(), 5);

		if(Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}

		FaceDetector.Face[] faces = new FaceDetector.Face[5];
		int facesFound = fd.findFaces(androidBmp, faces);

		if(Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}

		if (facesFound <= 0) {
			return null;
		}

		// The rectangle starts inverted so the first face sets every edge. It stays inverted if
		// every face is skipped, which the check after the loop detects.
		RectF facesRect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

		for (int i = 0; i < facesFound; i++) {
			FaceDetector.Face face = faces[i];
			if (face.confidence() < 0.3f){
				continue;
			}

			PointF midEye = new PointF();
			face.getMidPoint(midEye);

			// The face box is a square of side 2 × eyesDistance centred on the eye midpoint. For
			// midpoint (200,150) and distance 20 it is 180,130,220,170. The widening below turns
			// it into 160,90,240,250, clamped to the bitmap.
			RectF faceRect = new RectF(midEye.x - face.eyesDistance(), midEye.y - face.eyesDistance(), midEye.x + face.eyesDistance(), midEye.y + face.eyesDistance());

			float faceWidth = faceRect.width();
			float faceHeight = faceRect.height();

			faceRect.left = Math.max(faceRect.left - faceWidth / 2, 0);
			faceRect.top = Math.max(faceRect.top - faceHeight, 0);
			faceRect.right = Math.min(faceRect.right + faceWidth / 2, destiBitmap.getWidth());
			faceRect.bottom = Math.min(faceRect.bottom + faceHeight * 2, destiBitmap.getHeight());

			facesRect.left = Math.min(facesRect.left, faceRect.left);
			facesRect.top = Math.min(facesRect.top, faceRect.top);
			facesRect.right = Math.max(facesRect.right, faceRect.right);
			facesRect.bottom = Math.max(facesRect.bottom, faceRect.bottom);
		}

		if (facesRect.left > facesRect.right) {
			return null;
		}

		//correct scaled faces rect to original image scale
		float mappingScale = imageinfo.get().getRotatedSize().getWidth()*1.f/destiBitmap.getWidth() ;
		// The scale is the rotated width divided by the detection bitmap width. For 4000 over 666
		// it is about 6.006, applied to both axes.
		facesRect.left *= mappingScale;
		facesRect.right *= mappingScale;
		facesRect.top *= mappingScale;
		facesRect.bottom *= mappingScale;

		return facesRect;
	}

	@Deprecated
	public static RectF getFacesRect(DataSourcePool pool, Id id) throws Exception {
		if (USE_ANDROID_FACE_DETECTION) {
			return getFacesRectWithAndroidFaceDetector(pool, id);
		}

		throw new NotYetImplementedException("wdg Facedetection is removed! use Android FaceDetector");
	}

	/**
	 * Inverts the image matrix and maps the area's four corners back into image space. It returns
	 * their bounding box, which is the part of the image the area currently shows.
	 */
	public static RectF getVisibleAARect(AreaImage aa) throws Exception {
		Matrix matrix = new Matrix();
		float[] a = new float[9];
		aa.getImageMatrix(a);
		matrix.setValues(a);
		matrix.invert(matrix);

		RectF visibleRect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

		float[] door = new float[8];
		door[0] = 0;
		door[1] = 0;
		door[2] = 0;
		door[3] = aa.getArea().getHeight();
		door[4] = aa.getArea().getWidth();
		door[5] = aa.getArea().getHeight();
		door[6] = aa.getArea().getWidth();
		door[7] = 0;

		matrix.mapPoints(door);

		for (int i = 0; i < door.length; i += 2) {
			// The int casts truncate toward zero before the min and max comparisons.
			visibleRect.left = Math.min(visibleRect.left, ((int) door[i]));
			visibleRect.right = Math.max(visibleRect.right, ((int) door[i]));
			visibleRect.top = Math.min(visibleRect.top, ((int) door[i + 1]));
			visibleRect.bottom = Math.max(visibleRect.bottom, ((int) door[i + 1]));
		}

		return visibleRect;
	}

	/**
	 * Maps the rectangle's corners from image space into area space. The result is true only if
	 * all four lie within 0..width and 0..height, edges included.
	 */
	public static boolean rectIsVisibleIn(RectF r, AreaImage aa) {
		Matrix matrix = new Matrix();
		float[] a = new float[9];
		aa.getImageMatrix(a);
		matrix.setValues(a);

		float[] door = new float[8];
		door[0] = r.left;
		door[1] = r.top;
		door[2] = r.right;
		door[3] = r.top;
		door[4] = r.right;
		door[5] = r.bottom;
		door[6] = r.left;
		door[7] = r.bottom;

		matrix.mapPoints(door);

		for (int i = 0; i < door.length; i += 2) {
			if (door[i] < 0 || door[i] > aa.getArea().getWidth()) {
				return false;
			}
			if (door[i + 1] < 0 || door[i + 1] > aa.getArea().getHeight()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Grows facesRect in place around its centre until its aspect equals the area's, then shifts
	 * it back inside the image. An area of 300×200 (aspect 1.5) and faces of 100×100 give
	 * deltaWidth 50, so each side moves by 25. If left then reaches -10, the whole rectangle
	 * shifts right by 10. Only shifting is done, so a rectangle wider than the image can still
	 * overflow on the other side.
	 */
	public static void normalizeRectAspect(RectF facesRect, Dimension areaRect, Dimension imageRotatedSize) {
		float dividendAspect = 1.f * areaRect.getWidth() / areaRect.getHeight();
		float divisorAspect = facesRect.width() * 1.f / facesRect.height();

		if (divisorAspect < dividendAspect) {
			float deltaWidth = facesRect.height() * dividendAspect - facesRect.width();
			facesRect.left = facesRect.left - deltaWidth / 2;
			facesRect.right = facesRect.right + deltaWidth / 2;

			if (facesRect.left < 0) {
				facesRect.right -= facesRect.left;
				facesRect.left = 0;
			}

			if (facesRect.right > imageRotatedSize.getWidth()) {
				facesRect.left -= facesRect.right - imageRotatedSize.getWidth();
				facesRect.right = imageRotatedSize.getWidth();
			}
		} else {
			float deltaHeight = facesRect.width() / dividendAspect - facesRect.height();
			facesRect.top = facesRect.top - deltaHeight / 2;
			facesRect.bottom = facesRect.bottom + deltaHeight / 2;

			if (facesRect.top < 0) {
				facesRect.bottom -= facesRect.top;
				facesRect.top = 0;
			}

			if (facesRect.bottom > imageRotatedSize.getHeight()) {
				facesRect.top -= facesRect.bottom - imageRotatedSize.getHeight();
				facesRect.bottom = imageRotatedSize.getHeight();
			}
		}
	}

	/**
	 * Synchronizing on the area serializes concurrent calls for the same area. Areas without an
	 * image abstraction, or with an empty image, are left alone.
	 */
	public static void centerOnFaces(DataSourcePool pool, Area textArea) throws Exception {
		synchronized (textArea) {
			if (textArea.hasAbstraction(AreaImage.class)) {
				AreaImage imageArea = textArea.getAbstraction(AreaImage.class);

				if (imageArea.isEmpty()) {
					return;
				}

				if(Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}

				RectF facesRect = USE_ANDROID_FACE_DETECTION
						? getFacesRectWithAndroidFaceDetector(pool, imageArea.getImage())
						: getFacesRect(pool, imageArea.getImage());
				if (facesRect == null) {
					return;
				}

				if(Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}

				// With facecrop disabled, faces already in view leave the area unchanged.
				// Otherwise the faces are unioned with the current view, so the new framing keeps
				// what was shown. With facecrop enabled, the framing tightens to the faces alone.
				if(!ViewManagementConsole.facecropEnabled()) {
					// is already visible
					if (rectIsVisibleIn(facesRect, imageArea)) {
						return;
					}
				}

				if(Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}

				if(!ViewManagementConsole.facecropEnabled()) {
					RectF visibleAARect = getVisibleAARect(imageArea);
					facesRect.union(visibleAARect);
				}

				Result<ImageInfo, DecErr> imageinfo = UtilBitmap.getImageInfo(SkiaGraphics.getInstance(), pool, imageArea.getImage(), false);
				// The rotated image size bounds the shifts in normalizeRectAspect and the
				// containment check below.
				normalizeRectAspect(facesRect, new Dimension((int) textArea.getWidth(), (int) textArea.getHeight()), imageinfo.get().getRotatedSize());

				RectF imageRect = new RectF(0, 0, imageinfo.get().getRotatedSize().getWidth(), imageinfo.get().getRotatedSize().getHeight());

				// the image matrix is not modified if the resulting face region is out of the image bounds
				if(!imageRect.contains(facesRect)){
					return;
				}

				// Maps the four corners of facesRect onto the area's corners. Because the aspects
				// were matched, this scales both axes alike and translates, so the face region
				// fills the area.
				Matrix matrix = new Matrix();
				matrix.setPolyToPoly(new float[]{
								facesRect.left, facesRect.top,
								facesRect.right, facesRect.top,
								facesRect.right, facesRect.bottom,
								facesRect.left, facesRect.bottom,
						},
						0,
						new float[]{
								0f, 0f,
								textArea.getWidth(), 0f,
								textArea.getWidth(), textArea.getHeight(),
								0f, textArea.getHeight(),
						},
						0,
						4);


				// The area stores its image matrix as the nine values of a 3×3 matrix.
				float[] matrixArr = new float[9];
				matrix.getValues(matrixArr);
				imageArea.setImageMatrix(matrixArr);
			}
		}
	}

	/**
	 * Runs the face detection asynchronously on a thread pool with one thread per cpu core
	 * and shows a cancelable progress dialog for it.
	 */
	public static Task runFaceDetection(Context ctx, DataSourcePool pool, ProjectDocument pdoc, GroupId groupid) {

		// Creates one pool thread per available processor.
		ExecutorService executor = Exec.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), "fd", 5);
		ArrayList<Task> tasks = new ArrayList<Task>(8);

		List<Area> list = pdoc.getGroup(groupid).getSortedAreas();


		for (Area a : list) {
			// Each task returns none on success and an Interrupted error on InterruptedException.
			// Any other exception is logged and returned as a Failed error.
			tasks.add(Task.create(executor, () -> {

				try {
					centerOnFaces(pool, a);
				} catch (InterruptedException e) {
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
				} catch (Exception e) {
					Log.e(UtilFaceDetection.class, e);
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
				}
				return Result.none();

			}));
		}


		// The combined task yields the first error in task order, or none if every task succeeded.
		Task finished = Task.withAll(executor, answers -> {
			for (Result answer : answers) {
				if (answer.hasErr()) {
					return Result.err(answer.getErr());
				}
			}
			return Result.none();
		}, tasks.toArray(new Task[tasks.size()]));


		// Runs in the background after completion. If the combined error is an interrupt, such as
		// a cancel from the dialog, every subtask is interrupted. The executor is shut down in all
		// cases.
		finished.whenDone(Exec.inBackground(), (Function<Result, Result>) tResult -> {

			if (tResult.hasErr() && UtilDSError.isInterrupt((Err) tResult.getErr())) {
				for (Task g : tasks) {
					g.interrupt();
				}
			}

			executor.shutdown();
			return Result.none();
		});


		Optional<String> optMessage = Optional.none();
		// Shows a cancelable progress dialog with no message, then returns the combined task so
		// the caller can observe it.
		Dlg.showTask(ctx, optMessage, ViewProgressTaskList.TaskType.CANCELABLE, finished);
		return finished;

	}
}
