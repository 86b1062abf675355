/*
 * Contract for a view that slides open and closed, reports its slide position and open/close
 * state, and informs a listener.
 */
package de.brilaro.android.core.ui.animation;

public interface ASlidable {
  void setSlideListener(de.brilaro.android.core.ui.animation.ASlide.SlideListener listener);
  boolean open();
  boolean close();
  boolean slidingHadEnded();
  void openClose();
  int getSlidePosition();
  boolean isOpenOrOpening();
  boolean isCloseOrClosing();
  boolean isOpening();
  boolean isClosing();
  void setIsChangeVisibility(boolean isChangeVisibility);
}
