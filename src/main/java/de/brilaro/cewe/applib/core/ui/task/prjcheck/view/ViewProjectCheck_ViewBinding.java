/*
 * Links ViewProjectCheck's six view fields to the views with matching ids under a source view, and
 * clears them again. The constructor looks up each id and assigns the cast view, failing if one is
 * missing or of the wrong type. unbind drops the target and nulls every field.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewProjectCheck_ViewBinding implements Unbinder {
  private ViewProjectCheck target;

  @UiThread
  public ViewProjectCheck_ViewBinding(ViewProjectCheck target) {
    // Uses the target itself as the source; ViewProjectCheck binds through its inflated child
    // instead.
    this(target, target);
  }

  @UiThread
  public ViewProjectCheck_ViewBinding(ViewProjectCheck target, View source) {
    this.target = target;

    target.mPagesView = Utils.findRequiredViewAsType(source, R.id.pages_list, "field 'mPagesView'", ListView.class);
    target.mPreviewView = Utils.findRequiredViewAsType(source, R.id.preview_frame, "field 'mPreviewView'", ViewGroup.class);
    target.mButtonEditPage = Utils.findRequiredViewAsType(source, R.id.preview_edit_text, "field 'mButtonEditPage'", TextView.class);
    target.mImagePreview = Utils.findRequiredViewAsType(source, R.id.preview_image, "field 'mImagePreview'", AppCompatImageView.class);
    target.mButtonNext = Utils.findRequiredViewAsType(source, R.id.next_button, "field 'mButtonNext'", Button.class);
    target.mFooterDescription = Utils.findRequiredViewAsType(source, R.id.footer_description, "field 'mFooterDescription'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    ViewProjectCheck target = this.target;
    // The target is cleared on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPagesView = null;
    target.mPreviewView = null;
    target.mButtonEditPage = null;
    target.mImagePreview = null;
    target.mButtonNext = null;
    target.mFooterDescription = null;
  }
}
