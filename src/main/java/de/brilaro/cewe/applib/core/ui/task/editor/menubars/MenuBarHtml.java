/*
 * Builds the editor's context-menu buttons for a selected text area and decides which of them are
 * shown. initUI creates the background-colour, edit, font and drawing buttons plus the shared
 * border, order and remove buttons, and updateButtons toggles them from the area's restriction
 * markers and from drawing support. Text editing uses a plain multi-line EditText dialog seeded
 * from the area's HTML. Font, text, drawing and close events go to the listener given to
 * setListenerHtml, which should be set before the font button is used because that click calls the
 * listener directly.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.views.colorpicker.ViewColorTable;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.List;

/**
 * Context menu tab for text areas.
 */
class MenuBarHtml extends AbsMenuBar<AreaHtml> {


	private ViewIconTextFixedWidth mBtnChangeFont;
	private ViewIconTextFixedWidth mBtnHandWriting;
	private ViewIconTextFixedWidth mBtnSignature;
	private ViewIconTextFixedWidth mBtnBackground;

	private RecentColorController mRecentColorController;

	/**
	 * Receives editor events; it may be null, and every callback except the font one checks for
	 * that first.
	 */
	private MenuBarHtmlListener mListenerHtml;

	public interface MenuBarHtmlListener {
		void onChangeFontSettings(AreaHtml selArea);

		void onTextChanged(String text);

		void onEditorClosed();

		void onAreaDraw(AreaHtml selArea);
	}

// :: constructor

	public MenuBarHtml(UIS_Editor editor,
							 CWProject<? extends ProjectDocument> project) {
		super(editor, project);
		// Taken from the editor before initUI runs, so it is set by the time the buttons are
		// built.
		mRecentColorController = editor.getRecentColorController();
		initUI();
	}

// :: methods

	@Override
	protected void edit() {
		// The generic edit action opens the same text dialog as the edit button.
		showTextEditor();
	}

