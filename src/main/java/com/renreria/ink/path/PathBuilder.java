package com.renreria.ink.path;

import com.renreria.ink.path.PathUtils.Phase;

import java.nio.FloatBuffer;

/**
 * Builds a path from input points. Each path point has {@link #getStride()} values: x, y and
 * width. All sizes are counts of floats. The caller takes each new path part from
 * {@link #addPoint}, may smooth it and gives it back with {@link #addPathPart}; a preliminary
 * part continues the path to the latest input until the next point arrives.
 */
public abstract class PathBuilder {

	/** Properties a path point can carry. */
	public enum PropertyName {
		Width
	}

	/** Maps a normalized input value (0 to 1) to a property value. */
	public enum PropertyFunction {
		/** min + (max - min) * t^parameter */
		Power,
		/** min + (max - min) * (1 - cos(t * PI * parameter)) / 2 */
		Periodic
	}

	private static final int STRIDE = 3;

	private float movementThreshold;
	private float widthMin = 1f;
	private float widthMax = 1f;
	private float widthInitial = Float.NaN;
	private float widthFinal = Float.NaN;
	private PropertyFunction widthFunction = PropertyFunction.Power;
	private float widthParameter = 1f;
	private boolean widthFlip;

	private float[] path = new float[64];
	private int pathSize;
	private int lastUpdatePosition;
	private int addedSize;
	private float[] part = new float[0];
	private float[] preliminary = new float[0];
	private int preliminarySize;
	private float[] finishedPreliminary = new float[0];
	private int finishedPreliminarySize;
	private boolean finished;
	private boolean hasLast;
	private float lastX;
	private float lastY;
	private float pendingX;
	private float pendingY;
	private float pendingWidth;
	private boolean hasPending;

	public int getStride() {
		return STRIDE;
	}

	public void setMovementThreshold(float movementThreshold) {
		this.movementThreshold = movementThreshold;
	}

	/**
	 * Configures a property. NaN for the initial or final value means the value computed for the
	 * first or last point is kept.
	 */
	public void setPropertyConfig(PropertyName name, float min, float max, float initial, float last, PropertyFunction function,
		float parameter, boolean flip) {
		widthMin = min;
		widthMax = max;
		widthInitial = initial;
		widthFinal = last;
		widthFunction = function;
		widthParameter = parameter;
		widthFlip = flip;
	}

	/**
	 * @return the normalized value (0 to 1) of the input between the previous and this point
	 */
	protected abstract float normalize(float x, float y, long time, boolean first);

	private float width(float t) {
		t = Math.max(0f, Math.min(1f, widthFlip ? 1f - t : t));
		float f;
		if (widthFunction == PropertyFunction.Periodic) {
			f = (float) (1 - Math.cos(t * Math.PI * widthParameter)) / 2f;
		} else {
			f = (float) Math.pow(t, widthParameter);
		}
		return widthMin + (widthMax - widthMin) * f;
	}

	/**
	 * Adds an input point.
	 *
	 * @return the new path part ({@link #getPathPartSize()} floats); points closer to the last one
	 *         than the movement threshold give an empty part, except at the end
	 */
	public FloatBuffer addPoint(Phase phase, float x, float y, long time) {
		if (phase == Phase.BEGIN) {
			pathSize = 0;
			finished = false;
			hasLast = false;
			hasPending = false;
			preliminarySize = 0;
			finishedPreliminarySize = 0;
		}
		float[] out = new float[STRIDE];
		int n = 0;
		boolean far = !hasLast || Math.hypot(x - lastX, y - lastY) >= movementThreshold;
		if (far || phase == Phase.END) {
			float w = width(normalize(x, y, time, !hasLast));
			if (!hasLast && !Float.isNaN(widthInitial)) {
				w = widthInitial;
			}
			if (phase == Phase.END && !Float.isNaN(widthFinal)) {
				w = widthFinal;
			}
			out[n++] = x;
			out[n++] = y;
			out[n++] = w;
			hasLast = true;
			lastX = x;
			lastY = y;
		}
		hasPending = phase != Phase.END;
		pendingX = x;
		pendingY = y;
		pendingWidth = n > 0 ? out[n - 1] : pendingWidth;
		if (phase == Phase.END) {
			finished = true;
		}
		part = new float[n];
		System.arraycopy(out, 0, part, 0, n);
		return FloatBuffer.wrap(part);
	}

	public int getPathPartSize() {
		return part.length;
	}

	/** Appends size floats of the (possibly smoothed) part to the path. */
	public void addPathPart(FloatBuffer points, int size) {
		ensureCapacity(pathSize + size);
		lastUpdatePosition = pathSize;
		for (int i = 0; i < size; i++) {
			path[pathSize + i] = points.get(i);
		}
		pathSize += size;
		addedSize = size;
	}

	private void ensureCapacity(int size) {
		if (size > path.length) {
			float[] bigger = new float[Math.max(size, path.length * 2)];
			System.arraycopy(path, 0, bigger, 0, pathSize);
			path = bigger;
		}
	}

	public FloatBuffer getPathBuffer() {
		return FloatBuffer.wrap(path, 0, pathSize);
	}

	public int getPathSize() {
		return pathSize;
	}

	/** @return where the last path part starts */
	public int getPathLastUpdatePosition() {
		return lastUpdatePosition;
	}

	/** @return the size of the last path part */
	public int getAddedPointsSize() {
		return addedSize;
	}

	public boolean hasFinished() {
		return finished;
	}

	/**
	 * @return a part from the end of the path to the latest input point, which has not become a
	 *         path point yet ({@link #getPreliminaryPathSize()} floats)
	 */
	public FloatBuffer createPreliminaryPath() {
		if (hasPending && pathSize >= STRIDE && (pendingX != path[pathSize - STRIDE] || pendingY != path[pathSize - STRIDE + 1])) {
			preliminary = new float[] { path[pathSize - STRIDE], path[pathSize - STRIDE + 1], path[pathSize - 1], pendingX, pendingY,
				pendingWidth };
		} else {
			preliminary = new float[0];
		}
		preliminarySize = preliminary.length;
		return FloatBuffer.wrap(preliminary);
	}

	public int getPreliminaryPathSize() {
		return preliminarySize;
	}

	/** Keeps the (possibly smoothed) preliminary part for drawing. */
	public void finishPreliminaryPath(FloatBuffer points, int size) {
		finishedPreliminary = new float[size];
		for (int i = 0; i < size; i++) {
			finishedPreliminary[i] = points.get(i);
		}
		finishedPreliminarySize = size;
	}

	public FloatBuffer getPreliminaryPathBuffer() {
		return FloatBuffer.wrap(finishedPreliminary);
	}

	public int getFinishedPreliminaryPathSize() {
		return finishedPreliminarySize;
	}
}
