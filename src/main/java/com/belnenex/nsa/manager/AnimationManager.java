/*
 * Turns configured animation groups into Android AnimatorSets for lesson views and plays them.
 * setAnimation resolves each requested type to a group by id, builds it with createGroupAnimation
 * and gathers the results per view. call then adds every view's list to one shared AnimatorSet and
 * starts it, and pause and resume act on that set, so setAnimation must run first. Inside a group,
 * animations run one after another while each animation's actions run together. Scale and position
 * actions animate; border, color, background, alpha and circle actions change the view immediately
 * while the sets are built and add only a placeholder animator.
 */
package com.belnenex.nsa.manager;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.CustomAnimatorListener;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.DSAImageView;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class AnimationManager {
    /**
     * Master set played by call and controlled by pause and resume; it stays null until
     * setAnimation creates a new one.
     */
    AnimatorSet animatorSet;
    /**
     * Per-view auto-next flags, parallel to the type arrays passed to setAnimation.
     */
    List<boolean[]> isAutoNextList;
    /**
     * Holds one inner list of group sets for each non-null view passed to setAnimation, in view
     * order.
     */
    List<List<Animator>> animatorList;
    List<Animator> animatorList2;
    private AnimationListener animationListener;
    private View nextView;
    private String[] nextAnimationType;
    private List<LessonDataMaster.AnimationGroup> animationGroupList;
    private RelativeLayout viewMaster = null;
    private RelativeLayout viewContent = null;
    private long startDelayTime = 0;
    private float viewWidthPercent = 42.5F;
    private float viewWidth = 0;
    private float viewXPercent = 5.0F;
    private float viewX = 0;
    /**
     * Milliseconds; read by the scale and translation animators of the group currently being
     * built.
     */
    private long duration = 1000L;
    private ViewUtil viewUtil;
    /**
     * Stroke width in pixels shared between TextView borderWidth, which sets it, and TextView
     * borderColor, which reuses it.
     */
    private int tempStrokeWidth = 0;
    /**
     * Maps a view's tag to its content file name. setAnimation fills it and nothing clears it;
     * image branches read it to reload a file from the current lesson folder.
     */
    private HashMap<String, String> hashMapTagWithContent;
    private Context context;
    public static final String TYPE_TRANSFORM_CENTER_X = "transformCenterX";
    public static final String TYPE_TRANSFORM_TO_TOP = "transformToTop";
    public static final String TYPE_TRANSFORM_X = "transformX";
    public static final String TYPE_SCALE_ZERO = "scaleZero";
    public static final String TYPE_SCALE_ZERO_WITH_DURATION = "scaleZeroWithDuration";
    public static final String TYPE_SCALE_SHOW_WITH_DURATION = "scaleShowWithDuration";
    public static final String TYPE_SCALE_TRANSFORM_CIRCLE = "scaleTransformCircle";

    /**
     * Uses a ViewUtil built with no arguments; X, centerX and Y actions take their screen measures
     * from it.
     */
    public AnimationManager(Context context, AnimationListener animationListener,
                            List<LessonDataMaster.AnimationGroup> animationGroupList,
                            RelativeLayout viewMaster, RelativeLayout viewContent) {
        viewUtil = new ViewUtil();
        this.context = context;
        this.animationListener = animationListener;
        this.animationGroupList = animationGroupList;
        this.viewMaster = viewMaster;
        this.viewContent = viewContent;
        hashMapTagWithContent = new HashMap<>();
    }

    /**
     * Like the other constructor, but ViewUtil is configured from the orientation, the tablet
     * check, the content view and the aspect ratio. Any orientation string containing the
     * lowercase substring landscape counts as landscape, and orientation must not be null.
     */
    public AnimationManager(Context context, AnimationListener animationListener,
                            List<LessonDataMaster.AnimationGroup> animationGroupList,
                            RelativeLayout viewMaster, RelativeLayout viewContent,
                            String orientation, float aspectRatio) {
        viewUtil = new ViewUtil(orientation.contains("landscape"),
                AppUtil.isTablet(context), viewContent, aspectRatio);
        this.context = context;
        this.animationListener = animationListener;
        this.animationGroupList = animationGroupList;
        this.viewMaster = viewMaster;
        this.viewContent = viewContent;
        hashMapTagWithContent = new HashMap<>();
    }

    public AnimationManager setWidthPercent(float viewWidthPercent) {
        this.viewWidthPercent = viewWidthPercent;
        return this;
    }

    public AnimationManager setWidth(float viewWidth) {
        this.viewWidth = viewWidth;
        return this;
    }

    public AnimationManager setX(float viewX) {
        this.viewX = viewX;
        return this;
    }

    public AnimationManager setXPercent(float viewXPercent) {
        this.viewXPercent = viewXPercent;
        return this;
    }

    /**
     * Every createGroupAnimation call replaces this with the group's own duration.
     */
    public AnimationManager setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Linear scan with a case-sensitive id match. If several groups share an id the last one wins,
     * and null comes back when none matches; the id must be non-null because equals is called on
     * it.
     */
    private LessonDataMaster.AnimationGroup findAnimationGroup(String animationGroupId) {
        LessonDataMaster.AnimationGroup animationGroup = null;
        for (int i = 0; i < animationGroupList.size(); i++) {
            if (animationGroupId.equals(animationGroupList.get(i).animationGroupId)) {
                animationGroup = animationGroupList.get(i);
            }
        }
        return animationGroup;
    }

    /**
     * The four lists are parallel and indexed by view position. A null view is skipped along with
     * its content, types and flags, so animatorList holds one entry per non-null view. Each type
     * of a view becomes its own group set; for example, a view with types [grow, fade] yields one
     * inner list of two sets. Views need non-null tags and non-null contents.
     */
    public AnimationManager setAnimation(List<View> viewSet, List<String> contentSet, List<String[]> animationTypeSet, List<boolean[]> isAutoNextSet) {
        // Earlier runs are discarded: the master set and lists are rebuilt from scratch, while the
        // tag map keeps its older entries.
        nextAnimationType = null;
        nextView = null;
        animatorSet = new AnimatorSet();
        animatorList = new ArrayList<>();
        isAutoNextList = isAutoNextSet;
        for (int i = 0; i < viewSet.size(); i++) {
            if (viewSet.get(i) != null) {
                // An empty content keeps any earlier mapping for this tag; a non-empty one
                // replaces it.
                if (!contentSet.get(i).equals("")) {
                    hashMapTagWithContent.put(viewSet.get(i).getTag().toString(), contentSet.get(i));
                }
                List<Animator> animatorList2 = new ArrayList<>();
                // Each type index j also reads isAutoNextList.get(i)[j], so the flag array must be
                // at least as long as the type array.
                for (int j = 0; j < animationTypeSet.get(i).length; j++) {

                    Log.d(getClass().getSimpleName(), "view: " + viewSet.get(i).getTag().toString() + " | animationType: " + animationTypeSet.get(i)[j] + " | isAutoNext: " + isAutoNextList.get(i)[j]);
                    // A type with no matching group gives null here, which fails inside
                    // createGroupAnimation.
                    animatorList2.add(createGroupAnimation(viewSet.get(i), findAnimationGroup(animationTypeSet.get(i)[j]), isAutoNextList.get(i)[j], animationTypeSet.get(i)[j]));
                }

                animatorList.add(animatorList2);
            }
        }

        return this;
    }

    /**
     * Every view's list is added to the same master set with no ordering between calls, so all
     * views' groups start together and only their own start delays stagger them.
     */
    public void call() {
        for (List<Animator> animationList : animatorList) {
            animatorSet.playTogether(animationList);
        }
        animatorSet.start();
    }

    public void pause() {
        if (animatorSet != null)
            animatorSet.pause();
    }

    public void resume() {
        if (animatorSet != null)
            animatorSet.resume();
    }

    /**
     * Builds one group, converting its seconds to milliseconds: duration 0.5 gives 500, and
     * startDelayTime 1.2 delays the group by 1200 ms. Each animation becomes a set of its actions
     * played together, and those sets are chained in list order. The group must be non-null, and
     * the set is returned unstarted.
     */
    public AnimatorSet createGroupAnimation(View view, LessonDataMaster.AnimationGroup animationGroup, boolean isAutoNext, String animationType) {
        duration = (long) (animationGroup.duration * 1000);
        Log.d(getClass().getSimpleName(), "duration: " + duration);
        List<Animator> animatorList = new ArrayList<>();
        final AnimatorSet animatorSetGroup = new AnimatorSet();
        animatorSetGroup.setDuration(duration);
        animatorSetGroup.setStartDelay((long) (animationGroup.startDelayTime * 1000));
        for (final LessonDataMaster.Animation animation : animationGroup.animationList) {
            List<Animator> animatorListAnim = new ArrayList<>();
            final AnimatorSet animatorSetAnim = new AnimatorSet();
            for (int i = 0; i < animation.animationActionList.size(); i++) {
                // Action types are compared ignoring case, and values[0] holds the action's single
                // argument; an unknown type adds nothing.
                if (animation.animationActionList.get(i).type.equalsIgnoreCase("scale")) {
                    final Float withScale = ((Number) animation.animationActionList.get(i).values[0]).floatValue();
                    final AnimatorSet animatorSetScale = new AnimatorSet();
                    Log.d("AnimationManager", "scale val: " + withScale + " | index action: " + i);
                    // A single value makes the animator run from the view's current scale to the
                    // target, for example from 1.0 to 1.5.
                    final ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "scaleX", withScale);
                    objectAnimatorX.setDuration(duration);
                    final ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "scaleY", withScale);
                    objectAnimatorY.setDuration(duration);
                    // Only for the group id centercorrect, ignoring case, growing past 1 moves the
                    // vertical pivot to the top edge. The view then expands downward rather than
                    // about its centre.
                    if (animationGroup.animationGroupId.equalsIgnoreCase("centercorrect")) {
                        Log.d("SCALE_Y", "scale value: " + withScale + " | view.getMeasuredHeight(): " + view.getMeasuredHeight());
                        if (withScale > 1)
                            view.setPivotY(0);
                    }
                    animatorSetScale.playTogether(objectAnimatorX, objectAnimatorY);
                    animatorSetScale.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // a button scaled to zero must not stay clickable
                            if (view instanceof FancyButton) {
                                // Any nonzero scale re-enables clicks, so a later scale-up makes
                                // the button usable again.
                                view.setClickable(withScale != 0);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animatorListAnim.add(animatorSetScale);
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("borderWidth")) {
                    // Widths come in dp and the button and image types convert them to pixels. The
                    // TextView stroke below instead uses twice the raw number and paints it white.
                    Number value = (Number) animation.animationActionList.get(i).values[0];
                    if (view instanceof FancyButton) {
                        ((FancyButton) view).setBorderWidth(ViewUtil.dpToPx(context, value.intValue()));
                    } else if (view instanceof RoundedImageView) {
                        // Reloads the image from the download folder, the current lesson directory
                        // and the content mapped to this view's tag, then applies the border in
                        // pixels.
                        ViewUtil.setBorderWidthRoundedImageView(
                                (RoundedImageView) view,
                                AppUtil.loadImageFromStorage(
                                        context,
                                        FileManager.getDownloadUnzipFolder(context)
                                                + "/"
                                                + StudyPathManager.getCurrentLessonDirectory(context)
                                                + "/"
                                                + hashMapTagWithContent.get(view.getTag().toString())), ViewUtil.dpToPx(context, value.floatValue()));
                    } else if (view instanceof DSAImageView) {
                        ((DSAImageView) view).setBorderWidth(ViewUtil.dpToPx(context, value.intValue()));
                    } else if (view instanceof TextView) {
                        if (((TextView) view).getBackground() instanceof GradientDrawable) {
                            GradientDrawable gradientDrawable = (GradientDrawable) ((TextView) view).getBackground();
                            gradientDrawable.setStroke(tempStrokeWidth = (value.intValue() * 2), Color.WHITE);
                        }
                    }

                    // The width is already applied at build time; the placeholder only keeps a
                    // slot in the sequence.
                    animatorListAnim.add(createFakeAnim(view));
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("borderColor")) {
                    // Colors go through Color.parseColor, for example #FF0000. Only the
                    // FancyButton branch catches a bad value and uses black; the other branches
                    // let the exception propagate.
                    String value = (String) animation.animationActionList.get(i).values[0];
                    if (view instanceof FancyButton) {
                        FancyButton fancyButton = (FancyButton) view;
                        try {
                            fancyButton.setBorderColor(Color.parseColor(value));
                        } catch (IllegalArgumentException e) {
                            Log.e(getClass().getSimpleName(), e.getMessage());
                            fancyButton.setBorderColor(Color.parseColor("black"));
                        }
                    } else if (view instanceof RoundedImageView) {
                        ViewUtil.setBorderColorRoundedImageView(
                                (RoundedImageView) view,
                                AppUtil.loadImageFromStorage(
                                        context,
                                        FileManager.getDownloadUnzipFolder(context)
                                                + "/"
                                                + StudyPathManager.getCurrentLessonDirectory(context)
                                                + "/"
                                                + hashMapTagWithContent.get(view.getTag().toString())), Color.parseColor(value));
                    } else if (view instanceof DSAImageView) {
                        ((DSAImageView) view).setBorderColor(Color.parseColor(value));
                    } else if (view instanceof TextView) {
                        if (((TextView) view).getBackground() instanceof GradientDrawable) {
                            GradientDrawable gradientDrawable = (GradientDrawable) ((TextView) view).getBackground();
                            // Uses the width from the most recent TextView borderWidth on this
                            // manager (3 gives 6). It is 0 if none has run yet.
                            gradientDrawable.setStroke(tempStrokeWidth, Color.parseColor(value));
                        }
                    }
                    animatorListAnim.add(createFakeAnim(view));
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("background")) {
                    // String.valueOf lets a non-string value reach parseColor. The image and
                    // TextView branches cast the current background to GradientDrawable, so those
                    // views need one; other views get a plain background color.
                    String value = String.valueOf(animation.animationActionList.get(i).values[0]);
                    if (view instanceof RoundedImageView) {
                        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
                        gradientDrawable.setColor(Color.parseColor(value));
                        ((RoundedImageView) view).setBackground(gradientDrawable);
                    } else if (view instanceof TextView) {
                        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
                        gradientDrawable.setColor(Color.parseColor(value));
                        ((TextView) view).setBackground(gradientDrawable);
                    } else if (view instanceof FancyButton) {
                        ((FancyButton) view).setBackgroundColor(Color.parseColor(value));
                    } else if (view instanceof DSAImageView) {
                        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
                        gradientDrawable.setColor(Color.parseColor(value));
                        ((DSAImageView) view).setBackground(gradientDrawable);
                    } else {
                        view.setBackgroundColor(Color.parseColor(value));
                    }
                    animatorListAnim.add(createFakeAnim(view));
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("X")) {
                    // The number goes through viewUtil.getXPercent, and the result becomes the
                    // target translationX. That target is an offset from the laid-out position,
                    // reached from the current offset.
                    final Float value = ((Number) animation.animationActionList.get(i).values[0]).floatValue();
                    final ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "translationX", viewUtil.getXPercent(value));
                    objectAnimatorX.setDuration(duration);
                    AnimatorSet animatorSetX = new AnimatorSet();
                    animatorSetX.playTogether(objectAnimatorX);
                    animatorListAnim.add(animatorSetX);
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("centerX")) {
                    // Offsets the view by half the spare width: a screen width of 1080 and a
                    // measured width of 400 give 340. This centres the view only if its laid-out
                    // left edge is 0, and an unmeasured view counts as width 0.
                    ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "translationX", ((viewUtil.getWidthScreen() - view.getMeasuredWidth()) / 2.0F));
                    objectAnimatorX.setDuration(duration);
                    AnimatorSet animatorSetX = new AnimatorSet();
                    animatorSetX.playTogether(objectAnimatorX);
                    animatorListAnim.add(animatorSetX);
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("Y")) {
                    final Float value = ((Number) animation.animationActionList.get(i).values[0]).floatValue();
                    Log.d("TRANSLATION_Y", "view.getY(): " + view.getY() + " | viewUtil.getYPercentViewContent(value): " + viewUtil.getYPercentViewContent(value, viewContent) + " | view.getMeasuredHeight(): " + view.getMeasuredHeight());
                    float yPercentViewContent = viewUtil.getYPercentViewContent(value, viewContent);
                    // A zero result adds no animator, so translationY keeps its current value; if
                    // this is the animation's only action, its set is empty.
                    if (yPercentViewContent != 0) {
                        final ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "translationY", yPercentViewContent);
                        objectAnimatorY.setDuration(duration);
                        AnimatorSet animatorSetY = new AnimatorSet();
                        animatorSetY.playTogether(objectAnimatorY);
                        animatorListAnim.add(animatorSetY);
                    }
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("textLabelColor")) {
                    // Only TextView and FancyButton views change; textButtonColor below is handled
                    // identically.
                    String value = (String) animation.animationActionList.get(i).values[0];
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(Color.parseColor(value));
                    } else if (view instanceof FancyButton) {
                        ((FancyButton) view).setTextColor(Color.parseColor(value));
                    }
                    animatorListAnim.add(createFakeAnim(view));
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("circle")) {
                    // DSAImageView reloads its image from the lesson folder for the oval. Every
                    // other view is cast to RoundedImageView, so any other type throws
                    // ClassCastException.
                    if (view instanceof DSAImageView) {
                        Drawable drawable = AppUtil.loadImageFromStorage(
                                context,
                                FileManager.getDownloadUnzipFolder(context)
                                        + "/"
                                        + StudyPathManager.getCurrentLessonDirectory(context)
                                        + "/"
                                        + hashMapTagWithContent.get(view.getTag().toString()));
                        ((DSAImageView) view).setOval(true, drawable);
                    } else {
                        RoundedImageView imageView = (RoundedImageView) view;
                        final Drawable drawable = imageView.getBackground();
                        // Letting the background mutate makes the oval shape apply to the
                        // background as well as to the image.
                        imageView.mutateBackground(true);
                        imageView.setOval(true);
                        if (drawable instanceof GradientDrawable) {
                            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                            try {
                                // GradientDrawable.getColor exists from API 24, hence the check;
                                // below that the background is left unchanged. A gradient without
                                // a color state list returns null. That failure, like a missing
                                // method, puts the gradient background back instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    imageView.setBackgroundColor(gradientDrawable.getColor().getDefaultColor());
                                }
                            } catch (NullPointerException | NoSuchMethodError e) {
                                imageView.setBackground(gradientDrawable);
                            }
                        }
                    }
                    animatorListAnim.add(createFakeAnim(view));
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("alpha")) {
                    // Images take an integer alpha from 0 to 255, so 0.5 gives 127 after
                    // truncation. A FancyButton uses the 0 to 1 value as its view alpha, and other
                    // types are unchanged.
                    final Float value = ((Number) animation.animationActionList.get(i).values[0]).floatValue();
                    if (view instanceof RoundedImageView) {
                        ((RoundedImageView) view).setImageAlpha((int) (value * 255));
                    } else if (view instanceof FancyButton) {
                        ((FancyButton) view).setAlpha(value);
                    } else if (view instanceof DSAImageView) {
                        ((DSAImageView) view).setImageAlpha((int) (value * 255));
                    }
                    animatorListAnim.add(createFakeAnim(view));
                } else if (animation.animationActionList.get(i).type.equalsIgnoreCase("textButtonColor")) {
                    String value = (String) animation.animationActionList.get(i).values[0];
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(Color.parseColor(value));
                    } else if (view instanceof FancyButton) {
                        ((FancyButton) view).setTextColor(Color.parseColor(value));
                    }
                    animatorListAnim.add(createFakeAnim(view));
                }
            }
            // Actions of one animation start together; the group then plays these per-animation
            // sets strictly one after another.
            animatorSetAnim.playTogether(animatorListAnim);
            animatorList.add(animatorSetAnim);
        }
        animatorSetGroup.playSequentially(animatorList);
        // The listener is given animationListener, this group's type and its auto-next flag.
        animatorSetGroup.addListener(new CustomAnimatorListener(animationListener, animationType, isAutoNext));
        return animatorSetGroup;
    }

    // zero-length placeholder so instant property changes take a slot in the sequence
    private AnimatorSet createFakeAnim(View view) {
        // Animates rotation from 0 to 0, which leaves an unrotated view as it is; a rotated view
        // is set back to 0 while it runs.
        AnimatorSet animatorSet = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0, 0);
        objectAnimator.setDuration(0);
        animatorList.add(objectAnimator);
        animatorSet.playTogether(animatorList);
        return animatorSet;
    }
}
