/*
 * Turns data-defined animation groups into Android property animations and plays them. A caller
 * builds the manager with the group list, calls setAnimation with parallel lists of views, content
 * file names, group ids and auto-next flags, then calls call to start them. pause and resume act
 * on the set from the last setAnimation. Each group id becomes one AnimatorSet whose animations
 * run in sequence, while the actions inside one animation run together. Instant changes such as
 * colors, borders, alpha and the oval shape are applied while the sets are built, and a
 * zero-length placeholder holds their slot. Each group's end is reported through
 * CustomAnimatorListener.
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
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.CustomAnimatorListener;
import com.belnenex.nsa.model.LessonDataMasterMT;
import com.belnenex.nsa.ui.DSAImageView;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class AnimationManagerMT {
    public static final String TYPE_SCALE_ZERO              = "scaleZero";
    public static final String TYPE_SCALE_TRANSFORM_CIRCLE  = "scaleTransformCircle";
    public static final String TYPE_TRANSFORM_TO_TOP        = "transformToTop";
    public static final String TYPE_SCALE_ZERO_WITH_DURATION= "scaleZeroWithDuration";
    public static final String TYPE_SCALE_SHOW_WITH_DURATION= "scaleShowWithDuration";
    public static final String TYPE_TRANSFORM_CENTER_X      = "transformCenterX";
    public static final String TYPE_TRANSFORM_X             = "transformX";

    /**
     * nextView and nextAnimationType are set by nextAnimation and cleared at the start of every
     * setAnimation.
     */
    private View                                            nextView;
    private AnimationListener                               mListener;
    private String[]                                        nextAnimationType;
    private ViewUtil                                        viewUtil;
    /**
     * duration is overwritten from each group in createGroupAnimation, so a value from setDuration
     * lasts only until the next setAnimation.
     */
    private long                                            startDelayTime = 0, duration = 1000;
    private float                                           viewWidthPercent = 42.5f, viewWidth = 0, viewXPercent = 5f, viewX = 0;
    private Context                                         mContext;
    private List<LessonDataMasterMT.AnimationGroup>          animationGroupList;
    /**
     * The local list of the same name inside createGroupAnimation shadows this field, so that
     * method never touches it.
     */
    List<List<Animator>>                                    animatorList;
    /**
     * Holds one AnimatorSet per pair of view and group id built by setAnimation; call starts all
     * of them together.
     */
    List<Animator>                                          animatorList2;
    /**
     * Replaced by each setAnimation, so pause and resume reach only the latest batch.
     */
    AnimatorSet                                             animatorSet;
    /**
     * Parallel to the views passed to setAnimation: element [i][j] is the auto-next flag for the
     * j-th group id of the i-th view.
     */
    List<boolean[]>                                         isAutoNextList;
    private RelativeLayout viewMaster = null, viewContent = null;
    /**
     * Maps a view's tag string to its content file name so image actions can reload the file. The
     * map is never cleared, so entries outlive a single setAnimation, and a later put for the same
     * tag overwrites the earlier one.
     */
    private HashMap<String, String> hashMapTagWithContent;
    /**
     * Last stroke width written by a TextView borderWidth action, for example 3 becomes 6. A later
     * TextView borderColor action reuses it to keep the width; it is 0 until a borderWidth action
     * has run.
     */
    private int tempStrokeWidth = 0;

    /**
     * Uses a ViewUtil built with no arguments, whereas the other constructor configures it for
     * orientation, tablet size and content width.
     */
    public AnimationManagerMT(Context mContext, AnimationListener mListener, List<LessonDataMasterMT.AnimationGroup> animationGroupList, RelativeLayout viewMaster, RelativeLayout viewContent){
        this.mContext = mContext;
        viewUtil = new ViewUtil();
        this.mListener = mListener;
        this.animationGroupList = animationGroupList;
        hashMapTagWithContent = new HashMap<>();
        this.viewMaster = viewMaster;
        this.viewContent = viewContent;
    }

    /**
     * screenOrientation must be non-null; any value containing "landscape" is treated as
     * landscape.
     */
    public AnimationManagerMT(Context mContext, AnimationListener mListener, List<LessonDataMasterMT.AnimationGroup> animationGroupList, RelativeLayout viewMaster, RelativeLayout viewContent, String screenOrientation, float contentWidthRatio){
        this.mContext = mContext;
        viewUtil = new ViewUtil(screenOrientation.contains("landscape"), AppUtil.isTablet(mContext), viewContent, contentWidthRatio);
        this.mListener = mListener;
        this.animationGroupList = animationGroupList;
        hashMapTagWithContent = new HashMap<>();
        this.viewMaster = viewMaster;
        this.viewContent = viewContent;
    }

    /**
     * Only stores the pending view and types and returns this for chaining; setAnimation discards
     * them.
     */
    public AnimationManagerMT nextAnimation(View nextView, String ... animationType){
        this.nextAnimationType = animationType;
        this.nextView = nextView;
        return this;
    }

    public AnimationManagerMT setStartDelayTime(long startDelayTime){
        this.startDelayTime = startDelayTime;
        return this;
    }

    public AnimationManagerMT setWidthPercent(float viewWidthPercent){
        this.viewWidthPercent = viewWidthPercent;
        return this;
    }

    public AnimationManagerMT setWidth(float viewWidth){
        this.viewWidth = viewWidth;
        return this;
    }

    public AnimationManagerMT setX(float viewX){
        this.viewX = viewX;
        return this;
    }

    public AnimationManagerMT setXPercent(float viewXPercent){
        this.viewXPercent = viewXPercent;
        return this;
    }

    public AnimationManagerMT setDuration(long duration){
        this.duration = duration;
        return this;
    }

    /**
     * Linear scan with no early exit, so when several groups share an id the last one wins. With
     * no match it returns null, and createGroupAnimation then throws a NullPointerException when
     * it reads the group's duration.
     */
    private LessonDataMasterMT.AnimationGroup findAnimationGroup(String groupId){
        LessonDataMasterMT.AnimationGroup animationGroup = null;
        for(int i=0;i<animationGroupList.size();i++){
            if(groupId.equals(animationGroupList.get(i).animationGroupId)){
                animationGroup = animationGroupList.get(i);
            }
        }
        return animationGroup;
    }

    /**
     * All four lists are indexed by view position, and a null view is skipped while still using up
     * its index. content.get(i) must be non-null for a non-null view, and an empty string records
     * no file. For views [a, b] with animations [["g1","g2"],["g3"]], three group sets are built.
     * Building them already applies the instant actions to the views.
     */
    public AnimationManagerMT setAnimation(List<View> view, List<String> content, List<String[]> animations, List<boolean[]> isAutoNext){
        nextAnimationType = null;
        nextView = null;

        // Fresh containers for each call, so call plays only this batch.
        animatorSet = new AnimatorSet();
        animatorList = new ArrayList<>();
        animatorList2 = new ArrayList<>();
        this.isAutoNextList = isAutoNext;
        for (int i = 0; i < view.size(); i++){
            if(view.get(i) != null) {
                if(!content.get(i).equals("")){
                    // Must be recorded before createGroupAnimation runs below, since image-based
                    // border and circle actions look the file up by this tag.
                    hashMapTagWithContent.put(view.get(i).getTag().toString(), content.get(i));
                }
                List<AnimatorSet> animatorSetList = new ArrayList<>();
                for (int j = 0; j < animations.get(i).length; j++) {
                    Log.d(getClass().getSimpleName(), "view: " + view.get(i).getTag().toString() + " | animationType: " + animations.get(i)[j] + " | isAutoNext: " + this.isAutoNextList.get(i)[j]);
                    animatorList2.add(createGroupAnimation(view.get(i), findAnimationGroup(animations.get(i)[j]) , this.isAutoNextList.get(i)[j], animations.get(i)[j]));
                }
            }
        }

        return this;
    }

    /**
     * Each playTogether call adds one more child to the same set with no ordering between
     * children, so every group starts at once and waits only for its own start delay. Must follow
     * setAnimation, since animatorSet is null before that.
     */
    public void call(){
        for (Animator anim : animatorList2){
            animatorSet.playTogether(anim);
        }

        animatorSet.start();
    }

    /**
     * From KitKat on, the set is paused and keeps its progress. On older versions it is cancelled,
     * and resume restarts it from the beginning through start. The null check allows a call before
     * any setAnimation.
     */
    public void pause(){
        if(animatorSet != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                animatorSet.pause();
            } else {
                animatorSet.cancel();
            }
        }
    }

    public void resume(){
        if(animatorSet != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                animatorSet.resume();
            } else {
                animatorSet.start();
            }
        }
    }

    /**
     * Builds one set per group. Each Animation becomes a set of actions played together, and those
     * sets are chained with playSequentially. Actions of unrecognized types add nothing. Instant
     * actions change the view right now, not when their slot is reached.
     */
    public AnimatorSet createGroupAnimation(final View view, final LessonDataMasterMT.AnimationGroup animationGroup, final boolean isAutoNext, final String animationIdTag){
        // Group durations are in seconds, so 0.5 becomes 500 ms; this overwrites the duration
        // field each time a group is built.
        duration = (long) (animationGroup.duration * 1000);

        Log.d(getClass().getSimpleName(), "duration: " + duration);

        AnimatorSet animationSet;
        List<Animator> animatorList = new ArrayList<>();
        List<Animator>  animatorActionList;

        animationSet = new AnimatorSet();
        // Also in seconds: a startDelayTime of 1.2 becomes a 1200 ms delay before the group's
        // first animation.
        animationSet.setStartDelay((long) (animationGroup.startDelayTime * 1000));

        for (LessonDataMasterMT.Animation animation : animationGroup.animationList){
            animatorActionList = new ArrayList<>();
            AnimatorSet animatorActionSet = new AnimatorSet();
            for (int i=0;i<animation.animationActionList.size();i++){
                if(animation.animationActionList.get(i).type.equalsIgnoreCase("scale")) {
                    // values[0] must be a Number, and the value is an absolute scale factor, not a
                    // multiplier of the current one.
                    final Float scaleValue = ((Number) animation.animationActionList.get(i).values[0]).floatValue();
                    AnimatorSet animationAction;
                    Log.d("AnimationManager", "scale val: " + scaleValue + " | index action: " + i);
                    // With a single value, ObjectAnimator animates from the view's current scale
                    // to this target.
                    ObjectAnimator animationZero1 = ObjectAnimator.ofFloat(view, "scaleX", scaleValue);
                    animationZero1.setDuration(duration);
                    ObjectAnimator animationZero2 = ObjectAnimator.ofFloat(view, "scaleY", scaleValue);
                    animationZero2.setDuration(duration);
                    animationAction = new AnimatorSet();
                    animationAction.playTogether(animationZero1, animationZero2);
                    animationAction.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Skipped when the target is 0 or below, or when the view has no size
                            // yet. Otherwise the layout params get the scaled size, so a 200×100
                            // view at 0.5 gets 100×50.
                            if(scaleValue > 0 && view.getWidth() > 0 && view.getHeight() > 0) {
                                int width = (int) (view.getWidth() * scaleValue);
                                int height = (int) (view.getHeight() * scaleValue);

                                ViewGroup.LayoutParams params = view.getLayoutParams();
                                params.width = width;
                                params.height = height;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animatorActionList.add(animationAction);
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("borderWidth")) {
                    // Applied at build time. FancyButton, DSAImageView and TextView get twice the
                    // value, so 2 becomes 4. RoundedImageView gets the raw value through ViewUtil
                    // together with its reloaded image. The first matching branch wins.
                    Number borderWidth = (Number) animation.animationActionList.get(i).values[0];
                    if(view instanceof FancyButton){
                        FancyButton fancyButtonView = (FancyButton) view;
                        fancyButtonView.setBorderWidth(borderWidth.intValue() * 2);
                    } else if(view instanceof RoundedImageView) {
                        RoundedImageView roundedImageView = (RoundedImageView) view;
                        // The path joins the unzip folder, the current lesson directory and the
                        // content recorded for this tag in setAnimation. If nothing was recorded,
                        // the last segment is the text "null".
                        String filePath = FileManager.getDownloadUnzipFolder(mContext)
                                + "/" + StudyPathManager.getCurrentLessonDirectory(mContext)
                                + "/" + hashMapTagWithContent.get(view.getTag().toString());
                        Drawable imageDrawable = AppUtil.loadImageFromStorage(mContext, filePath);
                        ViewUtil.setBorderWidthRoundedImageView(roundedImageView, imageDrawable, borderWidth.floatValue());
                    } else if(view instanceof DSAImageView){
                        DSAImageView DSAImageView = (DSAImageView) view;
                        DSAImageView.setBorderWidth(borderWidth.intValue() * 2);
                    } else if(view instanceof TextView) {
                        TextView textView = (TextView) view;
                        if(textView.getBackground() instanceof GradientDrawable){
                            ((GradientDrawable) textView.getBackground()).setStroke(this.tempStrokeWidth = borderWidth.intValue() * 2, Color.WHITE);
                        }
                    }
                    // Keeps a zero-time slot in the sequence for the change already applied.
                    AnimatorSet animationFake = createFakeAnim(view);
                    animatorActionList.add(animationFake);
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("borderColor")){
                    // values[0] must be a String color accepted by Color.parseColor.
                    String borderColor = (String) animation.animationActionList.get(i).values[0];
                    if(view instanceof FancyButton){
                        FancyButton fancyButtonView = (FancyButton) view;
                        // Only this branch catches an unparseable color and falls back to black;
                        // in the other branches an IllegalArgumentException propagates out of
                        // setAnimation.
                        try {
                            fancyButtonView.setBorderColor(Color.parseColor(borderColor));
                        } catch (IllegalArgumentException e) {
                            Log.e(getClass().getSimpleName(), e.getMessage());
                            fancyButtonView.setBorderColor(Color.parseColor("black"));
                        }
                    } else if(view instanceof RoundedImageView) {
                        RoundedImageView roundedImageView = (RoundedImageView) view;
                        String filePath = FileManager.getDownloadUnzipFolder(mContext)
                                + "/" + StudyPathManager.getCurrentLessonDirectory(mContext)
                                + "/" + hashMapTagWithContent.get(view.getTag().toString());
                        Drawable imageDrawable = AppUtil.loadImageFromStorage(mContext, filePath);
                        ViewUtil.setBorderColorRoundedImageView(roundedImageView, imageDrawable, Color.parseColor(borderColor));
                    } else if(view instanceof DSAImageView){
                        DSAImageView DSAImageView = (DSAImageView) view;
                        DSAImageView.setBorderColor(Color.parseColor(borderColor));
                    } else if(view instanceof TextView) {
                        TextView textView = (TextView) view;
                        if(textView.getBackground() instanceof GradientDrawable){
                            ((GradientDrawable) textView.getBackground()).setStroke(this.tempStrokeWidth, Color.parseColor(borderColor));
                        }
                    }
                    AnimatorSet animationFake = createFakeAnim(view);
                    animatorActionList.add(animationFake);
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("background")) {
                    // String.valueOf accepts any value type, but the result must still parse as a
                    // color.
                    final String backgroundColor = String.valueOf(animation.animationActionList.get(i).values[0]);
                    if (view instanceof RoundedImageView) {
                        // For RoundedImageView, TextView and DSAImageView the current background
                        // must be a GradientDrawable, or the cast throws ClassCastException. The
                        // shape is recolored in place and then set again.
                        GradientDrawable shape = (GradientDrawable) view.getBackground();
                        shape.setColor(Color.parseColor(backgroundColor));
                        RoundedImageView shapeImageView = (RoundedImageView) view;
                        shapeImageView.setBackground(shape);
                    } else if(view instanceof TextView){
                        GradientDrawable shape = (GradientDrawable) view.getBackground();
                        shape.setColor(Color.parseColor(backgroundColor));
                        TextView shapeImageView = (TextView) view;
                        // setBackground exists from API 16, yet the older setBackgroundDrawable is
                        // used up to and including JELLY_BEAN.
                        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            shapeImageView.setBackgroundDrawable(shape);
                        } else {
                            shapeImageView.setBackground(shape);
                        }
                    }  else if(view instanceof FancyButton){
                        FancyButton shapeButton = (FancyButton) view;
                        shapeButton.setBackgroundColor(Color.parseColor(backgroundColor));
                    } else if(view instanceof DSAImageView){
                        GradientDrawable shape = (GradientDrawable) view.getBackground();
                        shape.setColor(Color.parseColor(backgroundColor));
                        DSAImageView imageView = (DSAImageView) view;
                        imageView.setBackground(shape);
                    } else {
                        // Any other view simply gets a plain color background.
                        view.setBackgroundColor(Color.parseColor(backgroundColor));
                    }

                    AnimatorSet animationFake = createFakeAnim(view);
                    animatorActionList.add(animationFake);
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("X")) {
                    final Float transformValue = ((Number) animation.animationActionList.get(i).values[0]).floatValue();
                    AnimatorSet animationAction;
                    // viewUtil.getXPercent converts the data value into a translationX target,
                    // animated from the current translation.
                    ObjectAnimator animationTransformX = ObjectAnimator.ofFloat(view, "translationX", viewUtil.getXPercent(transformValue));
                    animationTransformX.setDuration(duration);
                    animationAction = new AnimatorSet();
                    animationAction.playTogether(animationTransformX);
                    animatorActionList.add(animationAction);
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("centerX")) {
                    AnimatorSet animationAction;
                    // Target is (screen width − measured width) / 2, so with a 1080 screen and a
                    // 400 view it is 340. translationX offsets from the layout position, so the
                    // view is centered only when that position is the left edge. An unmeasured
                    // view has width 0 and moves to half the screen.
                    ObjectAnimator animationTransformX = ObjectAnimator.ofFloat(view, "translationX", ((viewUtil.getWidthScreen()-view.getMeasuredWidth())/2f));
                    animationTransformX.setDuration(duration);
                    animationAction = new AnimatorSet();
                    animationAction.playTogether(animationTransformX);
                    animatorActionList.add(animationAction);
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("Y")) {
                    final Float transformValue = ((Number) animation.animationActionList.get(i).values[0]).floatValue();
                    AnimatorSet animationAction;
                    Log.d("TRANSLATION_Y", "view.getY(): " + view.getY() + " | viewUtil.getYPercent(value): " + viewUtil.getYPercent(transformValue) + " | view.getMeasuredHeight(): " + view.getMeasuredHeight());
                    Float yValue = viewUtil.getYPercent(transformValue);
                    // A zero result adds no action at all, so this animation gets no slot from it;
                    // if it was the only action, its set plays empty.
                    if(yValue != 0) {
                        ObjectAnimator animationTransformY = ObjectAnimator.ofFloat(view, "translationY", yValue);
                        animationTransformY.setDuration(duration);
                        animationAction = new AnimatorSet();
                        animationAction.playTogether(animationTransformY);
                        animatorActionList.add(animationAction);
                    }
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("textLabelColor")) {
                    // Applied at build time to a TextView or FancyButton only; other views just
                    // get the placeholder slot.
                    final String textLabelColor = (String) animation.animationActionList.get(i).values[0];

                    if(view instanceof TextView){
                        TextView textViewView = (TextView) view;
                        textViewView.setTextColor(Color.parseColor(textLabelColor));
                    }  else if(view instanceof FancyButton){
                        FancyButton fancyButtonView = (FancyButton) view;
                        fancyButtonView.setTextColor(Color.parseColor(textLabelColor));
                    }

                    AnimatorSet animationFake = createFakeAnim(view);
                    animatorActionList.add(animationFake);
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("circle")) {
                    // A DSAImageView is made oval with its image reloaded from the lesson file.
                    // Any other view is cast to RoundedImageView and throws ClassCastException if
                    // it is not one.
                    if(view instanceof DSAImageView){
                        String filePath = FileManager.getDownloadUnzipFolder(mContext)
                                + "/" + StudyPathManager.getCurrentLessonDirectory(mContext)
                                + "/" + hashMapTagWithContent.get(view.getTag().toString());
                        Drawable oldDrawable = AppUtil.loadImageFromStorage(mContext, filePath);
                        DSAImageView imageViewView = (DSAImageView) view;
                        imageViewView.setOval(true, oldDrawable);
                    } else {
                        RoundedImageView imageView = (RoundedImageView) view;
                        // The old background is captured before switching to oval so its gradient
                        // color can be carried over; mutateBackground makes the background follow
                        // the oval shape.
                        Drawable oldDrawable = imageView.getBackground();
                        imageView.mutateBackground(true);
                        imageView.setOval(true);
                        if (oldDrawable instanceof GradientDrawable) {
                            GradientDrawable drawable = (GradientDrawable) oldDrawable;

                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // MUST FOR API 24 and above
                                    // error:java.lang.NullPointerException: Attempt to read from field 'android.content.res.ColorStateList android.graphics.drawable.GradientDrawable.mFillColor' on a null object reference
                                    imageView.setBackgroundColor(drawable.getColor().getDefaultColor());
                                }
                            } catch (NullPointerException e) {
                                // A gradient without a fill color throws here, so the original
                                // gradient is set back instead.
                                imageView.setBackground(drawable);
                            } catch (java.lang.NoSuchMethodError mNoSuchMethod) {
                                // MUST FOR OLDER API
                                // error: java.lang.NoSuchMethodError: No virtual method getColor()Landroid/content/res/ColorStateList; in class Landroid/graphics/drawable/GradientDrawable;
                                imageView.setBackground(drawable);
                            }
                        }
                    }

                    AnimatorSet animationFake = createFakeAnim(view);
                    animatorActionList.add(animationFake);
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("alpha")){
                    // Image views take an image alpha from 0 to 255, so 0.4 becomes 102.
                    // FancyButton takes a whole-view alpha from 0 to 1. Below JELLY_BEAN, the
                    // 0–255 ImageView.setAlpha(int) stands in for setImageAlpha, which that
                    // version lacks.
                    final Float alphaValue = ((Number) animation.animationActionList.get(i).values[0]).floatValue();
                    if (view instanceof RoundedImageView) {
                        RoundedImageView imageView2 = (RoundedImageView) view;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            imageView2.setImageAlpha((int)(alphaValue * 255));
                        } else{
                            imageView2.setAlpha((int)(alphaValue * 255));
                        }
                    } else if(view instanceof FancyButton){
                        FancyButton fancyButtonView = (FancyButton) view;
                        fancyButtonView.setAlpha(alphaValue);
                    } else if(view instanceof DSAImageView){
                        DSAImageView DSAImageView = (DSAImageView) view;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            DSAImageView.setImageAlpha((int)(alphaValue * 255));
                        } else{
                            DSAImageView.setAlpha((int)(alphaValue * 255));
                        }
                    }

                    AnimatorSet animationFake = createFakeAnim(view);
                    animatorActionList.add(animationFake);
                } else if(animation.animationActionList.get(i).type.equalsIgnoreCase("textButtonColor")) {
                    // Same handling as textLabelColor: applied at build time to a TextView or
                    // FancyButton.
                    final String textButtonColor = (String) animation.animationActionList.get(i).values[0];

                    if(view instanceof TextView){
                        TextView textViewView = (TextView) view;
                        textViewView.setTextColor(Color.parseColor(textButtonColor));
                    }  else if(view instanceof FancyButton){
                        FancyButton fancyButtonView = (FancyButton) view;
                        fancyButtonView.setTextColor(Color.parseColor(textButtonColor));
                    }

                    AnimatorSet animationFake = createFakeAnim(view);
                    animatorActionList.add(animationFake);
                }
            }

            // All actions of one Animation start together, and the set ends when the longest one
            // ends.
            animatorActionSet.playTogether(animatorActionList);
            animatorList.add(animatorActionSet);
        }

        // The Animations of one group run one after another, so each waits for the previous one to
        // finish.
        animationSet.playSequentially(animatorList);

        // Tells mListener which group id finished and whether it was flagged to advance
        // automatically.
        animationSet.addListener(new CustomAnimatorListener(mListener, animationIdTag, isAutoNext));

        return animationSet;
    }

    // Zero-duration placeholder so instant property changes still occupy a slot in the sequence
    private AnimatorSet createFakeAnim(final View view){
        // Rotation from 0 to 0 over 0 ms changes nothing visible but gives the set a child so it
        // counts in the sequence.
        ObjectAnimator animationZero1 = ObjectAnimator.ofFloat(view, "rotation", 0f, 0f);
        animationZero1.setDuration(0);
        AnimatorSet  animation = new AnimatorSet();
        animation.playTogether(animationZero1);

        return animation;
    }
}
