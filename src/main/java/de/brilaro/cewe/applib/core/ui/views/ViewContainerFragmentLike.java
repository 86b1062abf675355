package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;

/**
 * Diese View soll für Layouts benutzt werden, welche mehrere UIS unterstützen.
 *
 * Das Layout unterteilt sich in zwei Teile, dem Master-Teil und dem Detail-Teil.
 * Die Master-Teil ist dabei der Bereich auf dem die UIS's verlinken, der Detail-Teil der Bereich auf den diese verlinken.
 *
 * Auf einem Smartphone ist lediglich ein Bereich sichtbar, auf dem andere UIS
 * ihre Inhalte darstellen.
 *
 * Auf einem Tablet ist die Master-View linksseitig angeordnet und
 * die Detail-View rechtsseitig
 *
 * Der Aufbau einer ViewContainerFragmentLike sieht also grundsätzlich so aus:
 *
 * Smartphone
 * <RelativeLayout />
 *
 * Tablet
 * <LinearLayout>
 *      <RelativeLayout />
 *      <RelativeLayout />
 * </LinearLayout>
 *
 */
public class ViewContainerFragmentLike extends LinearLayout {
    /**
     * mRightContainer exists only in the two-pane layout; addSubView picks its target by whether
     * it is null.
     */
    private RelativeLayout mLeftContainer;
    private RelativeLayout mRightContainer;

    private Animation mAnimationDisappear;
    private View mLastView;
    /**
     * True while no fade-out is running; only onAnimationStart sets it to false.
     */
    private boolean mHasDisappearAnimationEnded = true;

    private UIController mController;

    public ViewContainerFragmentLike(Context context, final UIController controller) {
        super(context);

        mController = controller;
        setOrientation(LinearLayout.HORIZONTAL);

        if (isTabletView()) {
            createTabletContainerView();
        } else {
            createPhoneContainerView();
        }
    }

    /**
     * Two panes need a tablet screen in landscape. This is decided once in the constructor, so the
     * containers are not rebuilt when the orientation changes later.
     */
    public boolean isTabletView() {
        return UIProperties.IsScreenTablet() && UtilOrientation.isDeviceInLandscapeMode(mController);
    }

    /**
     * Prüfft, ob der Master-Bereich vorhanden ist und fügt die neue View in diesen Bereich.
     * Der Master-Bereich besteht aus der completten View auf einem Smartphone bzw. befindet sich der Master-Bereich linksseitig auf einem Tablet.
     * @param view neue darzustellende View
     */
    public void addMainView(View view) {
        // Replaces everything in the master area, without animation.
        if(mLeftContainer != null) {
            mLeftContainer.removeAllViews();
            mLeftContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Prüft, ob der Detail-Bereich vorhanden ist und fügt die neue View in diesen Bereich.
     * Der Detail-Bereich befindet auf einem Smartphone auf der Master-View und ist rechtsseitig sichtbar (Tablet).
     *
     * Die View wird in einem RelativeLayout eingefügt. Falls etwas in diesem Layout schon vorhanden sein sollte, wird diese Ansicht ausgeblendet und danach entfernt.
     *
     * @param view neue darzustellende View
     */
    public void addSubView(View view, UIStates.UIDirection direction) {
        if (mRightContainer != null) {
            // Must run before the new view is added, so that child 0 is the old view and not the
            // new one.
            animateDisappear(mRightContainer);
            addToRightContainer(view);
        } else if(mLeftContainer != null) {
            animateDisappear(mLeftContainer);
            addToLeftContainer(view, direction);
        }
    }

    private void animateDisappear(final RelativeLayout container) {
        // A fade that is still running is cut short by removing its view now. Otherwise the next
        // fade would overwrite mLastView, and the older view would never be removed.
        if(mAnimationDisappear != null && !mHasDisappearAnimationEnded) {
            // animation, welche sich gerade ausführt
            removeViewFromContainer(container, mLastView);
        }

        if(container.getChildCount() > 0) {
            // die erste View des Containers wird ausgeblendet
            mLastView = container.getChildAt(0);
        } else {
            mLastView = null;
        }

        final View fadingView = mLastView;
        mAnimationDisappear = createAnimDisappear();
        mAnimationDisappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mHasDisappearAnimationEnded = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nix
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeViewFromContainer(container, fadingView);
                if (animation == mAnimationDisappear) {
                    mHasDisappearAnimationEnded = true;
                }
            }
        });

        // With an empty container no fade starts, so the listener never runs and the ended flag
        // keeps its value.
        if(mLastView != null) {
            mLastView.startAnimation(mAnimationDisappear);
        }
    }

    private void removeViewFromContainer(ViewGroup parent, View child) {
        if(child == null) {
            return;
        }

        parent.removeView(child);
    }

    private void addToLeftContainer(View view, UIStates.UIDirection direction) {
        mLeftContainer.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // In the single-pane layout the slide direction follows the navigation direction; the
        // right pane always slides in forward.
        Animation appearAnim = (direction == UIStates.UIDirection.Forward ? AbsUIS.createAnimAppear(mController.getWidth()) : AbsUIS.createAnimAppearReverse(mController.getWidth()));
        view.startAnimation(appearAnim);
    }

    private Animation createAnimDisappear() {
        AlphaAnimation anim = new AlphaAnimation(1.f, 0.f);
        anim.setDuration(500);
        anim.setInterpolator(new DecelerateInterpolator());
        return anim;
    }

    private void addToRightContainer(View view) {
        mRightContainer.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        view.startAnimation(AbsUIS.createAnimAppear(mController.getWidth()));
    }

    private void createTabletContainerView() {
        mLeftContainer = new RelativeLayout(getContext());
        mRightContainer = new RelativeLayout(getContext());

        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Both widths are MATCH_PARENT, so the weights share out a negative leftover, and the
        // smaller weight ends up with the wider pane. On a 1000 px width the master pane gets
        // roughly 380 px and the detail pane roughly 620 px.
        params.weight = 0.62f;
        addView(mLeftContainer, params);

        View dividerView = new View(getContext());
        dividerView.setBackgroundColor(getContext().getResources().getColor(R.color.pricelist_divider_color));
        addView(dividerView, new LinearLayout.LayoutParams(UIProperties.dipToPix(1.f), LayoutParams.MATCH_PARENT));

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.weight = 0.38f;
        addView(mRightContainer, params);
    }

    private void createPhoneContainerView() {
        mLeftContainer = new RelativeLayout(getContext());
        addView(mLeftContainer);
    }
}