	protected void initUI() {
		// The background colour list is fetched once while the buttons are built and captured by
		// the click listener, so every later colour dialog offers the same list.
		final List<Integer> cwColors = mEditor.getController().getCEWE().getModule(CWMResources.class).getFactory()
				.getBackgroundProvider().getMultiColorBackgrounds();

		mBtnBackground = addButton(R.drawable.ic_format_color_fill_white_48dp, R.string.pen_settings_color);
		mBtnBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The colour table opens preselected with the area's current background colour.
				int initial = mSelectedArea.getBackgroundColor();

				final ViewColorTable viewColorTable = new ViewColorTable(mEditor.getController(), initial,
						cwColors, mEditor.getRecentBackgroundColorController());

				Dlg.buildContent(mEditor.getContext())
						.setContent(viewColorTable)
						.disableScrollView()
						.setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidthHeight(
								UIProperties.dipToPix(600),
								UIProperties.dipToPix(600)))
						.setTitle(R.string.pb_choose_color)
						.addButton(TextRes.from(R.string.no_background),
								new de.brilaro.android.core.ui.dialogs.OnClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								// "No background" stores 0 as the colour, then invalidates the
								// engine so the page redraws without a fill.
								mSelectedArea.setBackgroundColor(0);
								mEditor.getPrjEngineCtrl().invalidate();
								dialog.dismiss();
							}
						})
						.addButtonOk(dialog -> {
							// OK applies the picked colour and records it in both the general and
							// the background recent-colour lists, so it appears as a recent choice
							// in either picker.
							CWColor cwColor = viewColorTable.getColor();
							mSelectedArea.setBackgroundColor(cwColor.getColor());
							mEditor.getRecentColorController().addColor(cwColor.getColor());
							mEditor.getRecentBackgroundColorController().addColor(cwColor.getColor());

							mEditor.getPrjEngineCtrl().invalidate();
							dialog.dismiss();
						}).create().show();
			}
		});

		mBtnHandWriting = addButton(R.drawable.icon_content_keyboard, R.string.button_edit);
		mBtnHandWriting.setOnClickListener(v -> showTextEditor());

		mBtnChangeFont = addButton(R.drawable.icon_font_changefont, R.string.dlg_edit_font);
		mBtnChangeFont.setOnClickListener(v -> mListenerHtml.onChangeFontSettings(mSelectedArea));

		mBtnSignature = addButton(R.drawable.icon_content_handwriting, R.string.pb_hint_emptytext_signature_2);
		// The analytics event is sent even when no listener is set to start drawing.
		mBtnSignature.setOnClickListener(v -> {
			if (null != mListenerHtml) {
				mListenerHtml.onAreaDraw(mSelectedArea);
			}
			mEditor.getCEWE()
					.getModule(CWMAnalytics.class)
					.getAnalytics()
					.eventPaint(PaintAction.TEXT);
		});

		addButtonAreaBorder();
		addButtonAreaUp();
		addButtonAreaDown();
		addButtonRemArea();
		setBtnRemoveText(R.string.editor_contextmenu_delete);
	}

	@Override
	protected void updateButtons() {
		// Returns before super.updateButtons, so with no selection every button keeps its previous
		// state.
		if (null == mSelectedArea) {
			return;
		}
		super.updateButtons();

		boolean supportsDrawing = DrawController.isDrawingSupported();

		// Each update replaces the label that initUI gave the edit button.
		mBtnHandWriting.setText(R.string.pb_hint_emptytext_signature_1);
		// Areas with fixed content but a variable background only allow a background change: edit
		// and remove are hidden, the colour button is shown and drawing is forced off.
		if (mSelectedArea.getArea()
				.getMarkerHelper()
				.getRestrictions()
				.has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)) {
			mBtnHandWriting.setVisibility(View.GONE);
			mBtnBackground.setVisibility(View.VISIBLE);
			mBtnRemove.setVisibility(View.GONE);

			supportsDrawing = false;
		} else {
			mBtnHandWriting.setVisibility(View.VISIBLE);
			mBtnBackground.setVisibility(View.GONE);
			mBtnRemove.setVisibility(View.VISIBLE);
		}

		// Drawing is offered only when the device supports it and the area is not background-only.
		if (supportsDrawing) {
			mBtnSignature.setVisibility(View.VISIBLE);
		} else {
			mBtnSignature.setVisibility(View.GONE);
		}
		mBtnChangeFont.setVisibility(View.VISIBLE);
	}

	private void showTextEditor() {
		// The area is captured when the dialog opens, so the editor is seeded from that area even
		// if the selection changes later.
		final AreaHtml rArea = mSelectedArea;
		final EditText editText = new EditText(getContext());
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		editText.setLines(5);
		// Phones get two thirds of the screen width and other devices get half, e.g. 1080 px
		// becomes 720 px on a phone and 1600 px becomes 800 px otherwise.
		editText.setWidth(UIProperties.IsScreenSmarphone() ? metrics.widthPixels * 2 / 3 : metrics.widthPixels / 2);
		editText.setSingleLine(false);
		editText.setGravity(Gravity.TOP);
		editText.setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Only the text extracted from the area's HTML is shown; the edited string is handed to
		// onTextChanged and is not written back here.
		final HtmlTextEditorPPM hte = HtmlTextEditorPPM.editHTML(rArea);
		editText.setText(hte.getText());

		final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(editText)
				.setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (null != mListenerHtml) {
							mListenerHtml.onTextChanged(editText.getText().toString());
							updateButtons();
						}
						dialog.dismiss();
					}
				}).create();
		// Dismissal covers OK as well as closing the dialog by other means, so onEditorClosed is
		// reported in every case; the listener then removes itself.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (null != mListenerHtml) {
					mListenerHtml.onEditorClosed();
				}
				((ViewGroup) editText.getParent()).removeAllViews();
				dialog.setOnDismissListener(null);
			}
		});
		dialog.show();
		// The soft-input mode is set after show so the dialog window resizes when the keyboard
		// appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Focus and the keyboard request are posted so they run after the EditText is attached to
		// the shown dialog.
		editText.post(() -> {
			editText.requestFocus();
			InputMethodManager imm = ((InputMethodManager) mController.getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		});
	}

// :: getter/setter

	public void setListenerHtml(MenuBarHtmlListener listener) {
		mListenerHtml = listener;
	}

}
