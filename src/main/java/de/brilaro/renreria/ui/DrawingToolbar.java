/*
 * Builds two view groups in code: a horizontal row of tool buttons, and a vertical settings panel
 * with a width seek bar and a row of color swatches. It holds two PenSettings, pen and eraser,
 * plus a flag that picks which one the seek bar and getCurrentSettings act on. Button and swatch
 * clicks change that state or call the optional StrokeModifierInterface, then call updateView.
 * updateView syncs the selection, the undo, redo and delete enablement, the bar position and the
 * swatches. The settings are shared by reference, so width and color changes go straight into the
 * instances the caller passed in.
 */
package de.brilaro.renreria.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.renreria.model.PenSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The tools of a drawing area: pen and eraser, undo, redo, delete all, and a settings view for
 * the width and color of the tool being used.
 */
public class DrawingToolbar {

	/** Changes the strokes of the drawing area the toolbar belongs to. */
	public interface StrokeModifierInterface {
		void undoLastAction();

		void redoLastAction();

		boolean canUndo();

		boolean canRedo();

		void deleteAllStrokes();
	}

	/**
	 * Largest width the bar can set. The bar runs from 0 to MAX_WIDTH - 1 and progress p means
	 * width p + 1, so widths run from 1 to 60.
	 */
	private static final int MAX_WIDTH = 60;
	/**
	 * Swatch colors that are always offered, after any recent colors. A default that is already
	 * recent is not shown twice.
	 */
	private static final int[] DEFAULT_COLORS = { Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE };

	private final Context context;
	private final RecentColorController recentColors;
	private final LinearLayout mainLayout;
	private final LinearLayout toolSettingsLayout;
	private final LinearLayout colorLayout;
	private final ImageButton penButton;
	private final ImageButton eraserButton;
	private final ImageButton undoButton;
	private final ImageButton redoButton;
	private final ImageButton deleteButton;
	private final ImageButton settingsButton;
	private final SeekBar widthBar;
	/**
	 * These are the caller's instances, not copies, so setters called here change what the drawing
	 * area reads.
	 */
	private PenSettings pen;
	private PenSettings eraser;
	/**
	 * Chooses between pen and eraser for getCurrentSettings, the width bar and the button
	 * selection.
	 */
	private boolean eraserActive;
	/**
	 * Null until setStrokeModifierInterface is called. Until then undo, redo and delete do nothing
	 * and their buttons stay disabled.
	 */
	private StrokeModifierInterface strokeModifier;

	public DrawingToolbar(Context context, PenSettings pen) {
		this(context, pen, null);
	}

