/*
 * Binds a list of prints to rows built in code, looks up each print's format among the given print
 * types and its photo in the shared previews, and forwards clicks and preview long clicks to the
 * listeners. The list given to setModel is shared with the caller. removeItem edits that list, the
 * project's prints and the project's history together, in that order. Click handlers read the
 * holder's position when they fire, so the position they report matches the list after earlier
 * removals.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;


/**
 * The rows of the print list: the photo's preview, its format, side ratio and number of copies.
 * A click opens a print, a long click on the preview enlarges it, removing a row removes the print
 * from the project (one undo step).
 */
public class AdapterPrintPhotos extends RecyclerView.Adapter<AdapterPrintPhotos.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemPreviewLongClickListener {
        /**
         * @param echoLongClick whether the long click repeats one already handled
         * @return whether the long click is consumed
         */
        boolean onItemPreviewLongClick(View view, int position, boolean echoLongClick);
    }

    private final Context mContext;
    private final CWProjectAbstractPrints mProject;
    /**
     * Formats each print is matched against when its row is bound.
     */
    private final List<PrintType> mPrintTypes;
    private final ImagePreviews mImagePreviews;
    /**
     * Starts empty, so the adapter has zero rows before setModel.
     */
    private List<Print> mPrints = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private OnItemPreviewLongClickListener mOnItemPreviewLongClickListener;

    public AdapterPrintPhotos(Context context, CWProjectAbstractPrints project, List<PrintType> printTypes, ImagePreviews imagePreviews) {
        mContext = context;
        mProject = project;
        mPrintTypes = printTypes;
        mImagePreviews = imagePreviews;
    }

    /**
     * The list is kept (not copied): removing a row removes the print from it.
     */
    public void setModel(List<Print> prints) {
        mPrints = prints;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemPreviewLongClickListener(OnItemPreviewLongClickListener listener) {
        mOnItemPreviewLongClickListener = listener;
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored, such as RecyclerView.NO_POSITION (-1) from a swipe
        // on a row already being removed.
        if (position < 0 || position >= mPrints.size()) {
            return;
        }
        // The print leaves both the row list and the project's print list before the version is
        // pushed, so the pushed version already lacks it.
        Print print = mPrints.remove(position);
        mProject.getPrints().remove(print);
        mProject.getHistoryProvider(mProject).pushVersion(mProject.getModel().get(), "Removed print");
        // Only that row is reported, so the following rows shift up by one without a full rebind.
        notifyItemRemoved(position);
    }

    /**
     * Lets go of the listeners and the prints; the list shows nothing afterwards.
     */
    public void destroy() {
        mOnItemClickListener = null;
        mOnItemPreviewLongClickListener = null;
        // A new empty list, so the list the caller handed to setModel is left as it was.
        mPrints = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mPrints.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same row layout.
        return new Holder(mContext);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Print print = mPrints.get(position);
        // A row with no matching format shows "-" instead of a product name.
        PrintType type = UtilPrintTypes.getMatchingPrintFormat(print, mPrintTypes);
        holder.format.setText(type == null ? "-" : UtilPrintInfo.getProductName(mContext, type));
        // The aspect text, an en dash and the copy count with a multiplication sign, ending in " –
        // 2×" for two copies.
        holder.details.setText(UtilPrintInfo.getAspectRatioText(mContext, print) + " \u2013 " + print.quantity().get() + "\u00d7");

        // Shows the stored small preview of the print's photo, or clears the image when there is
        // none.
        ImagePreview preview = mImagePreviews.getPreviewOf(print.resource().get());
        holder.preview.setImageBitmap(preview == null ? null : ((AndroidBitmap) preview.decode(AndroidGraphics.getInstance())).unwrap());

        // Listeners are set anew on each bind and checked for null at click time, so they can be
        // set or cleared after rows exist; the position passed can be NO_POSITION while the row is
        // being removed.
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        // Without a listener the long click is not consumed; this adapter always passes false as
        // the echo flag.
        holder.preview.setOnLongClickListener(v -> mOnItemPreviewLongClickListener != null
                && mOnItemPreviewLongClickListener.onItemPreviewLongClick(v, holder.getAdapterPosition(), false));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final TextView format;
        final TextView details;

        /**
         * A 72 dp square preview, cropped to fill, followed by a text column that takes the
         * remaining width through its weight of 1; 8 dp of padding surround the row and 16 dp
         * separate preview and text.
         */
        Holder(Context context) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = UIProperties.dipToPix(8);
            row.setPadding(pad, pad, pad, pad);

            int size = UIProperties.dipToPix(72);
            preview = new ImageView(context);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(preview, new LinearLayout.LayoutParams(size, size));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad * 2, 0, 0, 0);
            format = new TextView(context);
            details = new TextView(context);
            texts.addView(format);
            texts.addView(details);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
