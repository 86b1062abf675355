package de.brilaro.cewe.applib_book.views.sliderbar;

import android.view.View;

/**
 * A bar with a thumb that snaps to one of a number of positions; an adapter supplies the
 * positions and the view shown above the thumb.
 */
public interface ISliderBar {

    /**
     * The positions of a slider bar.
     */
    interface ISliderBarAdapter {
        int getCount();

        /**
         * @param convertView the view shown so far, which may be reused, or null
         * @return the view that shows the position (above the thumb)
         */
        View getPositionView(int position, View convertView);
    }

    /**
     * Told when the user touches the bar and when the position changes.
     */
    interface ISliderBarListener {
        void onSliderStartTrackingTouch(ISliderBar view);

        void onSliderStopTrackingTouch(ISliderBar view);

        void onSliderChanged(ISliderBar view, int prevPosition, int newPosition, boolean fromUser);
    }

    void setAdapter(ISliderBarAdapter adapter);

    void setSliderPosition(int position, int slideMode);

    void setOrientation(int orientation) throws IllegalArgumentException;

    void setSlideSnapping(int mode);

    void setListener(ISliderBarListener listener);

    int getPosition();

    void setPosition(int position);
}