	public DrawingToolbar(Context context, PenSettings pen, RecentColorController recentColors) {
		this.context = context;
		this.recentColors = recentColors;
		this.pen = pen;
		this.eraser = new PenSettings();
		this.eraser.setEraser(true);
		// The eraser starts three times as wide as the pen, e.g. a pen of width 10 gives an eraser
		// of 30. Later pen width changes do not touch it.
		this.eraser.setWidth(3 * pen.getWidth());

		mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Buttons are added to mainLayout in this order, which is the order they appear in the
		// row.
		penButton = addButton(android.R.drawable.ic_menu_edit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eraserActive = false;
				updateView();
			}
		});
		eraserButton = addButton(android.R.drawable.ic_menu_close_clear_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eraserActive = true;
				updateView();
			}
		});
		undoButton = addButton(android.R.drawable.ic_menu_revert, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (strokeModifier != null) {
					strokeModifier.undoLastAction();
				}
				updateView();
			}
		});
		redoButton = addButton(android.R.drawable.ic_media_ff, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (strokeModifier != null) {
					strokeModifier.redoLastAction();
				}
				updateView();
			}
		});
		deleteButton = addButton(android.R.drawable.ic_menu_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (strokeModifier != null) {
					strokeModifier.deleteAllStrokes();
				}
				updateView();
			}
		});
		// Has no click handler until setSettingsClickListener sets one.
		settingsButton = addButton(android.R.drawable.ic_menu_preferences, null);

		toolSettingsLayout = new LinearLayout(context);
		toolSettingsLayout.setOrientation(LinearLayout.VERTICAL);
		widthBar = new SeekBar(context);
		widthBar.setMax(MAX_WIDTH - 1);
		widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Only user drags write a width. updateView's own setProgress calls arrive
					// with fromUser false, so syncing the bar never rounds or clamps the stored
					// width. Example: progress 29 sets width 30 on whichever tool is current.
					getCurrentSettings().setWidth(progress + 1);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		toolSettingsLayout.addView(widthBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		colorLayout = new LinearLayout(context);
		colorLayout.setOrientation(LinearLayout.HORIZONTAL);
		toolSettingsLayout.addView(colorLayout);
		updateView();
	}

	private ImageButton addButton(int icon, View.OnClickListener listener) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(icon);
		button.setOnClickListener(listener);
		mainLayout.addView(button);
		return button;
	}

	/**
	 * Recent colors come first in their given order, followed by each default not already listed.
	 * Example: recent colors RED and a custom color c give RED, c, BLACK, WHITE, YELLOW, GREEN,
	 * BLUE.
	 */
	private List<Integer> colors() {
		List<Integer> result = new ArrayList<Integer>();
		if (recentColors != null) {
			result.addAll(recentColors.getRecentColors());
		}
		for (int color : DEFAULT_COLORS) {
			if (!result.contains(color)) {
				result.add(color);
			}
		}
		return result;
	}

	private void updateColors() {
		// Rebuilds every swatch on each update, so a color newly added to the recent list appears
		// on the next updateView.
		colorLayout.removeAllViews();
		for (final int color : colors()) {
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			// Full opacity marks the pen's current color, even while the eraser is active; the
			// other swatches are half transparent.
			swatch.setAlpha(color == pen.getColor() ? 1f : 0.5f);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Picking a color edits the pen, never the eraser, and switches back to the
					// pen tool.
					pen.setColor(color);
					if (recentColors != null) {
						recentColors.addColor(color);
					}
					eraserActive = false;
					updateView();
				}
			});
			// The swatch size is in pixels, not density-independent units.
			colorLayout.addView(swatch, new LinearLayout.LayoutParams(64, 64));
		}
	}

	public ViewGroup getMainLayout() {
		return mainLayout;
	}

	public ViewGroup getToolSettingsLayout() {
		return toolSettingsLayout;
	}

	public void setSettingsClickListener(View.OnClickListener listener) {
		settingsButton.setOnClickListener(listener);
	}

	public void setSettingsViewMinWidth(int minWidth) {
		toolSettingsLayout.setMinimumWidth(minWidth);
	}

	public void setStrokeModifierInterface(StrokeModifierInterface strokeModifier) {
		this.strokeModifier = strokeModifier;
		updateView();
	}

	/** @return the settings of the tool in use, eraser or pen */
	public PenSettings getCurrentSettings() {
		return eraserActive ? eraser : pen;
	}

	public void setPen(PenSettings pen) {
		this.pen = pen;
		updateView();
	}

	public void setEraser(PenSettings eraser) {
		this.eraser = eraser;
		updateView();
	}

	/** Makes the settings the current tool: the eraser if they erase, else the pen. */
	public void setPenToEdit(PenSettings settings) {
		// Replaces only the slot that matches the settings' eraser flag; the other tool keeps its
		// settings.
		if (settings.isEraser()) {
			eraser = settings;
			eraserActive = true;
		} else {
			pen = settings;
			eraserActive = false;
		}
		updateView();
	}

	/**
	 * Shows the current tool and which of undo and redo are possible. The drawing area calls this
	 * from its drawing thread too: the views change on the main thread.
	 */
	public void updateView() {
		// Views may only change on the main thread. From any other thread the whole method is
		// reposted to mainLayout's queue and runs there later.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainLayout.post(this::updateView);
			return;
		}
		penButton.setSelected(!eraserActive);
		eraserButton.setSelected(eraserActive);
		undoButton.setEnabled(strokeModifier != null && strokeModifier.canUndo());
		redoButton.setEnabled(strokeModifier != null && strokeModifier.canRedo());
		// Delete is enabled by the same test as undo, so it is offered whenever there is something
		// to undo.
		deleteButton.setEnabled(strokeModifier != null && strokeModifier.canUndo());
		// Inverse of the bar mapping, clamped to the bar's range. Width 10 gives progress 9, width
		// 100 gives 59, and width 0.3 rounds to 0 and gives 0.
		widthBar.setProgress(Math.max(0, Math.min(MAX_WIDTH - 1, Math.round(getCurrentSettings().getWidth()) - 1)));
		updateColors();
	}
}
