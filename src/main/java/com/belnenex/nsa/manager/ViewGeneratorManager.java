/*
 * Callers build it with the two root containers and a view group, run generateView once those
 * containers are on screen, and only then dispatch content through manageContentView and taps
 * through setContentClick, because every later step finds its target by a tag search over
 * viewContent and viewMaster. generateView runs creation, setViewCoordinate and setViewAttribute
 * in that order, and only the last step arms the onViewGenerated callback; generateViewOld builds
 * in one pass and arms neither callback. Tap actions write the shared fill-in fields, which the
 * getters read and resetPairFillInTheBlank rewinds. Frames and margins are percents that ViewUtil
 * turns into pixels.
 */
package com.belnenex.nsa.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ButtonAttr;
import com.belnenex.nsa.ui.DSAEditText;
import com.belnenex.nsa.ui.DSAFrameLayout;
import com.belnenex.nsa.ui.DSAImageView;
import com.belnenex.nsa.ui.DSATextView;
import com.belnenex.nsa.ui.Tag;
import com.belnenex.nsa.ui.TagView;
import com.belnenex.nsa.ui.TextAttr;
import com.belnenex.nsa.ui.ZoomableScrollView;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.EncryptionUtil;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Builds a lesson screen from a LessonDataMaster.ViewGroup and then drives it: it fills content,
 * wires clicks and tracks fill-in-the-blank state. Every generated view is found later by its tag,
 * which is the viewId from the data. Each view also gets a generated Android id so RelativeLayout
 * rules and Tag objects can refer to it.
 */
public class ViewGeneratorManager {

    //Data Const
    public static final String ATTRIBUTE_TYPE_AUTOFRAME = "autoFrame";
    /**
     * Attribute names as they arrive in the lesson data. Several switches below match the same
     * names as string literals instead of through these constants, so renaming a constant here
     * does not change what those switches accept.
     */
    public static final String ATTRIBUTE_TYPE_BACKGROUND = "background";
    public static final String ATTRIBUTE_TYPE_BORDERCOLOR = "borderColor";
    public static final String ATTRIBUTE_TYPE_BORDERWIDTH = "borderWidth";
    public static final String ATTRIBUTE_TYPE_CENTER = "center";
    public static final String ATTRIBUTE_TYPE_CENTERX = "centerX";
    public static final String ATTRIBUTE_TYPE_CENTERY = "centerY";
    public static final String ATTRIBUTE_TYPE_CIRCLE = "circle";
    public static final String ATTRIBUTE_TYPE_CONTENTHEIGHT = "contentHeight";
    public static final String ATTRIBUTE_TYPE_CONTENTMODE = "contentMode";
    public static final String ATTRIBUTE_TYPE_CONTENTWIDTH = "contentWidth";
    public static final String ATTRIBUTE_TYPE_CORNERRADIUS = "cornerRadius";
    public static final String ATTRIBUTE_TYPE_FONTALIGNMENT = "fontAlignment";
    public static final String ATTRIBUTE_TYPE_FONTBOLD = "fontBold";
    public static final String ATTRIBUTE_TYPE_FONTFAMILY = "fontFamily";
    public static final String ATTRIBUTE_TYPE_FONTSIZE = "fontSize";
    public static final String ATTRIBUTE_TYPE_GIF = "gif";
    public static final String ATTRIBUTE_TYPE_HEIGHTFROMWIDTHSCREEN = "heightFromWidthScreen";
    public static final String ATTRIBUTE_TYPE_HIGHLIGHTCHAR = "highlightCharacter";
    public static final String ATTRIBUTE_TYPE_IMAGE = "image";
    public static final String ATTRIBUTE_TYPE_MARGINBOTTOM = "marginBottom";
    public static final String ATTRIBUTE_TYPE_MARGINLEFT = "marginLeft";
    public static final String ATTRIBUTE_TYPE_MARGINRIGHT = "marginRight";
    public static final String ATTRIBUTE_TYPE_MARGINTOP = "marginTop";
    public static final String ATTRIBUTE_TYPE_MAXLINES = "maxLines";
    public static final String ATTRIBUTE_TYPE_SCROLLLABEL = "scrollLabel";
    public static final String ATTRIBUTE_TYPE_SQUARE = "square";
    public static final String ATTRIBUTE_TYPE_TEXT = "text";
    public static final String ATTRIBUTE_TYPE_TEXTBOLD = "textBold";
    public static final String ATTRIBUTE_TYPE_TEXTCOLOR = "textColor";
    public static final String ATTRIBUTE_TYPE_X_AFTER_VIEW = "xAfterView";
    public static final String ATTRIBUTE_TYPE_X_BEFORE_VIEW = "xBeforeView";
    public static final String ATTRIBUTE_TYPE_Y_AFTER_VIEW = "yAfterView";
    public static final String ATTRIBUTE_TYPE_Y_BEFORE_VIEW = "yBeforeView";
    /**
     * Content type names read by manageContentView and setContentView. Types such as "textHtml",
     * "autoScroll", "fontBold" and "highlightCharacter" are matched there as literals and have no
     * constant.
     */
    public static final String CONTENT_TYPE_IMAGE = "image";
    public static final String CONTENT_TYPE_MAXLINES = "maxLines";
    public static final String CONTENT_TYPE_SCROLLLABEL = "scrollLabel";
    public static final String CONTENT_TYPE_TEXTBUTTON = "textButton";
    public static final String CONTENT_TYPE_TEXTINPUT = "textInput";
    public static final String CONTENT_TYPE_TEXTLABEL = "textLabel";
    public static final String CONTENT_TYPE_VIDEO = "video";
    /**
     * viewType names. generateView matches UIButton, UIInput and UIImageView with literals equal
     * to these constants, and generateViewOld uses literals for every type. Neither builder has a
     * case for UIVideoView, so such an entry produces no view, and every later lookup of its
     * viewId finds nothing.
     */
    public static final String TYPE_VIEW_UIBUTTON = "UIButton";
    public static final String TYPE_VIEW_UIIMAGEVIEW = "UIImageView";
    public static final String TYPE_VIEW_UIINPUT = "UIInput";
    public static final String TYPE_VIEW_UILABEL = "UILabel";
    public static final String TYPE_VIEW_UISCROLLVIEW = "UIScrollView";
    public static final String TYPE_VIEW_UIVIDEOVIEW = "UIVideoView";
    public static final String TYPE_VIEW_UIVIEW = "UIView";
    public static final String VIEW_GROUPID_PRESENTATION1 = "presentation1";
    public static final String VIEW_GROUPID_QUESTIONTYPEONE = "questionTypeOne";
    public static final String VIEW_GROUPID_QUESTIONTYPETWO = "questionTypeTwo";
    /**
     * The two subViewOf values that attach a view straight to a root container. Any other
     * subViewOf is taken as the viewId of a parent already created in this build and is looked up
     * by tag.
     */
    public static final String VIEW_SUBVIEWOF_CONTENTVIEW = "contentView";
    public static final String VIEW_SUBVIEWOF_MASTERVIEW = "masterView";

    //Data Var
    private LessonDataMaster.ViewGroup viewGroup;
    /**
     * Root containers searched by the tag lookups in this class and emptied at the start of each
     * build. The click-enabling and pausing methods walk only viewContent's direct children.
     */
    private RelativeLayout viewMaster, viewContent;
    private Context context = null;
    private ViewUtil viewUtil = null;
    /**
     * Filled by setContentView for image, GIF and text-label content. The border actions on a
     * RoundedImageView rebuild its picture from the file name stored here, so the entry has to
     * exist before such a tap.
     */
    private HashMap<String, String> hashMapTagContent;
    private EncryptionUtil encryptionUtil;

    //Rendered Status
    private boolean isRendered = false;
    /**
     * Hex color of the screen behind the views, which the rounded-corner masks are painted in. Null
     * means the default R.color.background.
     */
    private String backgroundColor;

    //Listener
    private ViewListener mListener;
    /**
     * The layout listener added by the latest callViewGenerated. Keeping it lets the next build
     * remove it before adding a new one, so viewContent carries only one onViewGenerated listener
     * at a time.
     */
    private ViewTreeObserver.OnGlobalLayoutListener viewGeneratedListener;
    //Video Var
    ScalableType CHOSEN_SCALABLE = ScalableType.CENTER_CROP;
    /**
     * Words of the fill-in question split on single spaces. Set on the first "textOnTheBlank"
     * click and restored by resetPairFillInTheBlank.
     */
    private String[] qText;
    private HashMap<Integer, String> optionPair = new HashMap<>();
    /**
     * Maps an option's viewId to the word index it currently fills. Presence of a key means that
     * option is placed in the question.
     */
    private HashMap<String, Integer> viewOptionPair = new HashMap<>();
    /**
     * Plain text of the question after the latest textOnTheBlank toggle, with the underline markup
     * already rendered away; null until the first toggle.
     */
    private String textQuestionToFill;
    /**
     * All items of the answer component in screen order, fixed words and typed answers alike, as
     * read by the latest checkInput.
     */
    private List<String> textAnswerInput;
    /**
     * Only the typed answers, in screen order, from the latest checkInput; a field left empty adds
     * an empty string, so positions stay aligned with the blanks.
     */
    private List<String> textUserAnswerInput;
    /**
     * Word index to trailing punctuation of each blank, filled when an input is first built.
     */
    private HashMap<Integer, String> answerInputPair = new HashMap<>();
    /**
     * The answer component read by the latest checkInput, returned by getViewAnswerInput.
     */
    private View viewAnswerInput;
    /**
     * The question text as the first textOnTheBlank toggle found it; null until then, which is how
     * resetPairFillInTheBlank knows there is nothing to restore.
     */
    private String originalQText;
    private Fonts fonts;

    /**
     * Empty until a question text is shown or a blank is toggled.
     */
    private String questionTextOnScreen = "";


    /**
     * This constructor leaves fonts unset. The textInput branch of setContentView uses fonts, so
     * that path needs the other constructor.
     */
    public ViewGeneratorManager(Context context, RelativeLayout viewMaster, RelativeLayout viewContent, LessonDataMaster.ViewGroup vg, ViewListener mListener) {
        this.viewMaster = viewMaster;
        this.viewContent = viewContent;
        this.context = context;


        // The no-argument ViewUtil carries no landscape, tablet or margin settings, unlike the one
        // built by the other constructor.
        viewUtil = new ViewUtil();

        this.viewGroup = vg;
        this.mListener = mListener;
        hashMapTagContent = new HashMap<>();
        encryptionUtil = new EncryptionUtil(context);
    }

    /**
     * currentActivity and marginPercent only configure ViewUtil, together with the tablet check,
     * and every percent-to-pixel conversion in this class goes through that ViewUtil.
     */
    public ViewGeneratorManager(Context context, RelativeLayout viewMaster, RelativeLayout viewContent, LessonDataMaster.ViewGroup vg, ViewListener mListener, String currentActivity, float marginPercent) {
        this.viewMaster = viewMaster;
        this.viewContent = viewContent;
        this.context = context;

        // Landscape is detected by the substring "landscape" in currentActivity, which therefore
        // must not be null.
        viewUtil = new ViewUtil(currentActivity.contains("landscape"), AppUtil.isTablet(context), viewContent, marginPercent);

        this.viewGroup = vg;
        this.mListener = mListener;
        hashMapTagContent = new HashMap<>();
        encryptionUtil = new EncryptionUtil(context);
        this.fonts = new Fonts(context);

    }

    /**
     * Returns the content last set for this tag by image, GIF or text-label content, or null if
     * none.
     */
    public String getContentNameByTag(String tag) {
        return hashMapTagContent.get(tag);
    }

    /**
     * Set before generateView. A null or empty color keeps the default.
     */
    public void setBackgroundColor(String backgroundColor) {
        // Turning "" into null lets getCornerDrawable treat an empty color like a missing one and
        // use R.color.background, instead of failing to parse "" and falling back to white.
        this.backgroundColor = (backgroundColor == null || backgroundColor.equals("")) ? null : backgroundColor;
    }

    /**
     * Replaces the listener given to the constructor; later callbacks go to this one.
     */
    public void setViewListener(ViewListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Only removes views. The fill-in fields, isRendered and the onViewGenerated listener on
     * viewContent are kept, so a later generateView reports onViewGenerated but not
     * onViewGeneratedOnce.
     */
    public void resetView() {
        if (viewContent.getChildCount() > 0)
            viewContent.removeAllViews();
        if (viewMaster.getChildCount() > 0)
            viewMaster.removeAllViews();
    }

    /**
     * Builds the screen in three ordered steps. First every view is created empty, tagged and
     * attached with 0x0 params. Then setViewCoordinate gives each its frame, and setViewAttribute
     * applies attributes. Creating all views first means anchor lookups (xAfterView, center and so
     * on) can find views listed later. A view whose subViewOf names another view still needs that
     * parent earlier in viewList, because addView looks it up at once.
     */
    public void generateView() {
        // Emptying both containers first makes a repeated call rebuild the screen instead of
        // stacking a second copy of every view. Fresh ids are generated on every build, so ids
        // held from an earlier build no longer match anything.
        if (viewContent.getChildCount() > 0) {
            viewContent.removeAllViews();
            Log.d(getClass().getSimpleName(), "removeAllViews()");
        }

        if (viewMaster.getChildCount() > 0) {
            viewMaster.removeAllViews();
            Log.d(getClass().getSimpleName(), "removeAllViews()");
        }

        // With no view group both containers stay empty. No onViewGenerated listener is registered
        // either.
        if (viewGroup == null) {
            Log.d(getClass().getSimpleName(), "viewGroup is not found == null");
            return;
        }

        List<LessonDataMaster.View> viewList = viewGroup.viewList;

        // frames is read here only by the scroll view case, for its inner content size; every
        // other view gets its position and size later in setViewCoordinate.
        for (int i = 0; i < viewList.size(); i++) {
            String viewId = viewList.get(i).viewId;
            String viewType = viewList.get(i).viewType;
            float[] frames = viewList.get(i).frames;
            String subViewOf = viewList.get(i).subViewOf;

            // An unknown viewType creates nothing, so later steps cannot find that viewId.
            switch (viewType) {
                case TYPE_VIEW_UILABEL: {

                    DSATextView label = new DSATextView(context);
                    // Dip keeps this default independent of the user's font scale; a fontSize
                    // attribute in setViewAttribute later replaces it, also in dip.
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    label.setTextColor(Color.BLACK);
                    View set = getTaggedView(label, viewId, ViewUtil.generateViewId());
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + set.getId());
                    addView(subViewOf, set);

                    break;
                }
                case TYPE_VIEW_UIVIEW: {

                    DSAFrameLayout view = new DSAFrameLayout(context);
                    View set = getTaggedView(view, viewId, ViewUtil.generateViewId());
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + set.getId());
                    addView(subViewOf, set);

                    break;
                }
                case "UIButton": {

                    FancyButton button = new FancyButton(context);

                    // A button starts with empty text, a white background and black 17 dip text,
                    // so a button whose attributes set none of these still shows with these
                    // defaults.
                    button.setText("");
                    button.setBackgroundColor(Color.WHITE);
                    button.setTextColor(Color.BLACK);
                    button.getTextViewObject().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                    View set = getTaggedView(button, viewId, ViewUtil.generateViewId());
                    // Only the top and bottom padding are cleared; the left and right padding that
                    // FancyButton set are kept, so the whole frame height goes to the button's
                    // content.
                    set.setPadding(set.getPaddingLeft(), 0, set.getPaddingRight(), 0);
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + set.getId());
                    addView(subViewOf, set);

                    break;
                }
                case "UIInput": {

                    // An input is a RelativeLayout wrapping a single TextView. Later textInput
                    // content replaces that TextView with a LinearLayout of word rows, and several
                    // methods tell the two states apart only by the type of child 0.
                    RelativeLayout input = new RelativeLayout(context);
                    TextView editText = new TextView(context);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // WRAP_CONTENT lets the text keep its natural size inside whatever frame the
                    // wrapper gets later.
                    input.addView(editText, params);

                    View set = getTaggedView(input, viewId, ViewUtil.generateViewId());
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + set.getId());
                    addView(subViewOf, set);
                    break;
                }
                case "UIImageView": {

                    DSAImageView imageView = new DSAImageView(context);
                    // FIT_XY stretches the picture to the frame, ignoring its aspect ratio, until
                    // a contentMode attribute chooses another scale type.
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    View set = getTaggedView(imageView, viewId, ViewUtil.generateViewId());
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + set.getId());
                    addView(subViewOf, set);

                    break;
                }
                // The tag and id go on the inner RelativeLayout, not on the ZoomableScrollView. A
                // lookup by this viewId therefore returns the inner layout, and views with
                // subViewOf equal to this viewId are added inside the scrolling content.
                // setViewCoordinate and setViewAttribute step up with getParent() to reach the
                // scroll view.
                case TYPE_VIEW_UISCROLLVIEW: {
                    ZoomableScrollView scrollView = new ZoomableScrollView(context);
                    RelativeLayout innerLayout = new RelativeLayout(context);
                    // frames holds percents: [0] x, [1] y, [2] width, [3] height. Here the inner
                    // content starts as large as the frame.
                    FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams((int) viewUtil.getWidthPercent(frames[2]), (int) viewUtil.getHeightPercent(frames[3]));

                    // The id is generated before the inner layout is attached; getTaggedView then
                    // puts both the id and the tag on that inner layout.
                    int id = ViewUtil.generateViewId();
                    scrollView.addView(innerLayout, flayoutParams);
                    scrollView.setFadingEdgeLength(150);

                    View set = getTaggedView(innerLayout, viewId, id);
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + set.getId());
                    // The scroll view, not the tagged inner layout, is attached to the parent.
                    addView(subViewOf, scrollView);

                    break;
                }
            }
        }

        // Coordinates must come before attributes, because yAfterView, xAfterView and the
        // before-view rules in setViewAttribute read each anchor's position and layout params, and
        // only setViewCoordinate sets those.
        setViewCoordinate(viewList);
        setViewAttribute(viewList);

        // The views exist now, so contents may be applied; this is told only after the first
        // generation.
        if (!isRendered) {
            isRendered = true;
            // mListener has to be non-null by now, as it must be for the onViewGenerated callback
            // that setViewAttribute has just armed.
            mListener.onViewGeneratedOnce();
        }
    }

    /**
     * Single-pass builder. Each view is created, configured and attached in list order. Anchors
     * for x/y rules, center and subViewOf must therefore come earlier in viewList. Positions are
     * set both by translation and by RelativeLayout rules.
     */
    public void generateViewOld() {
        if (viewContent.getChildCount() > 0) {
            viewContent.removeAllViews();
            Log.d(getClass().getSimpleName(), "removeAllViews()");
        }

        if (viewMaster.getChildCount() > 0) {
            viewMaster.removeAllViews();
            Log.d(getClass().getSimpleName(), "removeAllViews()");
        }

        if (viewGroup == null) {
            Log.d(getClass().getSimpleName(), "viewGroup is not found == null");
            return;
        }

        List<LessonDataMaster.View> viewList = viewGroup.viewList;
        String viewGroupId = viewGroup.viewGroupId;
        // Each view is looked up and attached as soon as it is built, so an anchor or parent that
        // is not built yet makes this view skip that rule, or stay unattached.
        for (int i = 0; i < viewList.size(); i++) {
            String viewId = viewList.get(i).viewId;
            float[] shufflerLevel = viewList.get(i).shufflerLevel;
            String viewType = viewList.get(i).viewType;
            float[] frames = viewList.get(i).frames;
            String subViewOf = viewList.get(i).subViewOf;
            // Margins start at 0 for every view; only the margin attributes present replace them,
            // and they end up as RelativeLayout margins on the params, not as translations.
            int defaultMargin = 0;
            switch (viewType) {
                case "UIView":

                    final DSAFrameLayout uiViewFrame = new DSAFrameLayout(context);
                    final GradientDrawable uiViewBackground = new GradientDrawable();

                    // No layout has run yet, so the view's left and top are 0, and setX and setY
                    // store these values as translation. Layout later adds whatever position the
                    // margins and RelativeLayout rules give, so the two effects add up on screen.
                    uiViewFrame.setX(viewUtil.getXPercent(frames[0]));
                    uiViewFrame.setY(viewUtil.getYPercent(frames[1]));

                    // width and height are declared in this case and reused by the later cases of
                    // the switch; each case assigns them again before using them.
                    int width = (int) viewUtil.getWidthPercent(frames[2]);
                    int height = (int) viewUtil.getHeightPercent(frames[3]);

                    final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);

                    List<LessonDataMaster.Attribute> attributeList = viewList.get(i).attributeList;

                    // The transparent default means a borderWidth without a borderColor draws a
                    // stroke of that width that cannot be seen.
                    String borderColor = "#00000000";
                    int borderThickness = 0;

                    int marginTop = defaultMargin;
                    int marginRight = defaultMargin;
                    int marginBottom = defaultMargin;
                    int marginLeft = defaultMargin;

                    for (LessonDataMaster.Attribute attribute : attributeList) {
                        String typeAttribute = attribute.type;
                        switch (typeAttribute) {

                            case "background":
                                // Color.parseColor accepts #RRGGBB, #AARRGGBB or a few color
                                // names; any other string throws IllegalArgumentException, which
                                // is not caught, so this method stops with the remaining views
                                // unbuilt.
                                uiViewBackground.setColor(Color.parseColor((String) attribute.values[0]));
                                break;
                            case "cornerRadius":
                                // Corner radius values are doubled: 8 in the data draws a 16 px
                                // radius. The drawable is built in a layout listener because it
                                // needs the measured size. The listener is never removed, so it
                                // runs again on every layout pass.
                                final Float value = ((Number) attribute.values[0]).floatValue();
                                uiViewFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                    @Override
                                    public void onGlobalLayout() {
                                        // Passes null as the color, so in this builder the corner
                                        // mask is always painted in R.color.background;
                                        // setViewAttribute passes the backgroundColor field
                                        // instead.
                                        Drawable drawable = getCornerDrawable(uiViewFrame, (value * 2), null);
                                        uiViewFrame.setForeground(drawable);
                                    }
                                });

                                break;
                            case "centerX":
                                // Case is ignored, so "Screen" also centers on the screen.
                                if (((String) attribute.values[0]).equalsIgnoreCase("screen")) {
                                    // A centered frame needs equal space on both sides. Width 60
                                    // gives a left edge at (100 - 60) / 2 = 20 percent.
                                    float center = (100 - frames[2]) / 2;

                                    uiViewFrame.setX(viewUtil.getXPercent(center));

                                } else {

                                    // Any other value is taken as an anchor viewId. If that anchor
                                    // has not been built yet, or is not found, the frame x stays
                                    // as it is.
                                    final View anchorView_centerX = ViewUtil.findViewOnScreenByTag(((String) attribute.values[0]), viewContent, viewMaster);

                                    if (anchorView_centerX != null) {

                                        Log.d("ENTER_HERE", "yee. ANCHOR : " + anchorView_centerX.getTag());
                                        uiViewFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                // The width difference is divided as an int before
                                                // becoming a float. Anchor width 101 and own width
                                                // 50 give an offset of 25, not 25.5. The listener
                                                // stays registered and re-centers on each layout
                                                // pass.
                                                float half_dif = (anchorView_centerX.getWidth() - uiViewFrame.getWidth()) / 2;
                                                float newX = anchorView_centerX.getX() + half_dif;
                                                uiViewFrame.setX(newX);
                                            }
                                        });
                                    }
                                }
                                break;
                            case "yBeforeView":
                                // Each before/after anchor does two things: the RelativeLayout
                                // rule moves this view's layout slot next to the anchor, and setY
                                // copies the anchor's current y, which before layout is only its
                                // frame translation, as an extra translation on top of that slot.
                                String tag_before = (String) attribute.values[0];
                                View yBeforeView = ViewUtil.findViewOnScreenByTag(tag_before, viewContent, viewMaster);
                                if (yBeforeView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag_before + ").getId() = " + yBeforeView.getId());
                                    params1.addRule(RelativeLayout.ABOVE, yBeforeView.getId());
                                    uiViewFrame.setY(yBeforeView.getY());
                                }
                                break;
                            case "yAfterView":
                                // BELOW puts this view's top at the anchor's bottom edge once laid
                                // out; the anchor's current y is again added as translation.
                                String tag = (String) attribute.values[0];
                                View yAfterView = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                                if (yAfterView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag + ").getId() = " + yAfterView.getId());
                                    params1.addRule(RelativeLayout.BELOW, yAfterView.getId());
                                    uiViewFrame.setY(yAfterView.getY());
                                }
                                break;
                            case "borderColor":
                                borderColor = ((String) attribute.values[0]);
                                break;
                            case "borderWidth":
                                // Used as given, while buttons and image views double their border
                                // width.
                                borderThickness = ((Number) attribute.values[0]).intValue();
                                break;
                            case "xBeforeView":
                                View xBeforeView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (xBeforeView != null) {
                                    // LEFT_OF puts this view's right edge at the anchor's left
                                    // edge; the anchor's x is added as translation, as with the y
                                    // rules.
                                    params1.addRule(RelativeLayout.LEFT_OF, xBeforeView.getId());
                                    uiViewFrame.setX(xBeforeView.getX());
                                }
                                break;
                            case "xAfterView":
                                View anchorView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (anchorView != null) {
                                    // RIGHT_OF puts this view's left edge at the anchor's right
                                    // edge, with the anchor's x added as translation.
                                    params1.addRule(RelativeLayout.RIGHT_OF, anchorView.getId());
                                    uiViewFrame.setX(anchorView.getX());
                                }
                                break;
                            case "square":
                                // Works because width and height are written into params1 after
                                // the loop, so "square" and "heightFromWidthScreen" may appear in
                                // any order. The last one in the list wins.
                                boolean isSquare = castToBoolean(attribute.values[0]);
                                if (isSquare) {
                                    height = width;
                                }
                                break;
                            case "marginTop":
                                // All four margins are converted as percents of width, so a
                                // vertical margin also scales with the screen width.
                                marginTop = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginBottom":
                                marginBottom = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginLeft":
                                marginLeft = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginRight":
                                marginRight = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "heightFromWidthScreen":
                                // The percent is truncated to an int first, so 12.9 is taken as
                                // 12.
                                Integer heightPercentOfWidth = ((Number) attribute.values[0]).intValue();

                                height = (int) viewUtil.getWidthPercent(heightPercentOfWidth);
                                break;
                        }
                    }
                    // Applied after the loop so borderColor and borderWidth may come in any order.
                    // Without them the stroke is 0 wide and fully transparent.
                    uiViewBackground.setStroke(borderThickness, Color.parseColor(borderColor));

                    // Up to API 16 the older setBackgroundDrawable is used; newer versions use
                    // setBackground.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        uiViewFrame.setBackgroundDrawable(uiViewBackground);
                    } else {
                        uiViewFrame.setBackground(uiViewBackground);
                    }

                    uiViewFrame.setTag(viewId);
                    // The id is set before the view is attached, so the RelativeLayout rules of
                    // views built after it can refer to it.
                    int frameViewId = ViewUtil.generateViewId();
                    uiViewFrame.setId(frameViewId);
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + uiViewFrame.getId());

                    /*MARGINS*/
                    params1.setMargins(marginLeft, marginTop, marginRight, marginBottom);

                    params1.width = width;
                    params1.height = height;

                    // A subViewOf that names neither container is looked up by tag. When no such
                    // view exists this view is not attached at all.
                    if (subViewOf.equals(VIEW_SUBVIEWOF_CONTENTVIEW)) {
                        viewContent.addView(uiViewFrame, params1);
                    } else if (subViewOf.equals(VIEW_SUBVIEWOF_MASTERVIEW)) {
                        viewMaster.addView(uiViewFrame, params1);
                    } else {
                        View targetView = ViewUtil.findViewOnScreenByTag(subViewOf, viewContent, viewMaster);
                        // The cast needs the named parent to be a ViewGroup; a parent tag that
                        // names a plain view throws ClassCastException.
                        ViewGroup targetViewGroup = (ViewGroup) targetView;
                        if (targetViewGroup != null)
                            targetViewGroup.addView(uiViewFrame, params1);
                    }
                    break;
                case "UIButton":

                    final FancyButton button = new FancyButton(context);

                    button.setX(viewUtil.getXPercent(frames[0]));
                    button.setY(viewUtil.getYPercent(frames[1]));

                    width = (int) viewUtil.getWidthPercent(frames[2]);
                    height = (int) viewUtil.getHeightPercent(frames[3]);

                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

                    attributeList = viewList.get(i).attributeList;

                    marginTop = defaultMargin;
                    marginRight = defaultMargin;
                    marginBottom = defaultMargin;
                    marginLeft = defaultMargin;

                    // Unlike the UIView case, each style attribute here goes straight onto the
                    // FancyButton as soon as it is read.
                    for (LessonDataMaster.Attribute attribute : attributeList) {
                        String typeAttribute = attribute.type;

                        Log.d(getClass().getSimpleName(), "type attribute: " + typeAttribute);

                        switch (typeAttribute) {

                            case "background":
                                button.setBackgroundColor(Color.parseColor((String) attribute.values[0]));
                                // Every button background also sets the same fixed focus color.
                                button.setFocusBackgroundColor(Color.parseColor("#6089D6"));

                                break;
                            case "textColor":
                                button.setTextColor(Color.parseColor((String) attribute.values[0]));
                                break;
                            case "text":
                                // The text from the data replaces the empty default; textButton
                                // content can replace it again later through setContentText.
                                button.setText((String) attribute.values[0]);
                                break;
                            case "cornerRadius":
                                // Radius and border width are doubled as elsewhere: a cornerRadius
                                // of 6 gives 12 and a borderWidth of 1 gives 2.
                                button.setRadius(((Number) attribute.values[0]).intValue() * 2);
                                break;
                            case "borderColor":
                                button.setBorderColor(Color.parseColor((String) attribute.values[0]));
                                break;
                            case "borderWidth":
                                button.setBorderWidth(((Number) attribute.values[0]).intValue() * 2);
                                break;
                            case "centerX":
                                if (((String) attribute.values[0]).equalsIgnoreCase("screen")) {
                                    float center = (100 - frames[2]) / 2;

                                    button.setX(viewUtil.getXPercent(center));

                                } else {

                                    final View anchorView_centerX = ViewUtil.findViewOnScreenByTag(((String) attribute.values[0]), viewContent, viewMaster);

                                    if (anchorView_centerX != null) {

                                        Log.d("ENTER_HERE", "yee. ANCHOR : " + anchorView_centerX.getTag());
                                        // The listener recenters on every layout pass, using the
                                        // anchor's current width and x, so the button keeps
                                        // following its anchor.
                                        button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                float half_dif = (anchorView_centerX.getWidth() - button.getWidth()) / 2;
                                                float newX = anchorView_centerX.getX() + half_dif;
                                                button.setX(newX);
                                            }
                                        });
                                    }
                                }

                                break;
                            case "yBeforeView":
                                String tag_before = (String) attribute.values[0];
                                View yBeforeView = ViewUtil.findViewOnScreenByTag(tag_before, viewContent, viewMaster);
                                if (yBeforeView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag_before + ").getId() = " + yBeforeView.getId());
                                    params.addRule(RelativeLayout.ABOVE, yBeforeView.getId());
                                    button.setY(yBeforeView.getY());
                                }
                                break;
                            case "yAfterView":
                                String tag = (String) attribute.values[0];
                                View yAfterView = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                                if (yAfterView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag + ").getId() = " + yAfterView.getId());
                                    params.addRule(RelativeLayout.BELOW, yAfterView.getId());
                                    button.setY(yAfterView.getY());
                                }
                                break;
                            case "autoFrame":
                                boolean enable = castToBoolean(attribute.values[0]);
                                break;
                            case "xBeforeView":
                                View xBeforeView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (xBeforeView != null) {
                                    params.addRule(RelativeLayout.LEFT_OF, xBeforeView.getId());
                                    button.setX(xBeforeView.getX());
                                }
                                break;
                            case "xAfterView":
                                View anchorView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (anchorView != null) {
                                    params.addRule(RelativeLayout.RIGHT_OF, anchorView.getId());
                                    button.setX(anchorView.getX());
                                }
                                break;
                            case "square":
                                boolean isSquare = castToBoolean(attribute.values[0]);
                                if (isSquare) {
                                    height = width;
                                }
                                break;
                            case "marginTop":
                                marginTop = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginBottom":
                                marginBottom = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginLeft":
                                marginLeft = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginRight":
                                marginRight = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "heightFromWidthScreen":
                                Integer heightPercentOfWidth = ((Number) attribute.values[0]).intValue();

                                height = (int) viewUtil.getWidthPercent(heightPercentOfWidth);
                                break;
                        }
                    }

                    button.setTag(viewId);
                    int btnViewId = ViewUtil.generateViewId();
                    button.setId(btnViewId);
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + button.getId());

                    /*MARGINS*/
                    params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                    Log.i(getClass().getSimpleName(), "generateView: " + marginTop);
                    params.width = width;
                    params.height = height;

                    if (subViewOf.equals(VIEW_SUBVIEWOF_CONTENTVIEW)) {
                        viewContent.addView(button, params);
                    } else if (subViewOf.equals(VIEW_SUBVIEWOF_MASTERVIEW)) {
                        viewMaster.addView(button, params);
                    } else {
                        View targetView = ViewUtil.findViewOnScreenByTag(subViewOf, viewContent, viewMaster);
                        ViewGroup targetViewGroup = (ViewGroup) targetView;
                        if (targetViewGroup != null)
                            targetViewGroup.addView(button, params);
                    }
                    break;
                case "UIInput":

                    // The wrapper takes the frame, margins and rules, while the inner TextView
                    // only wraps its text; fontAlignment sets the wrapper's gravity, which
                    // positions that TextView inside the frame.
                    RelativeLayout parentEdittext = new RelativeLayout(context);
                    TextView edittext = new TextView(context);

                    parentEdittext.setX(viewUtil.getXPercent(frames[0]));
                    parentEdittext.setY(viewUtil.getYPercent(frames[1]));

                    width = (int) viewUtil.getWidthPercent(frames[2]);
                    height = (int) viewUtil.getHeightPercent(frames[3]);

                    final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);

                    attributeList = viewList.get(i).attributeList;

                    marginTop = defaultMargin;
                    marginLeft = defaultMargin;
                    marginRight = defaultMargin;
                    marginBottom = defaultMargin;

                    for (LessonDataMaster.Attribute attribute : attributeList) {
                        String typeAttribute = attribute.type;

                        Log.d(getClass().getSimpleName(), "type attribute: " + typeAttribute);


                        switch (typeAttribute) {

                            case "text":
                                // Text from the data goes onto the inner TextView; textInput
                                // content later converts that TextView into rows of words and
                                // blanks.
                                edittext.setText((String) attribute.values[0]);
                                break;
                            case "textBold":
                            case "fontBold":
                                // setTypeface(null, BOLD) takes the default family in bold, which
                                // drops any typeface set on this text before.
                                edittext.setTypeface(null, Typeface.BOLD);
                                break;
                            case "textColor":
                                edittext.setTextColor(Color.parseColor((String) attribute.values[0]));
                                break;
                            case "fontSize":
                                // The size must arrive as a Double; any other number type throws
                                // ClassCastException. It is truncated to whole units, which
                                // TextView.setTextSize(float) treats as sp.
                                edittext.setTextSize(((Double) attribute.values[0]).intValue());
                                break;
                            case "center":
                                final View anchorV = ViewUtil.findViewOnScreenByTag(((String) attribute.values[0]), viewContent, viewMaster);

                                if (anchorV != null) {

                                    parentEdittext.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            // Centers on the anchor in both axes once sizes are
                                            // known: an anchor at x 50, y 40 sized 200x100 and a
                                            // wrapper sized 100x50 give x 50 + 50 = 100 and y 40 +
                                            // 25 = 65.
                                            float half_dif = (anchorV.getHeight() - parentEdittext.getHeight()) / 2;
                                            float newY = anchorV.getY() + half_dif;

                                            float half_dif2 = (anchorV.getWidth() - parentEdittext.getWidth()) / 2;
                                            float newX = anchorV.getX() + half_dif2;
                                            parentEdittext.setY(newY);
                                            parentEdittext.setX(newX);

                                        }
                                    });
                                }
                                break;
                            case "centerX":
                                if (((String) attribute.values[0]).equalsIgnoreCase("screen")) {
                                    // For a frame width of 30 the left edge goes to (100 - 30) / 2
                                    // = 35 percent.
                                    float center = (100 - frames[2]) / 2;

                                    parentEdittext.setX(viewUtil.getXPercent(center));

                                } else {

                                    final View anchorView_centerX = ViewUtil.findViewOnScreenByTag(((String) attribute.values[0]), viewContent, viewMaster);

                                    if (anchorView_centerX != null) {

                                        Log.d("ENTER_HERE", "yee. ANCHOR : " + anchorView_centerX.getTag());
                                        parentEdittext.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                // Integer halves again: an anchor width of 300 and a
                                                // wrapper width of 101 give an offset of 99.
                                                float half_dif = (anchorView_centerX.getWidth() - parentEdittext.getWidth()) / 2;
                                                float newX = anchorView_centerX.getX() + half_dif;
                                                parentEdittext.setX(newX);
                                            }
                                        });
                                    }
                                }
                                break;
                            case "centerY":
                                final View anchorView_centerY = ViewUtil.findViewOnScreenByTag(((String) attribute.values[0]), viewContent, viewMaster);

                                if (anchorView_centerY != null) {

                                    parentEdittext.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            // Only the vertical half of "center"; the x from the
                                            // frame or from another attribute stays.
                                            float half_dif = (anchorView_centerY.getHeight() - parentEdittext.getHeight()) / 2;
                                            float newY = anchorView_centerY.getY() + half_dif;
                                            parentEdittext.setY(newY);
                                        }
                                    });
                                }
                                break;
                            case "yBeforeView":
                                String tag_before = (String) attribute.values[0];
                                View yBeforeView = ViewUtil.findViewOnScreenByTag(tag_before, viewContent, viewMaster);
                                if (yBeforeView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag_before + ").getId() = " + yBeforeView.getId());
                                    params2.addRule(RelativeLayout.ABOVE, yBeforeView.getId());
                                    parentEdittext.setY(yBeforeView.getY());
                                }
                                break;
                            case "yAfterView":
                                String tag = (String) attribute.values[0];
                                View yAfterView = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                                if (yAfterView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag + ").getId() = " + yAfterView.getId());
                                    params2.addRule(RelativeLayout.BELOW, yAfterView.getId());
                                    parentEdittext.setY(yAfterView.getY());
                                }
                                break;
                            case "xBeforeView":
                                View xBeforeView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (xBeforeView != null) {
                                    params2.addRule(RelativeLayout.LEFT_OF, xBeforeView.getId());
                                    parentEdittext.setX(xBeforeView.getX());
                                }
                                break;
                            case "xAfterView":
                                View anchorView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (anchorView != null) {
                                    params2.addRule(RelativeLayout.RIGHT_OF, anchorView.getId());
                                    parentEdittext.setX(anchorView.getX());
                                }
                                break;
                            case "square":
                                boolean isSquare = castToBoolean(attribute.values[0]);
                                if (isSquare) {
                                    // This case never writes width and height back into params2
                                    // after the loop, so "square" sets params2.height directly,
                                    // and the width stays the frame width.
                                    params2.height = width;
                                }
                                break;
                            case "fontAlignment":
                                String alignment = (String) attribute.values[0];
                                switch (alignment) {
                                    case "right":
                                        // Gravity on the wrapper RelativeLayout decides where the
                                        // wrapped TextView sits within the frame.
                                        parentEdittext.setGravity(Gravity.RIGHT);
                                        break;
                                    case "center":
                                        parentEdittext.setGravity(Gravity.CENTER);
                                        break;
                                    case "left":
                                        parentEdittext.setGravity(Gravity.LEFT);
                                        break;
                                    // "justified" maps to centered gravity.
                                    case "justified":
                                        parentEdittext.setGravity(Gravity.CENTER);
                                        break;
                                }
                                break;
                            case "marginTop":
                                marginTop = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginBottom":
                                marginBottom = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginLeft":
                                marginLeft = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginRight":
                                marginRight = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                        }
                    }

                    // The TextView is attached only after the loop, so every text attribute has
                    // already been applied to it.
                    RelativeLayout.LayoutParams editTextlayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    parentEdittext.addView(edittext, editTextlayoutParams);

                    parentEdittext.setTag(viewId);
                    int editTextId = ViewUtil.generateViewId();
                    parentEdittext.setId(editTextId);
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + parentEdittext.getId());

                    /*MARGINS*/
                    params2.setMargins(marginLeft, marginTop, marginRight, marginBottom);

                    if (subViewOf.equals(VIEW_SUBVIEWOF_CONTENTVIEW)) {
                        viewContent.addView(parentEdittext, params2);
                    } else if (subViewOf.equals(VIEW_SUBVIEWOF_MASTERVIEW)) {
                        viewMaster.addView(parentEdittext, params2);
                    } else {
                        View targetView = ViewUtil.findViewOnScreenByTag(subViewOf, viewContent, viewMaster);
                        ViewGroup targetViewGroup = (ViewGroup) targetView;
                        if (targetViewGroup != null)
                            targetViewGroup.addView(parentEdittext, params2);
                    }
                    break;
                case "UILabel":

                    final DSATextView label = new DSATextView(context);

                    label.setX(viewUtil.getXPercent(frames[0]));
                    label.setY(viewUtil.getYPercent(frames[1]));

                    width = (int) viewUtil.getWidthPercent(frames[2]);
                    height = (int) viewUtil.getHeightPercent(frames[3]);

                    // One drawable gathers the background and corner radius during the loop and is
                    // set as the background once afterwards, so those attributes may come in any
                    // order.
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.TRANSPARENT);

                    // Labels wrap their content height, so frames[3] has no effect here unless
                    // "square" sets the height.
                    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The default is 17 sp here, while generateView starts labels at 17 dip.
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

                    attributeList = viewList.get(i).attributeList;

                    marginTop = defaultMargin;
                    marginRight = defaultMargin;
                    marginLeft = defaultMargin;
                    marginBottom = defaultMargin;

                    for (LessonDataMaster.Attribute attribute : attributeList) {
                        String typeAttribute = attribute.type;

                        Log.d(getClass().getSimpleName(), "type attribute: " + typeAttribute);

                        switch (typeAttribute) {

                            case "autoFrame":
                                boolean enable = castToBoolean(attribute.values[0]);
                                break;
                            case "background":
                                drawable.setColor(Color.parseColor((String) attribute.values[0]));
                                break;
                            case "scrollLabel":
                                // Enables touch scrolling of text longer than the lines the label
                                // shows, which needs the label's height to be limited, for example
                                // by maxLines.
                                label.setMovementMethod(new ScrollingMovementMethod());
                                break;
                            case "text":
                                label.setText((String) attribute.values[0]);
                                break;
                            case "textBold":
                            case "fontBold":
                                label.setTypeface(null, Typeface.BOLD);
                                break;
                            case "textColor":
                                label.setTextColor(Color.parseColor((String) attribute.values[0]));
                                break;
                            case "fontSize":
                                // fontSize must be a Double here too; the label keeps the
                                // fraction, while the input case truncates it.
                                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((Double) attribute.values[0]).floatValue());
                                break;
                            case "center":
                                final View anchorV = ViewUtil.findViewOnScreenByTag(((String) attribute.values[0]), viewContent, viewMaster);

                                if (anchorV != null) {

                                    label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            // Integer halves: an anchor height of 51 and a label
                                            // height of 20 give an offset of 15, not 15.5.
                                            float half_dif = (anchorV.getHeight() - label.getHeight()) / 2;
                                            float newY = anchorV.getY() + half_dif;

                                            float half_dif2 = (anchorV.getWidth() - label.getWidth()) / 2;
                                            float newX = anchorV.getX() + half_dif2;
                                            label.setY(newY);
                                            label.setX(newX);

                                        }
                                    });
                                }
                                break;
                            case "cornerRadius":
                                Float valueRadius = ((Number) attribute.values[0]).floatValue();
                                // Doubled like the other radii: 4 in the data gives an 8 px
                                // corner.
                                drawable.setCornerRadius(valueRadius * 2);
                                break;
                            case "square":
                                boolean isSquare = castToBoolean(attribute.values[0]);
                                if (isSquare) {
                                    params3.height = width;
                                }
                                break;
                            case "maxLines":
                                // Caps the lines shown; text beyond them is hidden unless
                                // scrollLabel lets the label scroll.
                                label.setMaxLines(((Number) attribute.values[0]).intValue());
                                break;
                            case "fontAlignment":
                                String alignment = (String) attribute.values[0];
                                switch (alignment) {
                                    case "right":
                                        // Gravity aligns the text within the label's own bounds.
                                        label.setGravity(Gravity.RIGHT);
                                        break;
                                    case "center":
                                        label.setGravity(Gravity.CENTER);
                                        break;
                                    case "left":
                                        label.setGravity(Gravity.LEFT);
                                        break;
                                    case "justified":
                                        label.setGravity(Gravity.CENTER);
                                        break;
                                }
                                break;
                            case "centerX":
                                if (((String) attribute.values[0]).equalsIgnoreCase("screen")) {
                                    float center = (100 - frames[2]) / 2;

                                    label.setX(viewUtil.getXPercent(center));

                                } else {

                                    final View anchorView_centerX = ViewUtil.findViewOnScreenByTag(((String) attribute.values[0]), viewContent, viewMaster);

                                    if (anchorView_centerX != null) {

                                        Log.d("ENTER_HERE", "yee. ANCHOR : " + anchorView_centerX.getTag());
                                        label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                float half_dif = (anchorView_centerX.getWidth() - label.getWidth()) / 2;
                                                float newX = anchorView_centerX.getX() + half_dif;
                                                label.setX(newX);
                                            }
                                        });
                                    }
                                }
                                break;
                            case "centerY":
                                final View anchorView_centerY = ViewUtil.findViewOnScreenByTag(((String) attribute.values[0]), viewContent, viewMaster);

                                if (anchorView_centerY != null) {

                                    label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            // For example, an anchor at y 300 that is 80 high and
                                            // a label 40 high give y 320.
                                            float half_dif = (anchorView_centerY.getHeight() - label.getHeight()) / 2;
                                            float newY = anchorView_centerY.getY() + half_dif;
                                            label.setY(newY);
                                        }
                                    });
                                }
                                break;
                            case "yBeforeView":
                                String tag_before = (String) attribute.values[0];
                                View yBeforeView = ViewUtil.findViewOnScreenByTag(tag_before, viewContent, viewMaster);
                                if (yBeforeView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag_before + ").getId() = " + yBeforeView.getId());
                                    params3.addRule(RelativeLayout.ABOVE, yBeforeView.getId());
                                    label.setY(yBeforeView.getY());
                                }
                                break;
                            case "yAfterView":
                                String tag = (String) attribute.values[0];
                                View yAfterView = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                                if (yAfterView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag + ").getId() = " + yAfterView.getId());
                                    params3.addRule(RelativeLayout.BELOW, yAfterView.getId());
                                    label.setY(yAfterView.getY());
                                }
                                break;
                            case "xBeforeView":
                                View xBeforeView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (xBeforeView != null) {
                                    params3.addRule(RelativeLayout.LEFT_OF, xBeforeView.getId());
                                    label.setX(xBeforeView.getX());
                                }
                                break;
                            case "xAfterView":
                                View anchorView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (anchorView != null) {
                                    params3.addRule(RelativeLayout.RIGHT_OF, anchorView.getId());
                                    label.setX(anchorView.getX());
                                }
                                break;
                            case "marginTop":
                                marginTop = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginBottom":
                                marginBottom = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginLeft":
                                marginLeft = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginRight":
                                marginRight = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                        }
                    }

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        label.setBackgroundDrawable(drawable);
                    } else {
                        label.setBackground(drawable);
                    }

                    label.setTag(viewId);
                    int labelId = ViewUtil.generateViewId();
                    label.setId(labelId);
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + label.getId());

                    /*MARGINS*/
                    params3.setMargins(marginLeft, marginTop, marginRight, marginBottom);

                    if (subViewOf.equals(VIEW_SUBVIEWOF_CONTENTVIEW)) {
                        viewContent.addView(label, params3);
                    } else if (subViewOf.equals(VIEW_SUBVIEWOF_MASTERVIEW)) {
                        viewMaster.addView(label, params3);
                    } else {
                        View targetView = ViewUtil.findViewOnScreenByTag(subViewOf, viewContent, viewMaster);
                        ViewGroup targetViewGroup = (ViewGroup) targetView;
                        if (targetViewGroup != null)
                            targetViewGroup.addView(label, params3);
                    }
                    break;
                case "UIImageView":

                    // Handed to setOval only when "circle" is true; nothing else in this case
                    // configures it.
                    GradientDrawable imageOvalBackground = new GradientDrawable();
                    final DSAImageView imageView = new DSAImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    imageView.setX(viewUtil.getXPercent(frames[0]));
                    imageView.setY(viewUtil.getYPercent(frames[1]));

                    width = (int) viewUtil.getWidthPercent(frames[2]);
                    height = (int) viewUtil.getHeightPercent(frames[3]);

                    final RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width, height);

                    Log.d("y_percent image ", String.valueOf(viewUtil.getYPercent(frames[1])));

                    attributeList = viewList.get(i).attributeList;

                    marginTop = defaultMargin;
                    marginRight = defaultMargin;
                    marginLeft = defaultMargin;
                    marginBottom = defaultMargin;


                    for (LessonDataMaster.Attribute attribute : attributeList) {
                        String typeAttribute = attribute.type;

                        switch (typeAttribute) {

                            case ATTRIBUTE_TYPE_GIF:
                                String path = ((String) attribute.values[0]);
                                try {
                                    //GIF
                                    String targetPath = FileManager.getDownloadUnzipFolder(context) + "/" +
                                            StudyPathManager.getCurrentLessonDirectory(context) + "/" + path.toLowerCase();
                                    // The path is lower-cased and resolved in the current lesson's
                                    // unzip folder. If it cannot be read, the IOException is
                                    // printed and the view keeps no image.
                                    GifDrawable gifDrawable = new GifDrawable(targetPath);
                                    gifDrawable.setLoopCount(2);
                                    gifDrawable.start();
                                    imageView.setImageDrawable(gifDrawable);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "image":
                                // The file name is used as given, without the lower-casing applied
                                // to GIFs.
                                String fileName = (String) attribute.values[0];

                                Log.d(getClass().getSimpleName(), "set image of imageView: " + viewId + " | fileName: " + fileName);
                                //Buffered Image
                                imageView.setImageDrawable(AppUtil.loadImageFromStorage(context, FileManager.getDownloadUnzipFolder(context) + "/" +
                                        StudyPathManager.getCurrentLessonDirectory(context) + "/" + fileName));

                                break;
                            case "cornerRadius":
                                Float valueRadius = ((Number) attribute.values[0]).floatValue();
                                // Truncated before doubling: 2.5 becomes 2, then 4.
                                imageView.setCornerRadius(valueRadius.intValue() * 2);
                                break;
                            case "circle":
                                boolean isOval = castToBoolean(attribute.values[0]);
                                if (isOval) {
                                    imageView.setOval(true, imageOvalBackground);
                                }
                                break;
                            case "square":
                                boolean isSquare = castToBoolean(attribute.values[0]);
                                if (isSquare) {
                                    height = width;
                                }
                                break;
                            case "background":
                                imageView.setBackgroundColor(Color.parseColor((String) attribute.values[0]));
                                break;
                            case "contentMode":
                                // Maps the data's mode names to scale types: scaleToFill
                                // stretches, scaleAspectFit fits inside keeping proportions,
                                // scaleAspectFill fills and crops, and center shows the image
                                // unscaled. An unknown name keeps the current type.
                                String contentMode = (String) attribute.values[0];
                                switch (contentMode) {
                                    case "scaleToFill":
                                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                        break;
                                    case "scaleAspectFit":
                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        break;
                                    case "scaleAspectFill":
                                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        break;
                                    case "center":
                                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                                        break;
                                }
                                break;
                            case "borderColor":
                                // The border color is parsed here and passed as an int; the
                                // click-action paths hand DSAImageView the color string instead.
                                imageView.setBorderColor(Color.parseColor((String) attribute.values[0]));
                                break;
                            case "borderWidth":
                                imageView.setBorderWidth(((Number) attribute.values[0]).intValue() * 2);
                                break;
                            case "centerX":
                                if (((String) attribute.values[0]).equalsIgnoreCase("screen")) {
                                    float center = (100 - frames[2]) / 2;

                                    imageView.setX(viewUtil.getXPercent(center));

                                } else {

                                    final View anchorView_centerX = ViewUtil.findViewOnScreenByTag(((String) attribute.values[0]), viewContent, viewMaster);

                                    if (anchorView_centerX != null) {

                                        Log.d("ENTER_HERE", "yee. ANCHOR : " + anchorView_centerX.getTag());
                                        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                float half_dif = (anchorView_centerX.getWidth() - imageView.getWidth()) / 2;
                                                float newX = anchorView_centerX.getX() + half_dif;
                                                imageView.setX(newX);
                                            }
                                        });
                                    }
                                }
                                break;
                            case "yBeforeView":
                                String tag_before = (String) attribute.values[0];
                                View yBeforeView = ViewUtil.findViewOnScreenByTag(tag_before, viewContent, viewMaster);
                                if (yBeforeView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag_before + ").getId() = " + yBeforeView.getId());
                                    params4.addRule(RelativeLayout.ABOVE, yBeforeView.getId());
                                    imageView.setY(yBeforeView.getY());
                                }
                                break;
                            case "yAfterView":
                                String tag = (String) attribute.values[0];
                                View yAfterView = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                                if (yAfterView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag + ").getId() = " + yAfterView.getId());
                                    params4.addRule(RelativeLayout.BELOW, yAfterView.getId());
                                    imageView.setY(yAfterView.getY());
                                }
                                break;
                            case "xAfterView":
                                View anchorView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (anchorView != null) {
                                    params4.addRule(RelativeLayout.RIGHT_OF, anchorView.getId());
                                    imageView.setX(anchorView.getX());
                                }
                                break;
                            case "xBeforeView":
                                View xBeforeView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (xBeforeView != null) {
                                    params4.addRule(RelativeLayout.LEFT_OF, xBeforeView.getId());
                                    imageView.setX(xBeforeView.getX());
                                }
                                break;
                            case "marginTop":
                                marginTop = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginBottom":
                                marginBottom = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginLeft":
                                marginLeft = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginRight":
                                marginRight = (int) viewUtil.getWidthPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "heightFromWidthScreen":
                                Integer value = ((Number) attribute.values[0]).intValue();

                                height = (int) viewUtil.getWidthPercent(value);
                                break;
                        }
                    }

                    imageView.setTag(viewId);
                    int imgViewId = ViewUtil.generateViewId();
                    imageView.setId(imgViewId);
                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + imageView.getId());

                    /*MARGINS*/
                    params4.setMargins(marginLeft, marginTop, marginRight, marginBottom);

                    params4.width = width;
                    params4.height = height;

                    Log.d(getClass().getSimpleName(), viewId + " is subViewOf: " + subViewOf);
                    if (subViewOf.equals(VIEW_SUBVIEWOF_CONTENTVIEW)) {
                        viewContent.addView(imageView, params4);
                    } else if (subViewOf.equals(VIEW_SUBVIEWOF_MASTERVIEW)) {
                        viewMaster.addView(imageView, params4);
                    } else {
                        View targetView = ViewUtil.findViewOnScreenByTag(subViewOf, viewContent, viewMaster);
                        ViewGroup targetViewGroup = (ViewGroup) targetView;
                        if (targetViewGroup != null)
                            targetViewGroup.addView(imageView, params4);
                    }
                    break;
                case "UIScrollView":

                    final ZoomableScrollView scrollView = new ZoomableScrollView(context);
                    final RelativeLayout innerLayout = new RelativeLayout(context);
                    // One background drawable is shared by all "background" attributes and set on
                    // the scroll view each time, so the last color wins.
                    final GradientDrawable scrollBackground = new GradientDrawable();

                    width = (int) viewUtil.getWidthPercent(frames[2]);
                    height = (int) viewUtil.getHeightPercent(frames[3]);

                    final RelativeLayout.LayoutParams paramsScrollViewParent = new RelativeLayout.LayoutParams(width, height);
                    // The scroll view is placed with margins rather than translation. A margin
                    // attribute below therefore replaces the frame offset on that side instead of
                    // adding to it.
                    paramsScrollViewParent.leftMargin = (int) viewUtil.getXPercent(frames[0]);
                    paramsScrollViewParent.topMargin = (int) viewUtil.getYPercent(frames[1]);

                    // Built from the frame size before the loop, so heightFromWidthScreen changes
                    // the scroll view's height but not this inner layout's.
                    FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(width, height);

                    attributeList = viewList.get(i).attributeList;


                    for (LessonDataMaster.Attribute attribute : attributeList) {
                        String typeAttribute = attribute.type;

                        switch (typeAttribute) {

                            case "background":
                                scrollBackground.setColor(Color.parseColor((String) attribute.values[0]));
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                                    scrollView.setBackgroundDrawable(scrollBackground);
                                } else {
                                    scrollView.setBackground(scrollBackground);
                                }
                                break;
                            case "zoom":
                                // Must be a Boolean; a numeric 1 throws ClassCastException here,
                                // unlike castToBoolean.
                                scrollView.setZoomable(((boolean) attribute.values[0]));
                                break;
                            case "marginTop":
                                // Here top and bottom margins use the y percent and left and right
                                // margins the x percent, while the other cases convert every
                                // margin with the width percent.
                                paramsScrollViewParent.topMargin = (int) viewUtil.getYPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginBottom":
                                paramsScrollViewParent.bottomMargin = (int) viewUtil.getYPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginLeft":
                                paramsScrollViewParent.leftMargin = (int) viewUtil.getXPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "marginRight":
                                paramsScrollViewParent.rightMargin = (int) viewUtil.getXPercent(((Number) attribute.values[0]).floatValue());
                                break;
                            case "heightFromWidthScreen":
                                Integer value = ((Number) attribute.values[0]).intValue();

                                height = (int) viewUtil.getWidthPercent(value);
                                break;
                            case "yBeforeView":
                                String tag_before = (String) attribute.values[0];
                                View yBeforeView = ViewUtil.findViewOnScreenByTag(tag_before, viewContent, viewMaster);
                                if (yBeforeView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag_before + ").getId() = " + yBeforeView.getId());
                                    paramsScrollViewParent.addRule(RelativeLayout.ABOVE, yBeforeView.getId());
                                    // setY(0) clears the translation, so only the rule and the
                                    // margins place the scroll view.
                                    scrollView.setY(0);
                                }
                                break;
                            case "autoScroll":

                                // Each layout pass posts a horizontal scroll to the end after 1 s
                                // and a vertical one after 2 s. Both listeners stay registered, so
                                // later layout passes post the scrolls again.
                                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.smoothScrollBy(scrollView.getMaxScrollAmountHorizontal(), 0);
                                            }
                                        }, 1000);
                                    }
                                });
                                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.smoothScrollBy(0, scrollView.getMaxScrollAmountVertical());
                                            }
                                        }, 2000);
                                    }
                                });
                                break;
                            case "contentHeight":
                                // A minimum height taller than the viewport is what gives the
                                // content room to scroll. The percent is truncated to an int
                                // first.
                                innerLayout.setMinimumHeight((int) viewUtil.getYPercent(((Number) attribute.values[0]).intValue()));
                                break;
                            case "yAfterView":
                                String tag = (String) attribute.values[0];
                                View yAfterView = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                                if (yAfterView != null) {
                                    Log.d(getClass().getSimpleName(), "findViewWithTag(" + tag + ").getId() = " + yAfterView.getId());
                                    paramsScrollViewParent.addRule(RelativeLayout.BELOW, yAfterView.getId());
                                    scrollView.setY(0);
                                }
                                break;
                            case "xAfterView":
                                View anchorView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (anchorView != null) {
                                    paramsScrollViewParent.addRule(RelativeLayout.RIGHT_OF, anchorView.getId());
                                    scrollView.setX(0);
                                }
                                break;
                            case "xBeforeView":
                                anchorView = ViewUtil.findViewOnScreenByTag((String) attribute.values[0], viewContent, viewMaster);
                                if (anchorView != null) {
                                    paramsScrollViewParent.addRule(RelativeLayout.LEFT_OF, anchorView.getId());
                                    scrollView.setX(0);
                                }
                                break;
                        }
                    }

                    // The inner layout carries the view's tag and id so children with this
                    // subViewOf land inside the scrolling content. The scroll view keeps the same
                    // pair through its own custom fields.
                    int id = ViewUtil.generateViewId();
                    // The inner layout gets the frame-sized params built before the loop;
                    // contentHeight can still make it taller through its minimum height.
                    scrollView.addView(innerLayout, flayoutParams);
                    scrollView.setFadingEdgeLength(150);
                    scrollView.setCustomTag(viewId);
                    scrollView.setCustomId(id);
                    innerLayout.setTag(viewId);
                    innerLayout.setId(id);

                    Log.d(getClass().getSimpleName(), "setId of " + viewId + " = " + innerLayout.getId());

                    paramsScrollViewParent.width = width;
                    paramsScrollViewParent.height = height;

                    if (subViewOf.equals(VIEW_SUBVIEWOF_CONTENTVIEW)) {
                        viewContent.addView(scrollView, paramsScrollViewParent);
                    } else if (subViewOf.equals(VIEW_SUBVIEWOF_MASTERVIEW)) {
                        viewMaster.addView(scrollView, paramsScrollViewParent);
                    } else {
                        View targetView = ViewUtil.findViewOnScreenByTag(subViewOf, viewContent, viewMaster);
                        ViewGroup targetViewGroup = (ViewGroup) targetView;
                        if (targetViewGroup != null)
                            targetViewGroup.addView(scrollView, paramsScrollViewParent);
                    }
                    break;
            }
        }
    }

    /**
     * Draws, in the given color, the outline of a rounded rectangle and of the full rectangle with
     * a 10 px stroke. As a foreground it paints over the view's edges and corners. The size is
     * captured when this is called, so callers build it during layout, when width and height are
     * known. A null color uses R.color.background; an unparsable one falls back to white and is
     * logged.
     */
    private Drawable getCornerDrawable(final View currentView, final float radius, String color) {
        // The size is read once, so the drawable matches only the bounds the view has now; the
        // layout listeners that call this build a new one on each pass.
        int realWidth = currentView.getWidth();
        int realHeight = currentView.getHeight();
        final float right = realWidth + 0;
        final float bottom = realHeight + 0;
        final Paint creamPaint = new Paint();
        creamPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centered on each outline, so half of its 10 px lies outside the drawn
        // rectangle.
        creamPaint.setStrokeWidth(10);
        int colorResource;
        if ((color == null)) {
            colorResource = context.getResources().getColor(R.color.background);
        } else {
            try {
                colorResource = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Log.e(e.getMessage(), "color parse : " + color);
                colorResource = Color.WHITE;
            }
        }
        creamPaint.setColor(colorResource);
        // Anti-aliasing smooths the curved part of the stroke.
        creamPaint.setAntiAlias(true);

        Drawable drawable = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                // Both outlines share one paint: the square outline covers the straight edges, and
                // the rounded one paints along the curve inside each corner.
                canvas.drawRoundRect(new RectF(0, 0, right, bottom), radius, radius, creamPaint);
                canvas.drawRect(new RectF(0, 0, right, bottom), creamPaint);
            }

            // Alpha and color filters are ignored; the paint is used as it was built.
            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter cf) {

            }

            @Override
            public int getOpacity() {
                // TRANSLUCENT tells the framework the drawable has see-through pixels, so whatever
                // lies beneath it is still drawn.
                return PixelFormat.TRANSLUCENT;
            }
        };
        return drawable;
    }

    public View getGeneratedView(String tag) {
        // Callers must handle a null result, as the other lookups in this class do.
        return ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
    }

    /**
     * Fills a generated view by content type. "image" and "gif" record contentValue per tag in
     * hashMapTagContent. The border click actions later reload that same file by tag.
     */
    public void setContentView(String tag, String contentValue, String contentType) {
        // Each branch looks its view up by tag again and acts on the found view's type; the image
        // and GIF branches catch a wrong type, and most others test it with instanceof first.
        if (contentType.equals(CONTENT_TYPE_IMAGE)) {
            try {
                DSAImageView iv = (DSAImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                // The value is appended as given, keeping its case, to the current lesson's unzip
                // folder.
                String fileName = FileManager.getDownloadUnzipFolder(context) + "/" + StudyPathManager.getCurrentLessonDirectory(context) + "/" + contentValue;
                //Buffered Image
                if (iv.getIsOval()) {
                    // A view already made oval gets the loaded image through setOval, so the new
                    // image keeps the oval shape.
                    iv.setOval(true, AppUtil.loadImageFromStorage(context, fileName));
                } else {
                    iv.setImageDrawable(AppUtil.loadImageFromStorage(context, fileName));
                }
                // Recorded only after the picture is set, so a failed lookup keeps whatever was
                // stored for this tag before.
                hashMapTagContent.put(tag, contentValue);
            } catch (ClassCastException e) {
                // A tag that finds nothing, or finds a view that is not a DSAImageView, is only
                // logged. Nothing is stored for it.
                Log.e("Error view with tag : ", tag + " while set content in ViewGeneratorManager. " + "<br/> Error msg : <br/>" + e.getMessage());
            } catch (NullPointerException ne) {
                Log.e("Error view with tag : ", tag + " while set content in ViewGeneratorManager. " + "<br/> Error msg : <br/>" + ne.getMessage());
            }
        } else if (contentType.equalsIgnoreCase(ATTRIBUTE_TYPE_GIF)) {
            try {
                DSAImageView iv = (DSAImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                String fileName = FileManager.getDownloadUnzipFolder(context) + "/" + StudyPathManager.getCurrentLessonDirectory(context) + "/" + contentValue.toLowerCase();
                //GIF
                GifDrawable gifDrawable = new GifDrawable(fileName);
                // Played once here, while GIFs set as attributes in generateViewOld and
                // setViewAttribute use a loop count of 2. The file name is lower-cased, unlike
                // static images.
                gifDrawable.setLoopCount(1);
                gifDrawable.start();
                iv.setImageDrawable(gifDrawable);

                // As with images, the name is stored only after the GIF has started; an unreadable
                // file goes to the IOException catch and stores nothing.
                hashMapTagContent.put(tag, contentValue);
            } catch (ClassCastException e) {
                Log.e("Error view with tag : ", tag + " while set content in ViewGeneratorManager. " + "<br/> Error msg : <br/>" + e.getMessage());
            } catch (NullPointerException ne) {
                Log.e("Error view with tag : ", tag + " while set content in ViewGeneratorManager. " + "<br/> Error msg : <br/>" + ne.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (contentType.equals(CONTENT_TYPE_TEXTLABEL)) {
            View viewTextLabel = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
            if (viewTextLabel instanceof TextView) {
                ((DSATextView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster)).setText(contentValue);
                // Storing the text here lets getContentNameByTag return it as well.
                hashMapTagContent.put(tag, contentValue);
            }
        } else if (contentType.equals(CONTENT_TYPE_TEXTINPUT)) {
            View viewTextInput = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
            // The first call turns the input's single TextView into rows of words and blanks.
            // Later calls find the LinearLayout at child 0 and only clear answers marked
            // incorrect.
            if (viewTextInput instanceof RelativeLayout) {
                // Cursor color given to every blank built below.
                int cursorColor = ContextCompat.getColor(context, R.color.dyned_tertiary);
                RelativeLayout answerComponent = (RelativeLayout) viewTextInput;
                if (answerComponent.getChildCount() > 0 &&
                        answerComponent.getChildAt(0) instanceof TextView) {
                    TextView textView = (TextView) answerComponent.getChildAt(0);
                    // The source TextView is styled first because every word below copies its text
                    // color and typeface through getCurrentTextColor and getTypeface.
                    textView.setTypeface(fonts.ceraRegular());
                    textView.setTextColor(Color.BLACK);

                    // parentLayout stacks the rows vertically; each row is a horizontal
                    // LinearLayout, filled left to right until the next item no longer fits.
                    LinearLayout parentLayout = new LinearLayout(context);
                    parentLayout.setOrientation(LinearLayout.VERTICAL);
                    parentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    parentLayout.setLayoutParams(parentLayoutParams);

                    LinearLayout wordLayout = new LinearLayout(context);
                    wordLayout.setOrientation(LinearLayout.HORIZONTAL);
                    wordLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayout.LayoutParams wordsWrapper = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Rows built with these params get a 20 px gap below them.
                    wordsWrapper.setMargins(0, 0, 0, 20);
                    wordLayout.setLayoutParams(wordsWrapper);

                    // y is a right-side reserve in pixels used in the fit checks. It grows by 15
                    // for each blank without trailing punctuation. For example, a screen 1080 wide
                    // gives screenWidth 1055. The first word then fits only if its width plus 25
                    // is below 1055, and after two bare blanks the reserve is 55. The check for a
                    // blank's punctuation word leaves y out.
                    float y = 25;
                    // currentRowsWidth is the width already used in the current row; it restarts
                    // with the item that opens a new row.
                    int currentRowsWidth = 0;
                    float screenWidth = viewUtil.getWidthScreen() - y;
                    parentLayout.addView(wordLayout);

                    // The content goes through the TextView, so the split below and
                    // questionTextOnScreen both work on what the view holds.
                    textView.setText(contentValue);
                    String textFillTheBlank = textView.getText().toString();
                    setQuestionTextOnScreen(textFillTheBlank);
                    // Splitting on runs of whitespace means leading whitespace yields an empty
                    // first word. manageContentView never passes an empty contentValue here.
                    String[] words = textFillTheBlank.split("\\s+");
                    // A word counts as a blank when it holds only underscores and the marks , . ?
                    // !, as in "___" or "____,"; every other word becomes a fixed TextView.
                    for (int j = 0; j < words.length; j++) {
                        //check contains _
                        if (words[j].matches("[_,.?!]+")) {
                            Log.d(getClass().getSimpleName(), "contains only _ : " + words[j]);
                            //create child answer
                            DSAEditText child = new DSAEditText(context);
                            // The blank's own paint measures the text, so the width matches the
                            // font the field draws with.
                            Paint paint = child.getPaint();
                            float widthNow = paint.measureText(words[j] + "X");
                            // The field is as wide as the word plus one extra character, plus its
                            // own padding. For "____." the text "____.X" is measured. The existing
                            // length filter then allows 4 typed characters.
                            int lengthNwithSpace = child.getPaddingLeft() + child.getPaddingRight() + (int) widthNow;
                            // setWidth fixes the field's width in pixels, so it does not grow or
                            // shrink as letters are typed.
                            child.setWidth(lengthNwithSpace);
                            child.setSingleLine(true);
                            //input length is limited to the number of _ characters
                            child.setFilters(new InputFilter[]{new InputFilter.LengthFilter(checkOccurences('_', words[j]))});
                            LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // With no trailing punctuation the blank gets a 15 px right margin in
                            // place of the separate punctuation word. That 15 is added to its row
                            // width and to the reserve.
                            String endChecker = checkEndChar(words[j]);
                            if (endChecker.equals("")) {
                                linearLayoutParam.setMargins(0, 0, 15, 0);
                                y += 15f;
                                lengthNwithSpace += 15;
                            }
                            child.setLayoutParams(linearLayoutParam);
                            //set color cursor
                            ViewUtil.setCursorColor(child, cursorColor);
                            // The fit check below adds the running reserve y. With screenWidth
                            // 1055, y 25 and a row already 900 wide, a 140 px field gives 1065,
                            // which is not below 1055, so the field opens a new row on its own.
                            Log.d(getClass().getSimpleName(), "currentRowsWidth editText: " + (currentRowsWidth + lengthNwithSpace) + " | screenWidth: " + screenWidth);
                            //check lengthWidth > device width
                            if ((currentRowsWidth + lengthNwithSpace + y) < screenWidth) {
                                // A field that fits joins the current row, and its width,
                                // including any 15 px margin, is added to the running total.
                                wordLayout.addView(child);
                                Log.d(getClass().getSimpleName(), "add editText in row; " + words[j]);
                                currentRowsWidth += lengthNwithSpace;
                            } else {
                                Log.d(getClass().getSimpleName(), "add new row in tableLayout");
                                //add row to table
                                wordLayout = new LinearLayout(context);
                                wordLayout.setLayoutParams(wordsWrapper);
                                wordLayout.setOrientation(LinearLayout.HORIZONTAL);
                                wordLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                                wordLayout.addView(child);
                                parentLayout.addView(wordLayout);
                                currentRowsWidth = lengthNwithSpace;
                            }
                            //the trailing punctuation of the blank is shown as a separate word
                            if (!endChecker.equals("")) {
                                // The trailing mark is shown as its own word right after the
                                // field, so the field only has to hold the typed letters.
                                Log.d(getClass().getSimpleName(), "NOT contains _ : " + words[j]);
                                TextView textWord = new TextView(context);
                                textWord.setText(checkEndChar(words[j]));
                                textWord.setTextSize(18f);
                                textWord.setTypeface(fonts.ceraRegular());
                                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // Padding of 15 px on top, right and bottom and none on the left
                                // keeps the mark close against its field.
                                textWord.setPadding(0, 15, 15, 15);
                                textWord.setLayoutParams(linearLayoutParams);
                                textWord.setSingleLine(true);
                                textWord.setTextColor(textView.getCurrentTextColor());
                                textWord.setTypeface(textView.getTypeface());

                                // Measuring with an unspecified spec gives the word's natural size
                                // before layout, so rows can be filled now.
                                textWord.measure(0, 0);
                                // The measured width includes the padding, so it is the full space
                                // the mark takes in its row.
                                int textWordWidth = textWord.getMeasuredWidth();

                                // Records the punctuation by word index j, counted over all words,
                                // for getAnswerInputPair.
                                setAnswerInputPair(j, checkEndChar(words[j]));
                                Log.d(getClass().getSimpleName(), "currentRowsWidth textView: " + (currentRowsWidth + textWordWidth) + " | screenWidth: " + screenWidth);
                                // Without y in this check a mark can squeeze in where a word could
                                // not: with screenWidth 1055, y 25 and a row at 1030, a 20 px mark
                                // gives 1050 and fits, while a word of the same width would give
                                // 1075.
                                if ((currentRowsWidth + textWordWidth) < screenWidth) {
                                    wordLayout.addView(textWord);
                                    currentRowsWidth += textWordWidth;
                                    Log.d(getClass().getSimpleName(), "add textView in row: " + words[j]);
                                } else {
                                    Log.d(getClass().getSimpleName(), "add new row in tableLayout");
                                    wordLayout = new LinearLayout(context);
                                    wordLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    wordLayout.addView(textWord);
                                    parentLayout.addView(wordLayout);
                                    currentRowsWidth = textWordWidth;
                                }
                            }
                        } else {
                            // A fixed word copies the source TextView's color and typeface, at 18
                            // sp.
                            Log.d(getClass().getSimpleName(), "NOT contains _ : " + words[j]);
                            TextView textWord = new TextView(context);
                            textWord.setText(words[j]);
                            textWord.setTextSize(18f);
                            textWord.setTypeface(fonts.ceraRegular());
                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // No left padding; the 15 px right padding is the gap between words.
                            textWord.setPadding(0, 15, 15, 15);
                            textWord.setLayoutParams(linearLayoutParams);
                            textWord.setSingleLine(true);
                            textWord.setTextColor(textView.getCurrentTextColor());
                            textWord.setTypeface(textView.getTypeface());

                            textWord.measure(0, 0);
                            int totalWidth = textWord.getMeasuredWidth() + textWord.getPaddingLeft() + textWord.getPaddingRight();

                            Log.d(getClass().getSimpleName(), "currentRowsWidth textView: " + (currentRowsWidth + totalWidth) + " | screenWidth: " + screenWidth);
                            // Fixed words use the same reserve y as blanks in their fit check.
                            if ((currentRowsWidth + totalWidth + y) < screenWidth) {
                                wordLayout.addView(textWord);
                                Log.d(getClass().getSimpleName(), "add textView in row: " + words[j]);
                                currentRowsWidth += totalWidth;
                            } else {
                                Log.d(getClass().getSimpleName(), "add new row in tableLayout");
                                wordLayout = new LinearLayout(context);
                                wordLayout.setLayoutParams(wordsWrapper);
                                wordLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                                wordLayout.setOrientation(LinearLayout.HORIZONTAL);
                                wordLayout.addView(textWord);
                                parentLayout.addView(wordLayout);
                                currentRowsWidth = totalWidth;
                            }
                        }
                    }
                    parentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The input's visibility carries over, so an input that was hidden before
                    // conversion stays hidden.
                    parentLayout.setVisibility(answerComponent.getVisibility());
                    // From here child 0 of the input is the row container. The later branch of
                    // this method, checkInput, setInputAnswerCorrect and setContentText all rely
                    // on that shape.
                    answerComponent.removeAllViews();
                    answerComponent.addView(parentLayout);
                } else if (answerComponent.getChildCount() > 0 &&
                        answerComponent.getChildAt(0) instanceof LinearLayout) {
                    // A later textInput call on a converted input keeps the typed answers; it only
                    // walks the rows, two levels deep, to check the fields.
                    LinearLayout table = (LinearLayout) answerComponent.getChildAt(0);
                    //clear edittext

                    for (int m = 0; m < table.getChildCount(); m++) {
                        if (table.getChildAt(m) instanceof LinearLayout) {
                            LinearLayout row = (LinearLayout) table.getChildAt(m);
                            for (int k = 0; k < row.getChildCount(); k++) {
                                if (row.getChildAt(k) instanceof EditText) {
                                    EditText et = (EditText) row.getChildAt(k);
                                    // Only fields whose text color equals R.color.incorrect_color
                                    // are emptied. Fields still enabled are set back to black.
                                    if (et.getTextColors().getDefaultColor() == ContextCompat.getColor(context, R.color.incorrect_color))
                                        et.setText("");
                                    if (et.isEnabled())
                                        et.setTextColor(Color.BLACK);
                                }
                            }
                        }
                    }
                }
            }
        } else if (contentType.equals(CONTENT_TYPE_VIDEO)) {
            // The tag must name a DSAFrameLayout. An existing ScalableVideoView at child 0 is
            // reused; otherwise one is added. When prepared, the first frame is set as the frame's
            // background (oval when the frame is oval). Playback starts here only when no
            // thumbnail could be made.
            View viewVideo = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
            DSAFrameLayout frameLayout = null;
            if (viewVideo instanceof DSAFrameLayout) {
                // The lookup is repeated for the cast; the instanceof check above keeps a missing
                // or non-frame view from reaching it.
                frameLayout = (DSAFrameLayout) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                if (frameLayout.getChildCount() > 0 &&
                        frameLayout.getChildAt(0) instanceof ScalableVideoView) {
                    ScalableVideoView existing = (ScalableVideoView) frameLayout.getChildAt(0);
                    final Uri uri = AppUtil.loadVideoFromStorage(FileManager.getDownloadUnzipFolder(context) + "/" + StudyPathManager.getCurrentLessonDirectory(context) + "/" + contentValue);
                    try {
                        // An IOException or IllegalArgumentException while setting up the player
                        // is printed; then no thumbnail is made and nothing plays.
                        existing.setDataSource(context, uri);
                        existing.setScalableType(CHOSEN_SCALABLE);
                        final DSAFrameLayout finalFrameLayout = frameLayout;
                        existing.prepare(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // The thumbnail is sized to the player view, so it is built only
                                // once at least one dimension is known.
                                if (existing.getWidth() > 0 || existing.getHeight() > 0) {
                                    // isOval decides whether getOvalBitmap masks the thumbnail to
                                    // a circle before it becomes the frame's background.
                                    Bitmap bm = createThumbnail(uri, existing.getWidth(), existing.getHeight(), finalFrameLayout.isOval());
                                    if (bm == null) {
                                        existing.start();
                                    } else {
                                        Log.d("vid_dur", String.valueOf(existing.getDuration()));
                                        BitmapDrawable ovalDrawable = new BitmapDrawable(context.getResources(), bm);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            finalFrameLayout.setBackground(ovalDrawable);
                                        } else {
                                            finalFrameLayout.setBackgroundDrawable(ovalDrawable);
                                        }
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException arge) {
                        arge.printStackTrace();
                    }
                    Log.d(getClass().getSimpleName(), "video path: " + uri.toString());
                } else {
                    // The new player is added before its source is set, so it stays in the frame
                    // even when setup fails, and the next call for this tag takes the reuse branch
                    // above.
                    ScalableVideoView videoView = new ScalableVideoView(context);

                    frameLayout.addView(videoView);
                    final Uri uri = AppUtil.loadVideoFromStorage(FileManager.getDownloadUnzipFolder(context) + "/" + StudyPathManager.getCurrentLessonDirectory(context) + "/" + contentValue);
                    try {
                        videoView.setDataSource(context, uri);
                        videoView.setScalableType(CHOSEN_SCALABLE);
                        final DSAFrameLayout finalFrameLayout = frameLayout;
                        videoView.prepare(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                if (videoView.getWidth() > 0 || videoView.getHeight() > 0) {
                                    Bitmap bm = createThumbnail(uri, videoView.getWidth(), videoView.getHeight(), finalFrameLayout.isOval());
                                    if (bm == null) {
                                        videoView.start();
                                    } else {
                                        Log.d("vid_dur", String.valueOf(videoView.getDuration()));
                                        BitmapDrawable ovalDrawable = new BitmapDrawable(context.getResources(), bm);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            finalFrameLayout.setBackground(ovalDrawable);
                                        } else {
                                            finalFrameLayout.setBackgroundDrawable(ovalDrawable);
                                        }
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException arge) {
                        arge.printStackTrace();
                    }
                    Log.d(getClass().getSimpleName(), "video path: " + uri.toString());
                }
            }
        } else if (contentType.equals("autoScroll")) {
            View view = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
            // The tagged view of a UIScrollView is its inner layout, so its parent is the scroll
            // view.
            if (view.getParent() instanceof ZoomableScrollView) {
                ZoomableScrollView scrollView = (ZoomableScrollView) view.getParent();
                // Keeps only digits and commas, then scrolls by those percents of width and height
                // over 3000 ms. For example, "{30, 50}" becomes "30,50". A decimal point or minus
                // sign is dropped too, so "12.5,40" reads as 125 and 40. At least two numbers are
                // needed.
                String temp = contentValue.replaceAll("[^0-9,]", "");
                String[] frames = temp.split(",");
                // The scroll is relative to the current position and lasts 3000 ms, so repeated
                // calls add up.
                scrollView.smoothScrollBy((int) viewUtil.getXPercent(Float.valueOf(frames[0])), (int) viewUtil.getYPercent(Float.valueOf(frames[1])), 3000);
            }
        } else if (contentType.equals(CONTENT_TYPE_SCROLLLABEL)) {
            View viewScrollLabel = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
            if (viewScrollLabel instanceof TextView) {
                View child = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                TextView tv = (TextView) child;
                // Only touch scrolling is switched on; the label's text and line settings stay as
                // they are.
                tv.setMovementMethod(new ScrollingMovementMethod());
            }
        }
    }

    /**
     * Makes a thumbnail of the video's first frame. uri.getPath() must be a local file path.
     * getFrameAtTime(0) takes the sync frame closest to 0 µs. extractThumbnail scales and
     * center-crops it to the view size before the optional oval mask.
     */
    private Bitmap createThumbnail(Uri uri, int existingW, int existingH, boolean isOval) {
        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
        Bitmap bmFrame;
        try {
            mMMR.setDataSource(uri.getPath());
            // getFrameAtTime can return null when no frame can be taken, and extractThumbnail then
            // returns null as well.
            bmFrame = mMMR.getFrameAtTime(0); //unit in microsecond
        } finally {
            try {
                // release runs in finally, so the retriever is freed even when setDataSource
                // throws; that exception still leaves this method.
                mMMR.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // extractThumbnail scales the frame to cover existingW by existingH and crops what is left
        // over; a 1920x1080 frame for a 400x400 view keeps its middle square.
        Bitmap bm = ThumbnailUtils.extractThumbnail(bmFrame, existingW, existingH);

        if (isOval) {
            return getOvalBitmap(bm);
        }
        return bm;
    }

    /**
     * The circle is centered with a radius of half the width. For a 100x200 bitmap this gives a
     * 100 px circle centered at (50,100), and rows 0–50 and 150–200 become transparent.
     */
    private Bitmap getOvalBitmap(Bitmap bitmap) {
        // ARGB_8888 keeps an alpha channel, which the transparent area outside the circle needs.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Anti aliasing will smooth the edges
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so everything outside the circle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);

        // Drawing the circle that masks the image
        paint.setColor(0xff424242);
        // Center and radius use integer division: a 101 px wide bitmap gets center x 50 and radius
        // 50.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);

        // SRC_IN keeps only the part of the image that lies inside the circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Loads and plays a video in the DSAFrameLayout with this tag; a tag that finds nothing does
     * nothing. An invisible player at child 0 is discarded together with every other child of the
     * frame and replaced by a new one. Playback begins at 0 once asynchronous preparation ends.
     */
    public void playContentView(String tag, String contentValue) {
        View viewVideo = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
        if (viewVideo!=null) {
            // The cast needs a DSAFrameLayout; any other view under this tag throws
            // ClassCastException.
            DSAFrameLayout frameLayout = (DSAFrameLayout) viewVideo;
                if (frameLayout.getChildCount() > 0 &&
                        frameLayout.getChildAt(0) instanceof ScalableVideoView) {
                    ScalableVideoView existing = (ScalableVideoView) frameLayout.getChildAt(0);
                    if (existing.getVisibility() == View.INVISIBLE) {
                        frameLayout.removeAllViews();
                        existing = new ScalableVideoView(context);
                        frameLayout.addView(existing);
                    }
                    final Uri uri = AppUtil.loadVideoFromStorage(FileManager.getDownloadUnzipFolder(context) + "/" + StudyPathManager.getCurrentLessonDirectory(context) + "/" + contentValue);
                    try {
                        existing.setDataSource(context, uri);
                        existing.setScalableType(CHOSEN_SCALABLE);
                        // Made visible here because the reuse check above treats an invisible
                        // player as one to replace.
                        existing.setVisibility(View.VISIBLE);
                        final ScalableVideoView finalExisting = existing;
                        // prepareAsync returns at once; seekTo(0) and start run later in
                        // onPrepared, so this method returns before playback begins.
                        existing.prepareAsync(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {

                                // Seeking to 0 makes a reused player start from the beginning.
                                finalExisting.seekTo(0);
                                finalExisting.start();

                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d(getClass().getSimpleName(), "video path: " + uri.toString());
                } else {
                    ScalableVideoView videoView = new ScalableVideoView(context);

                    // A frame without a player gets a fresh one, attached before its source is
                    // set.
                    frameLayout.addView(videoView);
                    final Uri uri = AppUtil.loadVideoFromStorage(FileManager.getDownloadUnzipFolder(context) + "/" + StudyPathManager.getCurrentLessonDirectory(context) + "/" + contentValue);
                    try {
                        videoView.setDataSource(context, uri);
                        videoView.setScalableType(CHOSEN_SCALABLE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.prepareAsync(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                videoView.seekTo(0);
                                videoView.start();

                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d(getClass().getSimpleName(), "video path: " + uri.toString());
                }
            }

    }

    /**
     * Stops players only in direct DSAFrameLayout children of viewContent. Players in viewMaster
     * or nested deeper keep running.
     */
    public void pauseContentView() {

        View viewVideo;
        for (int i = 0; i < viewContent.getChildCount(); i++) {
            viewVideo = viewContent.getChildAt(i);
            DSAFrameLayout frameLayout;
            if (viewVideo instanceof DSAFrameLayout) {
                frameLayout = (DSAFrameLayout) viewVideo;
                if (frameLayout.getChildCount() > 0 &&
                        frameLayout.getChildAt(0) instanceof ScalableVideoView) {
                    ScalableVideoView existing = (ScalableVideoView) frameLayout.getChildAt(0);
                    // stop, not pause: the player plays again only through playContentView, which
                    // sets its source and prepares it anew.
                    existing.stop();
                }
            }
        }

    }


    /**
     * Sets text by view kind. For a button the plain text is set first and then replaced by the
     * HTML rendering on its inner text view. A plain TextView text containing "_" becomes the
     * question text on screen.
     */
    private void setContentText(String tag, String contentValue, boolean isHtml) {
        Log.d(getClass().getSimpleName(), "setContentText: tag: " + tag + " | contentName: " + contentValue);

        View view = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
        if (view instanceof FancyButton) {
            FancyButton button = (FancyButton) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
            button.setText(contentValue);

            if (isHtml) {
                button.getTextViewObject().setText(Html.fromHtml(contentValue));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);

            if (isHtml) {
                textView.setText(Html.fromHtml(contentValue));
            } else {
                textView.setText(contentValue);
                // Plain text with an underscore is taken as the fill-in question; for example "I
                // ___ home." becomes questionTextOnScreen. HTML text never updates it.
                if (contentValue.contains("_")) {
                    questionTextOnScreen = contentValue;
                }
            }
            // Resets any scroll of a scrollable label to the top for the new text.
            textView.scrollTo(0, 0);
        } else if (view instanceof RelativeLayout) {
            RelativeLayout answerComponent = (RelativeLayout) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
            // Only an input already turned into rows is affected. All of it is replaced by one
            // plain TextView, which ends the fill-in for that view. An unconverted input is left
            // unchanged.
            if (answerComponent.getChildCount() > 0 &&
                    answerComponent.getChildAt(0) instanceof LinearLayout) {
                TextView textView = new TextView(context);
                textView.setText(isHtml ? Html.fromHtml(contentValue) : contentValue);
                answerComponent.removeAllViews();
                answerComponent.addView(textView);
            }
        }

    }

    /**
     * Handles "fontBold"/"textBold", which bold a phrase, and "highlightCharacter". Any other
     * style is ignored. The view found by tag must be a TextView.
     */
    public void setContentTextStyle(String tag, String contentStyle, String contentValue) {

        if (contentStyle.equals("fontBold") || contentStyle.equals("textBold")) {
            View view = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
            if (view != null) {
                TextView textView = (TextView) view;
                String textBold = textView.getText().toString();
                // Built from the plain string, so spans from an earlier call on this view are
                // dropped. Only the latest bold run remains.
                Spannable spannable = new SpannableStringBuilder(textBold);

                //compare ignoring small and capital letters
                String contentToLower = contentValue.toLowerCase();
                String textBoldToLower = textBold.toLowerCase();

                // Matches case-insensitively and bolds only the first match. When there is no
                // match the text is left as it is.
                int start = textBoldToLower.indexOf(contentToLower);
                // For "Hello World" and contentValue "world", start is 6 and end 11, so "World" is
                // bolded with the casing the view shows.
                int end = start + contentToLower.length();
                Log.d(getClass().getSimpleName(), "origText: " + textBoldToLower + " | start: " + start + " - end: " + end);
                //only first occurence will be bold
                if (start != -1) {
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the bold
                    // run.
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spannable);
                }
            }
        } else if (contentStyle.equals("highlightCharacter")) {
            View view = ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
            if (view != null) {
                TextView textView = (TextView) view;
                String textBold = textView.getText().toString();
                Spannable spannable = new SpannableStringBuilder(textBold);

                //compare ignoring small and capital letters
                String contentToLower = contentValue.toLowerCase();
                // Each '|' marks the character after it, counted in the text without markers. For
                // "c|a|t" the markers sit at 1 and 3. After subtracting the earlier markers the
                // spans are [1,2) and [2,3), so 'a' and 't' in the shown "cat" get the color and
                // bold. Only marker positions are taken from contentValue; the characters come
                // from the view's current text.
                int start = 0;
                int reduceCounter = 0;

                // every '|' marker found so far shifts the position in the shown text by one
                while (contentToLower.indexOf(("|"), start) != -1) {
                    int markerIndex = contentToLower.indexOf(("|"), start);
                    start = markerIndex + 1;
                    try {
                        // A span past the end of the shown text throws and is only logged; the
                        // remaining markers are still processed.
                        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7300")), markerIndex - reduceCounter, start - reduceCounter, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), markerIndex - reduceCounter, start - reduceCounter, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        Log.d("HighlightChar", e.getMessage());
                    }

                    reduceCounter++;
                }

                // The text is set even when no marker was found, which replaces any earlier spans,
                // such as a bold run, with plain text plus the new highlights.
                textView.setText(spannable);
            }
        }

    }

    /**
     * Dispatches one content entry by type. It returns true only for video whose value equals
     * currentVideoContent, ignoring case, after playback was started. An empty type or value does
     * nothing and returns false, and unknown types are ignored. currentVideoContent must be
     * non-null for video.
     */
    public boolean manageContentView(String tag, String contentType, String contentValue, String currentVideoContent) {
        if (contentValue.equals("") || contentType.equals(""))
            return false;

        if (contentType.equals(CONTENT_TYPE_IMAGE)) {
            setContentView(tag, contentValue, contentType);
        } else if (contentType.equalsIgnoreCase(ATTRIBUTE_TYPE_GIF)) {
            // gif is checked ignoring case, so "GIF" and "Gif" load too; every other type is
            // matched exactly.
            setContentView(tag, contentValue, contentType);
        } else if (contentType.equals(CONTENT_TYPE_TEXTBUTTON) || contentType.equals(CONTENT_TYPE_TEXTLABEL)) {
            // Buttons and labels share the plain-text path; setContentText picks the behavior by
            // the found view's class.
            setContentText(tag, contentValue, false);
        } else if (contentType.equals("textHtml")) {
            // textHtml goes through Html.fromHtml, so markup such as <b> or <u> is rendered
            // instead of shown as text.
            setContentText(tag, contentValue, true);
        } else if (contentType.equals("fontBold") || contentType.equals("textBold") || contentType.equals("highlightCharacter")) {
            setContentTextStyle(tag, contentType, contentValue);
        } else if (contentType.equals(CONTENT_TYPE_VIDEO)) {
            // setContentView builds the player and thumbnail for every video entry; only the entry
            // matching currentVideoContent is then played.
            setContentView(tag, contentValue, contentType);
            if (currentVideoContent.equalsIgnoreCase(contentValue)) {
                playContentView(tag, contentValue);
                return true;
            }

        } else if (contentType.equals(CONTENT_TYPE_TEXTINPUT)) {
            setContentView(tag, contentValue, contentType);
        } else if (contentType.equals("autoScroll")) {
            setContentView(tag, contentValue, contentType);
        } else if (contentType.equals(CONTENT_TYPE_SCROLLLABEL)) {
            setContentView(tag, contentValue, contentType);
        }
        return false;
    }

    /**
     * Form used by the lesson and comprehension fragments, with the question or response texts of
     * the current item. Contents are dispatched as in the four-argument form, so it returns true
     * when the view plays currentMedia itself (a video whose file is that media); the caller then
     * mutes its own audio. No content type handled here reads isResponse or the two texts.
     */
    public boolean manageContentView(String tag, String contentType, String contentValue, String currentMedia, boolean isResponse, String currentText, String currentTextResponse) {
        return manageContentView(tag, contentType, contentValue, currentMedia);
    }

    /**
     * Disables direct children of viewContent, and also DSATextViews. For a scroll view or
     * DSAFrameLayout it also disables the tags of a TagView found at child 0 of its inner
     * RelativeLayout, which is where autoFrame puts them.
     */
    public void setDisableClickAllView() {
        if (viewContent.getChildCount() > 0) {

            for (int i = 0; i < viewContent.getChildCount(); i++) {
                // setClickable(false) stops taps on a view that already has a listener, but a
                // later setOnClickListener, as in setContentClick, makes the view clickable again.
                viewContent.getChildAt(i).setClickable(false);
                if (viewContent.getChildAt(i) instanceof DSATextView) {
                    viewContent.getChildAt(i).setEnabled(false);
                }
                if (viewContent.getChildAt(i) instanceof ZoomableScrollView) {
                    ZoomableScrollView scrollView = (ZoomableScrollView) viewContent.getChildAt(i);
                    if (scrollView.getChildAt(0) instanceof RelativeLayout) {

                        RelativeLayout relativeLayout = (RelativeLayout) scrollView.getChildAt(0);
                        if (relativeLayout.getChildAt(0) instanceof TagView) {
                            TagView tagView = (TagView) relativeLayout.getChildAt(0);
                            for (int j = 0; j < tagView.getChildCount(); j++) {
                                tagView.getChildAt(j).setClickable(false);
                            }
                        }
                    }
                } else if (viewContent.getChildAt(i) instanceof DSAFrameLayout) {
                    DSAFrameLayout scrollView = (DSAFrameLayout) viewContent.getChildAt(i);
                    if (scrollView.getChildAt(0) instanceof RelativeLayout) {

                        RelativeLayout relativeLayout = (RelativeLayout) scrollView.getChildAt(0);
                        if (relativeLayout.getChildAt(0) instanceof TagView) {
                            TagView tagView = (TagView) relativeLayout.getChildAt(0);
                            for (int j = 0; j < tagView.getChildCount(); j++) {
                                tagView.getChildAt(j).setClickable(false);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Unlike the disable path, tags inside TagViews are left as they are.
     */
    public void setEnableClickAllView() {
        if (viewContent.getChildCount() > 0) {

            for (int i = 0; i < viewContent.getChildCount(); i++) {
                // Every direct child becomes clickable, including views with no listener; a
                // clickable view takes the taps that would otherwise reach views behind it.
                viewContent.getChildAt(i).setClickable(true);
                if (viewContent.getChildAt(i) instanceof DSATextView) {
                    viewContent.getChildAt(i).setEnabled(true);
                }
            }
        }
    }


    public void setDisableClickOption(List<String> viewIdList) {
        for (String viewId : viewIdList) {
            // Looks only in viewContent, not in viewMaster.
            View viewTarget = ViewUtil.findViewOnScreenByTag(viewId, viewContent);
            if (viewTarget != null) {
                // A DSATextView is disabled as well, as setDisableClickAllView does for labels.
                viewTarget.setClickable(false);
                if (viewTarget instanceof DSATextView) {
                    viewTarget.setEnabled(false);
                }
            }
        }
    }

    public void setEnableClickOption(List<String> viewIdList) {
        // Searches viewContent only, like the disable form, so options in viewMaster keep their
        // state.
        for (String viewId : viewIdList) {
            View viewTarget = ViewUtil.findViewOnScreenByTag(viewId, viewContent);
            if (viewTarget != null) {
                viewTarget.setClickable(true);
                if (viewTarget instanceof DSATextView) {
                    viewTarget.setEnabled(true);
                }
            }
        }
    }

    /**
     * Replaces any click listener already on the view. The option's actions run before the
     * listener is told about the click.
     */
    public void setContentClick(LessonDataMaster.Option option) {

        // The lookup happens once, now; a view created later under the same tag gets no handler.
        View view = ViewUtil.findViewOnScreenByTag(option.viewId, viewContent, viewMaster);

        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setContentClickAction(option);
                    mListener.onViewClicked(view, option);
                }
            });
        }


    }

    /**
     * The listener is notified once per action, so one tap calls onViewClicked as many times as
     * there are actions.
     */
    public void setContentClick(final String viewId, final List<LessonDataMaster.ClickAction> listClickAction) {
        View view = ViewUtil.findViewOnScreenByTag(viewId, viewContent, viewMaster);

        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each action is applied and reported before the next one starts, so the
                    // listener sees the screen after each step.
                    for (LessonDataMaster.ClickAction clickAction : listClickAction) {
                        setContentClickAction(clickAction);
                        mListener.onViewClicked(view, clickAction);
                    }
                }
            });
        }
    }


    /**
     * Applies border actions to every tag in viewId; an empty or missing list does nothing. Each
     * view kind is tested in a fixed order, and RoundedImageView comes first, so such a view takes
     * the path that reloads its image.
     */
    public void setContentClickAction(LessonDataMaster.ClickAction clickAction) {
        String[] viewTargetId = clickAction.viewId;
        if (viewTargetId == null || viewTargetId.length == 0)
            return;

        for (int i = 0; i < viewTargetId.length; i++) {
            String tag = viewTargetId[i];
            Float defaultValue = 0f;
            // Only borderColor and borderWidth are handled; any other action type does nothing
            // here.
            switch (clickAction.type) {

                case ATTRIBUTE_TYPE_BORDERCOLOR:
                    // The image is reloaded from the file recorded for this tag by setContentView.
                    // If none was recorded, the path ends in "null".
                    if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof RoundedImageView) {
                        RoundedImageView view = (RoundedImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        String imageBorderColor = (String) clickAction.values[0];
                        ViewUtil.setBorderColorRoundedImageView(view, AppUtil.loadImageFromStorage(context, FileManager.getDownloadUnzipFolder(context) + "/" +
                                StudyPathManager.getCurrentLessonDirectory(context) + "/" + hashMapTagContent.get(tag)), Color.parseColor(imageBorderColor));
                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof FancyButton) {
                        FancyButton button = (FancyButton) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        // Buttons get the color parsed to an int, while DSAImageView below
                        // receives the color string as it came.
                        button.setBorderColor(Color.parseColor((String) clickAction.values[0]));
                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof DSAImageView) {
                        DSAImageView view = (DSAImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        view.setBorderColor((String) clickAction.values[0]);
                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof TextView) {
                        TextView textView = (TextView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);

                        String textBorderColor = (String) clickAction.values[0];

                        // Only a text view whose background is a GradientDrawable gets a stroke;
                        // setViewAttribute gives labels such a background.
                        if (textView.getBackground() instanceof GradientDrawable) {
                            GradientDrawable textBackground = (GradientDrawable) textView.getBackground();
                            textBackground.setStroke(defaultValue.intValue() * 2, Color.parseColor(textBorderColor));

                        }
                    }
                    break;
                case ATTRIBUTE_TYPE_BORDERWIDTH:
                    if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof RoundedImageView) {
                        RoundedImageView view = (RoundedImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        // Passed as the raw value, while buttons and DSAImageViews get the value
                        // doubled.
                        Float width = ((Number) clickAction.values[0]).floatValue();
                        Log.d(getClass().getSimpleName(), "tag: " + tag + " | contentName: " + hashMapTagContent.get(tag));
                        // The RoundedImageView's border is rebuilt together with its stored
                        // picture, so the image file is read again on every tap.
                        ViewUtil.setBorderWidthRoundedImageView(view, AppUtil.loadImageFromStorage(context, FileManager.getDownloadUnzipFolder(context) + "/" +
                                StudyPathManager.getCurrentLessonDirectory(context) + "/" + hashMapTagContent.get(tag)), width);
                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof FancyButton) {
                        FancyButton button = (FancyButton) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        Integer value = ((Number) clickAction.values[0]).intValue();
                        // Doubled as elsewhere: a width of 2 in the data gives 4.
                        button.setBorderWidth(value * 2);
                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof DSAImageView) {
                        DSAImageView view = (DSAImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        Integer width = ((Number) clickAction.values[0]).intValue();
                        view.setBorderWidth(width * 2);

                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof TextView) {
                        TextView textView = (TextView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);

                        Integer textBorderWidth = ((Number) clickAction.values[0]).intValue();
                        if (textView.getBackground() instanceof GradientDrawable) {
                            GradientDrawable textBackground = (GradientDrawable) textView.getBackground();
                            // A text view's border width always comes with a white stroke color.
                            textBackground.setStroke(textBorderWidth * 2, Color.WHITE);

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Runs every action of a tapped option against each tag in its viewId array. "checkInput"
     * always reads viewId[0], so it repeats once per tag listed.
     */
    public void setContentClickAction(LessonDataMaster.Option option) {
        List<LessonDataMaster.ClickAction> clickActionList = option.clickActionList;
        String option1 = "";
        // a text border width set by one action is reused by later border color actions
        int strokeWidth = 0;
        for (LessonDataMaster.ClickAction clickAction : clickActionList) {
            String[] viewTargetId = clickAction.viewId;

            for (int i = 0; i < viewTargetId.length; i++) {
                String tag = viewTargetId[i];
                switch (clickAction.type) {

                    case ATTRIBUTE_TYPE_BORDERCOLOR:
                        if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof RoundedImageView) {
                            RoundedImageView view = (RoundedImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                            String color = (String) clickAction.values[0];
                            ViewUtil.setBorderColorRoundedImageView(view, AppUtil.loadImageFromStorage(context, FileManager.getDownloadUnzipFolder(context) + "/" +
                                    StudyPathManager.getCurrentLessonDirectory(context) + "/" + hashMapTagContent.get(tag)), Color.parseColor(color));
                        } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof FancyButton) {
                            FancyButton button = (FancyButton) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                            button.setBorderColor(Color.parseColor((String) clickAction.values[0]));
                        } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof DSAImageView) {
                            DSAImageView view = (DSAImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                            view.setBorderColor((String) clickAction.values[0]);
                        } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof TextView) {
                            TextView textView = (TextView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);

                            String color = (String) clickAction.values[0];

                            if (textView.getBackground() instanceof GradientDrawable) {
                                GradientDrawable textBackground = (GradientDrawable) textView.getBackground();
                                // strokeWidth is the width from an earlier borderWidth action of
                                // this option, or 0, so the data must list borderWidth before
                                // borderColor to give a visible colored border.
                                textBackground.setStroke(strokeWidth * 2, Color.parseColor(color));

                            }
                        }
                        break;

                    case ATTRIBUTE_TYPE_BORDERWIDTH:
                        if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof RoundedImageView) {
                            RoundedImageView view = (RoundedImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                            Float width = ((Number) clickAction.values[0]).floatValue();
                            Log.d(getClass().getSimpleName(), "tag: " + tag + " | contentName: " + hashMapTagContent.get(tag));
                            ViewUtil.setBorderWidthRoundedImageView(view, AppUtil.loadImageFromStorage(context, FileManager.getDownloadUnzipFolder(context) + "/" +
                                    StudyPathManager.getCurrentLessonDirectory(context) + "/" + hashMapTagContent.get(tag)), width);
                        } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof FancyButton) {
                            FancyButton button = (FancyButton) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                            Integer value = ((Number) clickAction.values[0]).intValue();
                            button.setBorderWidth(value * 2);
                        } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof DSAImageView) {
                            DSAImageView view = (DSAImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                            Integer width = ((Number) clickAction.values[0]).intValue();
                            view.setBorderWidth(width * 2);

                        } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof TextView) {
                            TextView textView = (TextView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);

                            strokeWidth = ((Number) clickAction.values[0]).intValue();
                            if (textView.getBackground() instanceof GradientDrawable) {
                                GradientDrawable textBackground = (GradientDrawable) textView.getBackground();
                                // The width action paints the stroke white; a borderColor action
                                // after it repaints it in its own color at the same width.
                                textBackground.setStroke(strokeWidth * 2, Color.WHITE);

                            }
                        }
                        break;

                    // Reads the converted answer component: a RelativeLayout whose child 0 is a
                    // LinearLayout of row LinearLayouts. textFill gets every word and typed answer
                    // in screen order; textUserFill gets only the typed answers.
                    case "checkInput":

                        if (clickAction.viewId == null || clickAction.viewId.length <= 0) break;
                        View fillTheBlankView = ViewUtil.findViewOnScreenByTag(clickAction.viewId[0], viewContent, viewMaster);

                        if (fillTheBlankView != null) {
                            List<String> textFill = new ArrayList<>();
                            List<String> textUserFill = new ArrayList<>();

                            // An input that still holds its original TextView fails these casts
                            // with ClassCastException, so checkInput needs a textInput call first.
                            LinearLayout rows = (LinearLayout) ((RelativeLayout) fillTheBlankView).getChildAt(0);
                            for (int m = 0; m < rows.getChildCount(); m++) {
                                LinearLayout columns = (LinearLayout) rows.getChildAt(m);
                                for (int k = 0; k < columns.getChildCount(); k++) {
                                    // EditText is a subclass of TextView, so it must be tested
                                    // first or typed answers would be read as fixed words.
                                    if (columns.getChildAt(k) instanceof EditText) {
                                        String userAnswer = ((EditText) columns.getChildAt(k)).getText().toString();
                                        // An empty field adds "" to both lists, so positions stay
                                        // aligned with the screen.
                                        textFill.add(userAnswer);
                                        textUserFill.add(userAnswer);
                                    } else if (columns.getChildAt(k) instanceof TextView) {
                                        String answer = ((TextView) columns.getChildAt(k)).getText().toString();
                                        textFill.add(answer);
                                    }
                                }
                            }

                            // Each check replaces all three results, so the getters report only
                            // the latest check.
                            setTextAnswerInput(textFill);
                            setViewAnswerInput(fillTheBlankView);
                            setTextUserAnswerInput(textUserFill);
                        }
                        break;

                    // Toggles this option in the question's blanks. On the first call the question
                    // is split on single spaces and the original text is kept for
                    // resetPairFillInTheBlank. Later calls reuse that word array even if the
                    // TextView's text changed in between.
                    case "textOnTheBlank":

                        Log.d("textOnTheBlank", "tag: " + tag);
                        TextView textView = (TextView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        // questionTextOnScreen keeps the text from before this toggle; it is not
                        // updated with the rendered result.
                        questionTextOnScreen = textView.getText().toString();
                        if (qText == null) {
                            // A single space is the separator, so repeated spaces give empty
                            // entries. Those entries are kept and the join below restores the same
                            // spacing.
                            qText = (textView.getText().toString()).split(" ");
                            originalQText = textView.getText().toString();
                        }
                        // An option not yet placed fills the first word still containing "___". A
                        // filled word becomes "<u>value</u>" plus its trailing punctuation, so it
                        // no longer matches and the next option takes the next blank. When every
                        // blank is filled, nothing is recorded and the text is re-rendered
                        // unchanged.
                        if (!viewOptionPair.containsKey(option.viewId)) {
                            for (int j = 0; j < qText.length; j++) {
                                if (qText[j].contains("___")) {
                                    // For "I ___ to ___." the words are "I", "___", "to" and
                                    // "___.". Option A with "go" fills word 1 as "<u>go</u>";
                                    // option B with "school" then fills word 3 as
                                    // "<u>school</u>."; tapping A again turns word 1 back into
                                    // "___".
                                    viewOptionPair.put(option.viewId, j);
                                    // Numbers arrive as Double and are printed with pattern "#",
                                    // so 3.0 shows as "3". DecimalFormat rounds half-even, so 2.5
                                    // shows as "2" and 3.5 as "4".
                                    if (clickAction.values[0] instanceof Double) {
                                        double integerPart = ((Number) clickAction.values[0]).doubleValue();
                                        // Format the double and remove the ".0"
                                        DecimalFormat decimalFormat = new DecimalFormat("#");
                                        option1 = decimalFormat.format(integerPart);
                                        qText[j] = "<u>" + option1 + "</u>" + checkEndChar(qText[j]);
                                    } else qText[j] = "<u>" + clickAction.values[0] + "</u>" + checkEndChar(qText[j]);
                                    break;
                                }
                            }
                        } else {
                            // Tapping a placed option again puts back exactly three underscores
                            // plus the word's trailing punctuation, whatever the original blank
                            // length was, and frees the slot. checkEndChar still finds the
                            // punctuation because it follows "</u>".
                            qText[viewOptionPair.get(option.viewId)] = "___" + checkEndChar(qText[viewOptionPair.get(option.viewId)]);
                            viewOptionPair.remove(option.viewId);

                        }

                        String combinedText = "";

                        for (int l = 0; l < qText.length; l++) {
                            combinedText = combinedText.concat(qText[l]);
                            if ((l + 1) < qText.length) {
                                combinedText = combinedText.concat(" ");
                            }
                        }
                        // The joined words are parsed as HTML so the underline shows.
                        // getTextFillInTheBlank then returns the rendered plain text without tags.
                        textView.setText(Html.fromHtml(combinedText), TextView.BufferType.EDITABLE);
                        setTextFillInTheBlank(Html.fromHtml(combinedText).toString());

                        break;
                }
            }
        }
    }

    /**
     * Returns the last character only when it is one of , . ? !, otherwise "". For example, "ok?!"
     * gives "!", "end." gives ".", and "" gives "".
     */
    public String checkEndChar(String textWithEndChar) {
        String endChar = "";
        // The dot in .* does not match a line break, so text with a line break anywhere returns
        // "".
        if (textWithEndChar.matches(".*[,.?!]$")) { //check end character
            if (textWithEndChar.endsWith(".")) {
                endChar = ".";
            } else if (textWithEndChar.endsWith(",")) {
                endChar = ",";
            } else if (textWithEndChar.endsWith("?")) {
                endChar = "?";
            } else if (textWithEndChar.endsWith("!")) {
                endChar = "!";
            }
        }
        return endChar;
    }

    /**
     * Counts each occurrence of target: "____." with '_' gives 4, which becomes the blank's input
     * limit.
     */
    private int checkOccurences(char target, String value) {

        int counter = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == target) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * A Boolean is used as is. A number counts as true only when it equals exactly 1, so 1 and 1.0
     * are true and 2 is false. Anything else, including strings, throws ClassCastException.
     */
    private boolean castToBoolean(Object value) {
        if (value instanceof Boolean) {
            return (boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() == 1;
        } else {
            throw new ClassCastException("Unknown type for boolean");
        }
    }

    private void setTextFillInTheBlank(String value) {
        this.textQuestionToFill = value;
    }

    private void setTextAnswerInput(List<String> value) {
        this.textAnswerInput = value;
    }

    private void setTextUserAnswerInput(List<String> value) {
        this.textUserAnswerInput = value;
    }

    private void setQuestionTextOnScreen(String textQuestion) {
        this.questionTextOnScreen = textQuestion;
    }

    private void setViewAnswerInput(View view) {
        this.viewAnswerInput = view;
    }

    private void setAnswerInputPair(Integer key, String value) {
        this.answerInputPair.put(key, value);
    }

    /**
     * Null until the first textOnTheBlank toggle.
     */
    public String getTextFillInTheBlank() {
        return textQuestionToFill;
    }

    /**
     * Null until the first checkInput.
     */
    public List<String> getTextAnswerInput() {
        return this.textAnswerInput;
    }

    /**
     * Null until the first checkInput.
     */
    public List<String> getTextUserAnswerInput() {
        return this.textUserAnswerInput;
    }

    public String getQuestionTextOnScreen() {
        return this.questionTextOnScreen;
    }

    /**
     * Returns the live map, so changes made by the caller show here; this class only adds entries,
     * when an input is first converted, and never clears them.
     */
    public HashMap<Integer, String> getAnswerInputPair() {
        return this.answerInputPair;
    }

    /**
     * Null until the first checkInput.
     */
    public View getViewAnswerInput() {
        return this.viewAnswerInput;
    }

    /**
     * Does nothing before the first "textOnTheBlank" click. It restores only the word array and
     * placements; the TextView keeps whatever it shows until the next toggle.
     */
    public void resetPairFillInTheBlank() {
        //back to original string;
        if (originalQText != null) {
            // Splitting the saved original again gives back every blank, so the next toggle starts
            // from an unfilled question.
            qText = originalQText.split(" ");
            // With the placements cleared, each option's next tap fills a blank again instead of
            // removing one.
            viewOptionPair.clear();
        }
    }

    public void clearContentClick(LessonDataMaster.Option option) {
        if (option != null) clearContentClickAction(option.clickActionList);
    }


    /**
     * Only viewId[0] of each action is reset, so every action needs at least one id. Text views
     * are not reset.
     */
    private void clearContentClickAction(List<LessonDataMaster.ClickAction> clickActions) {
        for (LessonDataMaster.ClickAction clickAction : clickActions) {
            Log.d(getClass().getSimpleName(), "clearContentClick - viewId: " + clickAction.viewId[0]);
            String tag = clickAction.viewId[0];
            // Only borderWidth and borderColor actions are undone; other types are skipped.
            switch (clickAction.type) {
                case "borderWidth":
                    // FancyButton is tested before RoundedImageView here, while the set paths test
                    // RoundedImageView first.
                    if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof FancyButton) {
                        FancyButton button = (FancyButton) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        button.setBorderWidth(0);
                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof RoundedImageView) {
                        RoundedImageView view = (RoundedImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        view.setBorderWidth(0.0F);
                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof DSAImageView) {
                        DSAImageView view = (DSAImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        view.setBorderWidth(0);
                    }
                    break;

                case "borderColor":
                    if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof FancyButton) {
                        FancyButton button = (FancyButton) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        // android.R.color.transparent resolves to 0, fully transparent, so the
                        // border no longer shows.
                        button.setBorderColor(context.getResources().getColor(android.R.color.transparent));
                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof RoundedImageView) {
                        RoundedImageView view = (RoundedImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        view.setBorderColor(context.getResources().getColor(android.R.color.transparent));
                    } else if (ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster) instanceof DSAImageView) {
                        DSAImageView view = (DSAImageView) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
                        view.setBorderColor(context.getResources().getColor(android.R.color.transparent));
                    }
                    break;
            }

        }
    }

    /**
     * Fills the blanks of a converted input with the matching words of a correct answer and colors
     * them black; an input that is not converted is left as it is.
     */
    public void setInputAnswerCorrect(String tag, String contentValue) {
        String[] words = contentValue.split("\\s+");
        Log.d(getClass().getSimpleName(), "TEXTLABEL for UIINPUT - contentValue: " + contentValue);

        // The tag must name a RelativeLayout; a missing tag or another view type throws here.
        RelativeLayout inputLayout = (RelativeLayout) ViewUtil.findViewOnScreenByTag(tag, viewContent, viewMaster);
        if (inputLayout.getChildCount() > 0 &&
                inputLayout.getChildAt(0) instanceof LinearLayout) {
            LinearLayout table = (LinearLayout) inputLayout.getChildAt(0);
            int i = -1;
            for (int m = 0; m < table.getChildCount(); m++) {
                if (table.getChildAt(m) instanceof LinearLayout) {
                    LinearLayout row = (LinearLayout) table.getChildAt(m);
                    for (int k = 0; k < row.getChildCount(); k++) {
                        // An EditText is also a TextView, and a blank never holds a single
                        // punctuation mark, so blanks always advance i.
                        if (!(row.getChildAt(k) instanceof TextView) || !(((TextView) row.getChildAt(k)).getText().toString().matches("[,.?!:]{1}")))
                            i++;
                        if (row.getChildAt(k) instanceof EditText) {
                            // An answer with fewer words than screen items leaves the later fields
                            // as they are.
                            if (i < words.length) {
                                EditText et = (EditText) row.getChildAt(k);
                                // Punctuation is removed because a blank's trailing mark is
                                // already shown as its own word after the field.
                                et.setText(AppUtil.removePunctuation(words[i]));
                                // Black matters here: the textInput reset empties only fields that
                                // show the incorrect color.
                                et.setTextColor(Color.BLACK);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Positions each generated view from its frame percents by translation (setX/setY). It also
     * replaces its layout params with new RelativeLayout params of the frame size, which drops any
     * rules set earlier. For a scroll view the tagged view is the inner layout, so its parent
     * scroll view is the one placed.
     */
    public void setViewCoordinate(List<LessonDataMaster.View> viewList) {
        for (LessonDataMaster.View view : viewList) {
            View target = ViewUtil.findViewOnScreenByTag(view.viewId, viewContent, viewMaster);

            if (target != null && view.viewType.equals(TYPE_VIEW_UISCROLLVIEW))
                target = (View) target.getParent();

            if (target == null) continue;
            float[] frames = view.frames;
            // With no margins or rules, each view's layout left and top stay 0, so these
            // translations are its final position inside its parent.
            target.setX(viewUtil.getXPercent(frames[0]));
            target.setY(viewUtil.getYPercent(frames[1]));

            Log.d("setY", view.viewId + ": getYPercent=" + viewUtil.getYPercent(frames[1]));

            int width = (int) viewUtil.getWidthPercent(frames[2]);
            int height = (int) viewUtil.getHeightPercent(frames[3]);
            // A plain RelativeLayout.LayoutParams is used whatever the parent type.
            target.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        }
    }

    /**
     * Second pass of generateView. It applies each view's attribute list to the views created and
     * sized in the first two steps. A fresh LayoutParams is built from the frame and written back
     * at the end, so it replaces the params from setViewCoordinate. Only "heightFromWidthScreen"
     * and "square" change that size. Margins here move the view by translation instead. Top and
     * bottom margins use the height percent; left and right use the width percent.
     */
    public void setViewAttribute(List<LessonDataMaster.View> viewList) {
        for (LessonDataMaster.View view : viewList) {
            View foundView = ViewUtil.findViewOnScreenByTag(view.viewId, viewContent, viewMaster);
            // A viewId that produced no view, such as one with an unknown type or a missing
            // parent, is skipped.
            if (foundView == null) continue;
            if (view.viewType.equals(TYPE_VIEW_UISCROLLVIEW))
                foundView = (View) foundView.getParent();
            final View target = foundView;

            List<LessonDataMaster.Attribute> attributeList = view.attributeList;
            float[] frames = view.frames;
            // One drawable per view gathers background, corner radius and UIView border across the
            // loop, so their order in the data does not matter.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.TRANSPARENT);

            int width = (int) viewUtil.getWidthPercent(frames[2]);
            int height = (int) viewUtil.getHeightPercent(frames[3]);
            // Starts from the frame size. It is written to the view only after all attributes have
            // run, so "square" and "heightFromWidthScreen" may appear anywhere in the list.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

            // Both carry the viewId and the generated id, so the Tag that autoFrame builds from
            // buttonAttr refers to this view.
            ButtonAttr buttonAttr = new ButtonAttr();
            TextAttr textAttr = new TextAttr();

            buttonAttr.setTag(view.viewId);
            buttonAttr.setId(target.getId());

            textAttr.setTag(view.viewId);
            textAttr.setId(target.getId());

            // isCircle, borderColor, borderWidth and bitmap are only recorded in the loop and
            // applied after it.
            boolean isCircle = false;
            String borderColor = "#00000000";
            int borderWidth = 0;

            Drawable bitmap = null;

            for (LessonDataMaster.Attribute attribute : attributeList) {
                // Only values[0] of each attribute is read.
                Object value = attribute.values[0];

                switch (attribute.type) {
                    case "heightFromWidthScreen":
                        // This height and the width both come from getWidthPercent, so they scale
                        // with the same screen dimension.
                        params.height = (int) viewUtil.getWidthPercent(((Number) value).intValue());
                        break;
                    case "text":
                        // Text goes onto buttons and labels and is also copied into buttonAttr or
                        // textAttr, so a Tag built later from buttonAttr carries it.
                        if (view.viewType.equals(TYPE_VIEW_UIBUTTON)) {
                            ((FancyButton) target).setText(value.toString());
                            buttonAttr.setText(value.toString());
                        } else if (view.viewType.equals(TYPE_VIEW_UILABEL)) {
                            ((DSATextView) target).setText(value.toString());
                            textAttr.setText(value.toString());
                        } else if (view.viewType.equals(TYPE_VIEW_UIVIEW))
                            ((TextView) ((RelativeLayout) target).getChildAt(0)).setText(value.toString());
                        break;
                    case "marginTop":
                        // marginTop adds and marginBottom subtracts, so marginTop 5 together with
                        // marginBottom 5 leaves the view where it was.
                        target.setY(target.getY() + viewUtil.getHeightPercent(((Number) value).floatValue()));
                        break;
                    case "marginBottom":
                        target.setY(target.getY() - viewUtil.getHeightPercent(((Number) value).floatValue()));
                        break;
                    case "marginLeft":
                        target.setX(target.getX() + viewUtil.getWidthPercent(((Number) value).floatValue()));
                        break;
                    case "marginRight":
                        target.setX(target.getX() - viewUtil.getWidthPercent(((Number) value).floatValue()));
                        break;
                    case "textColor":
                        if (view.viewType.equals(TYPE_VIEW_UIBUTTON)) {
                            ((FancyButton) target).setTextColor(Color.parseColor(value.toString()));
                            buttonAttr.setTextColor(value.toString());
                        } else if (view.viewType.equals(TYPE_VIEW_UILABEL)) {
                            ((DSATextView) target).setTextColor(Color.parseColor(value.toString()));
                            textAttr.setTextColor(value.toString());
                        } else if (view.viewType.equals(TYPE_VIEW_UIVIEW)) {
                            ((TextView) ((RelativeLayout) target).getChildAt(0)).setTextColor(Color.parseColor(value.toString()));
                        }
                        break;
                    case "yBeforeView":
                        View viewBefore = ViewUtil.findViewOnScreenByTag(value.toString(), viewContent, viewMaster);
                        // Puts the view directly above the anchor. For example, anchor y 400 and
                        // own height 100 give y 300. It uses the anchor's current position, so
                        // margins the anchor receives in this pass count only if it appears
                        // earlier in viewList.
                        if (viewBefore != null)
                            target.setY(viewBefore.getY() - target.getLayoutParams().height);
                        break;
                    case "yAfterView":
                        View viewAfter = ViewUtil.findViewOnScreenByTag(value.toString(), viewContent, viewMaster);
                        // Puts the view directly below the anchor. For example, anchor y 300 and
                        // anchor height 120 give y 420.
                        if (viewAfter != null)
                            target.setY(viewAfter.getY() + viewAfter.getLayoutParams().height);
                        break;
                    case "xBeforeView":
                        View viewXBefore = ViewUtil.findViewOnScreenByTag(value.toString(), viewContent, viewMaster);
                        // Mirrors yBeforeView horizontally: an anchor at x 600 and an own width of
                        // 200 give x 400.
                        if (viewXBefore != null)
                            target.setX(viewXBefore.getX() - target.getLayoutParams().width);
                        break;
                    case "xAfterView":
                        View viewXAfter = ViewUtil.findViewOnScreenByTag(value.toString(), viewContent, viewMaster);
                        // An anchor at x 100 with width 300 gives x 400, right beside it.
                        if (viewXAfter != null)
                            target.setX(viewXAfter.getX() + viewXAfter.getLayoutParams().width);
                        break;
                    case "center":
                        final View anchorV = ViewUtil.findViewOnScreenByTag(value.toString(), viewContent, viewMaster);
                        if (anchorV != null) {
                            // The listener stays registered and recenters on every layout pass, so
                            // the view keeps following its anchor if that moves.
                            target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    float half_dif = (anchorV.getHeight() - target.getHeight()) / 2;
                                    float newY = anchorV.getY() + half_dif;

                                    float half_dif2 = (anchorV.getWidth() - target.getWidth()) / 2;
                                    float newX = anchorV.getX() + half_dif2;

                                    target.setX(newX);
                                    target.setY(newY);

                                }
                            });
                        }
                        break;
                    case "centerX":
                        if (value.toString().equalsIgnoreCase("screen")) {
                            float center = (100 - frames[2]) / 2;

                            target.setX(viewUtil.getXPercent(center));

                        } else {
                            final View tempAnchorViewCenterX = ViewUtil.findViewOnScreenByTag(value.toString(), viewContent, viewMaster);

                            if (tempAnchorViewCenterX != null) {
                                // Recentering on each layout pass keeps the view aligned when the
                                // anchor's width or x changes.
                                target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        float half_dif = (tempAnchorViewCenterX.getWidth() - target.getWidth()) / 2;
                                        float newX = tempAnchorViewCenterX.getX() + half_dif;
                                        target.setX(newX);
                                    }
                                });
                            }
                        }
                        break;
                    case "centerY":
                        final View tempAnchorViewCenterY = ViewUtil.findViewOnScreenByTag(value.toString(), viewContent, viewMaster);

                        if (tempAnchorViewCenterY != null) {
                            target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    float half_dif = (tempAnchorViewCenterY.getHeight() - target.getHeight()) / 2;
                                    float newY = tempAnchorViewCenterY.getY() + half_dif;
                                    target.setY(newY);
                                }
                            });
                        }
                        break;
                    case "fontSize":
                        // Labels and UIView texts take the full float size in dip; buttons
                        // truncate it, so 15.5 becomes 15.
                        if (view.viewType.equals(TYPE_VIEW_UILABEL)) {
                            ((DSATextView) target).setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((Double) value).floatValue());
                            textAttr.setFontSize(((Double) value).floatValue());
                        } else if (view.viewType.equals(TYPE_VIEW_UIVIEW)) {
                            ((TextView) ((RelativeLayout) target).getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((Double) value).floatValue());
                        } else if (view.viewType.equals(TYPE_VIEW_UIBUTTON))
                            ((FancyButton) target).getTextViewObject().setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((Double) value).intValue());
                        break;
                    case "fontBold":
                    case "textBold":
                        // Bold is applied to labels and UIView texts only; a button ignores
                        // fontBold here.
                        if (view.viewType.equals(TYPE_VIEW_UILABEL)) {
                            ((DSATextView) target).setTypeface(null, Typeface.BOLD);
                            textAttr.setBold(true);
                        } else if (view.viewType.equals(TYPE_VIEW_UIVIEW))
                            ((TextView) ((RelativeLayout) target).getChildAt(0)).setTypeface(null, Typeface.BOLD);
                        break;
                    case "fontAlignment":
                        // Only labels get true justification through setJustify; for a UIView,
                        // "justify" falls back to centered gravity.
                        if (view.viewType.equals(TYPE_VIEW_UILABEL)) {
                            switch (value.toString()) {
                                case "center":
                                    ((DSATextView) target).setGravity(Gravity.CENTER);
                                    break;
                                case "right":
                                    ((DSATextView) target).setGravity(Gravity.RIGHT);
                                    break;
                                case "left":
                                    ((DSATextView) target).setGravity(Gravity.LEFT);
                                    break;
                                // This pass matches "justify", while generateViewOld matches
                                // "justified".
                                case "justify":
                                    ((DSATextView) target).setJustify(true);
                                    break;
                            }
                        } else if (view.viewType.equals(TYPE_VIEW_UIVIEW)) {
                            switch (value.toString()) {
                                case "center":
                                    ((RelativeLayout) target).setGravity(Gravity.CENTER);
                                    break;
                                case "right":
                                    ((RelativeLayout) target).setGravity(Gravity.RIGHT);
                                    break;
                                case "left":
                                    ((RelativeLayout) target).setGravity(Gravity.LEFT);
                                    break;
                                case "justify":
                                    ((RelativeLayout) target).setGravity(Gravity.CENTER);
                                    break;
                            }
                        }
                        break;
                    case "square":
                        if (castToBoolean(value))
                            params.height = width;
                        break;
                    case "background":
                        // Image views and buttons take the color directly and labels only into
                        // textAttr; every other type gets it through the shared drawable.
                        if (view.viewType.equals(TYPE_VIEW_UIIMAGEVIEW))
                            ((DSAImageView) target).setBackgroundColor(Color.parseColor(value.toString()));
                        else if (view.viewType.equals(TYPE_VIEW_UIBUTTON)) {
                            ((FancyButton) target).setBackgroundColor(Color.parseColor(value.toString()));
                            ((FancyButton) target).setFocusBackgroundColor(Color.parseColor("#6089D6"));
                        } else if (view.viewType.equals(TYPE_VIEW_UILABEL))
                            textAttr.setBackgroundColor(value.toString());
                        else drawable.setColor(Color.parseColor(value.toString()));
                        break;
                    case "cornerRadius":
                        Float radius = ((Number) value).floatValue();
                        // Radii are truncated before doubling for every type except UIView, whose
                        // mask doubles the float: 2.5 gives 4 on an image view and 5 on a UIView.
                        if (view.viewType.equals(TYPE_VIEW_UIIMAGEVIEW))
                            ((DSAImageView) target).setCornerRadius(radius.intValue() * 2);
                        else if (view.viewType.equals(TYPE_VIEW_UIBUTTON)) {
                            ((FancyButton) target).setRadius(radius.intValue() * 2);
                            buttonAttr.setCornerRadius(radius.intValue() * 2);
                        } else if (view.viewType.equals(TYPE_VIEW_UILABEL)) {
                            drawable.setCornerRadius(radius.intValue() * 2);
                            textAttr.setCornerRadius(radius.intValue() * 2);
                        } else if (view.viewType.equals(TYPE_VIEW_UIVIEW))
                            target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (!((DSAFrameLayout) target).isOval()) {
                                        // The mask is painted in backgroundColor, or
                                        // R.color.background when none was set.
                                        Drawable drawable = getCornerDrawable(target, (radius * 2), backgroundColor);
                                        ((DSAFrameLayout) target).setForeground(drawable);
                                    }
                                }
                            });
                        break;
                    case "circle":
                        // Only image views and UIViews can become circles; the flag takes effect
                        // after the loop.
                        if ((view.viewType.equals(TYPE_VIEW_UIIMAGEVIEW) || view.viewType.equals(TYPE_VIEW_UIVIEW)) &&
                                castToBoolean(attribute.values[0])) {
                            isCircle = true;
                        }
                        break;
                    case ATTRIBUTE_TYPE_GIF:
                        if (view.viewType.equals(TYPE_VIEW_UIIMAGEVIEW)) {
                            String path = ((String) value);
                            try {
                                //GIF
                                String targetPath = FileManager.getDownloadUnzipFolder(context) + "/" +
                                        StudyPathManager.getCurrentLessonDirectory(context) + "/" + path.toLowerCase();
                                GifDrawable gifDrawable = new GifDrawable(targetPath);
                                gifDrawable.setLoopCount(2);
                                gifDrawable.start();
                                ((DSAImageView) target).setImageDrawable(gifDrawable);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "borderColor":
                        // Image views and buttons parse the color now; a UIView keeps the string
                        // until after the loop.
                        if (view.viewType.equals(TYPE_VIEW_UIIMAGEVIEW))
                            ((DSAImageView) target).setBorderColor(Color.parseColor(value.toString()));
                        else if (view.viewType.equals(TYPE_VIEW_UIBUTTON)) {
                            ((FancyButton) target).setBorderColor(Color.parseColor(value.toString()));
                            buttonAttr.setBorderColor(value.toString());
                        } else if (view.viewType.equals(TYPE_VIEW_UIVIEW)) {
                            borderColor = value.toString();
                        }
                        break;
                    case "borderWidth":
                        // Image views and buttons double the width; a UIView keeps it as given for
                        // its stroke.
                        if (view.viewType.equals(TYPE_VIEW_UIIMAGEVIEW)) {
                            ((DSAImageView) target).setBorderWidth(((Number) value).intValue() * 2);
                        } else if (view.viewType.equals(TYPE_VIEW_UIBUTTON)) {
                            ((FancyButton) target).setBorderWidth(((Number) value).intValue() * 2);
                            buttonAttr.setBorderWidth(((Number) value).intValue() * 2);
                        } else if (view.viewType.equals(TYPE_VIEW_UIVIEW)) {
                            borderWidth = ((Number) value).intValue();
                        }
                        break;
                    case "scrollLabel":
                        if (view.viewType.equals(TYPE_VIEW_UILABEL))
                            ((TextView) target).setMovementMethod(ScrollingMovementMethod.getInstance());
                        break;
                    case "contentMode":
                        if (view.viewType.equals(TYPE_VIEW_UIIMAGEVIEW)) {
                            switch (value.toString()) {
                                case "scaleToFill":
                                    ((DSAImageView) target).setScaleType(ImageView.ScaleType.FIT_XY);
                                    break;
                                case "scaleAspectFit":
                                    ((DSAImageView) target).setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    break;
                                case "scaleAspectFill":
                                    ((DSAImageView) target).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    break;
                                case "center":
                                    ((DSAImageView) target).setScaleType(ImageView.ScaleType.CENTER);
                                    break;
                            }
                        }
                        break;
                    case "image":
                        if (view.viewType.equals(ViewGeneratorManager.TYPE_VIEW_UIIMAGEVIEW)) {
                            // The image is loaded now but set only after the loop, once "circle"
                            // is known, so the two attributes may come in either order.
                            bitmap = AppUtil.loadImageFromStorage(context, FileManager.getDownloadUnzipFolder(context) + "/" +
                                    StudyPathManager.getCurrentLessonDirectory(context) + "/" + value.toString());
                        }
                        break;
                    // There is no viewType check here. The target must be a ZoomableScrollView,
                    // which holds only for UIScrollView entries.
                    case "contentHeight":
                        ((RelativeLayout) ((ZoomableScrollView) target).getChildAt(0)).setMinimumHeight((int) viewUtil.getYPercent(((Number) value).intValue()));
                        break;
                    case "autoScroll":
                        // The same delayed scrolls as in generateViewOld, posted again on every
                        // layout pass of the scroll view.
                        if (view.viewType.equals(TYPE_VIEW_UISCROLLVIEW)) {
                            final ZoomableScrollView scrollView = (ZoomableScrollView) target;
                            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.smoothScrollBy(scrollView.getMaxScrollAmountHorizontal(), 0);
                                        }
                                    }, 1000);
                                }
                            });
                            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.smoothScrollBy(0, scrollView.getMaxScrollAmountVertical());
                                        }
                                    }, 2000);
                                }
                            });
                        }
                        break;
                    case "zoom":
                        if (view.viewType.equals("UIScrollView"))
                            ((ZoomableScrollView) target).setZoomable(((boolean) attribute.values[0]));
                        break;
                    // Moves a button or label into a TagView. The view is untagged and removed
                    // from its parent. A Tag built from buttonAttr is then added to the TagView at
                    // child 0 of that parent, and one is created at index 0 if none is there.
                    // buttonAttr only holds attributes that came before "autoFrame" in the list,
                    // so order in the data matters. Labels are also added as Tag.TagType.BUTTON
                    // with buttonAttr.
                    case "autoFrame":
                        boolean enable = castToBoolean(value);
                        // Only buttons and labels can move into a TagView; for other types the
                        // value is read and nothing changes.
                        if (enable && (view.viewType.equals(TYPE_VIEW_UIBUTTON) || view.viewType.equals(TYPE_VIEW_UILABEL))) {
                            // The parent is read before the view is removed, because getParent
                            // returns null once it is detached.
                            ViewGroup viewGroup = (ViewGroup) target.getParent();
                            if (viewGroup != null) {
                                // With the tag cleared and the view detached, later lookups by
                                // this viewId no longer find it. Attributes after this one in the
                                // same list still act on the detached view.
                                target.setTag(null);
                                viewGroup.removeView(target);
                                if (viewGroup.getChildAt(0) instanceof TagView) {
                                    Tag tag = new Tag(target.getId(), Tag.TagType.BUTTON, buttonAttr);
                                    ((TagView) viewGroup.getChildAt(0)).addTag(tag);
                                } else {
                                    TagView tagView = new TagView(context);
                                    // 10 px between lines of tags and between tags on one line.
                                    tagView.setLineMargin(10);
                                    tagView.setTagMargin(10);
                                    Tag tag = new Tag(target.getId(), Tag.TagType.BUTTON, buttonAttr);
                                    tagView.addTag(tag);
                                    // Index 0 is where the next autoFrame view of this parent
                                    // looks for the TagView, so they all share one.
                                    viewGroup.addView(tagView, 0);
                                }
                            }
                        }
                        break;
                }
            }

            if (view.viewType.equals(TYPE_VIEW_UIIMAGEVIEW)) {
                DSAImageView imgView = (DSAImageView) target;
                // The image view gets its final size, after square or heightFromWidthScreen,
                // before its picture is set.
                imgView.setScaledWidth(params.width);
                imgView.setScaledHeight(params.height);
                // Without an "image" attribute the image view keeps whatever it shows, such as a
                // GIF set in the loop.
                if (bitmap != null) {
                    if (isCircle) {
                        imgView.setOval(isCircle, bitmap);
                    } else if (bitmap != null) {
                        imgView.setImageDrawable(bitmap);
                    }
                }
            }


            // Applied after the attribute loop, so the last "square" or "heightFromWidthScreen"
            // value wins.
            target.setLayoutParams(params);

            // Labels, UIViews and scroll views get the shared GradientDrawable as background. A
            // circular UIView takes its border on the frame itself instead of as a drawable
            // stroke.
            if (view.viewType.equals(TYPE_VIEW_UILABEL) || view.viewType.equals(TYPE_VIEW_UIVIEW) || view.viewType.equals(TYPE_VIEW_UISCROLLVIEW)) {
                if (view.viewType.equals(TYPE_VIEW_UIVIEW)) {
                    if (isCircle) {
                        ((DSAFrameLayout) target).setBorderColor(Color.parseColor(borderColor));
                        ((DSAFrameLayout) target).setStrokeWidth(borderWidth);
                    } else
                        drawable.setStroke(borderWidth, Color.parseColor(borderColor));
                }

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    target.setBackgroundDrawable(drawable);
                } else {
                    target.setBackground(drawable);
                }
            }

        }

        // Runs once after all views are set. The listener from an earlier generation is removed
        // first, so onViewGenerated fires once on every layout pass of viewContent.
        callViewGenerated(viewContent);
    }

    private void callViewGenerated(final RelativeLayout viewContent) {
        if (viewGeneratedListener != null)
            viewContent.getViewTreeObserver().removeOnGlobalLayoutListener(viewGeneratedListener);
        viewGeneratedListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Any later change that lays viewContent out again, such as new text or a loaded
                // image, triggers this callback too, so it may run many times.
                mListener.onViewGenerated();
            }
        };
        viewContent.getViewTreeObserver().addOnGlobalLayoutListener(viewGeneratedListener);
    }

    /**
     * Views start at 0x0 until setViewCoordinate gives them their frame size. A subViewOf that
     * names no existing view leaves this view unattached.
     */
    public void addView(String subViewOf, View set) {
        if (subViewOf.equals(VIEW_SUBVIEWOF_CONTENTVIEW)) {
            viewContent.addView(set, new RelativeLayout.LayoutParams(0, 0));
        } else if (subViewOf.equals(VIEW_SUBVIEWOF_MASTERVIEW)) {
            viewMaster.addView(set, new RelativeLayout.LayoutParams(0, 0));
        } else {
            // The parent must be a ViewGroup; a subViewOf that names a plain view throws
            // ClassCastException.
            ViewGroup targetView = ((ViewGroup) ViewUtil.findViewOnScreenByTag(subViewOf, viewContent, viewMaster));
            if (targetView != null)
                targetView.addView(set, new RelativeLayout.LayoutParams(0, 0));
        }
    }

    /**
     * The tag is the lookup key for every later step; the id is what RelativeLayout rules and Tag
     * objects refer to.
     */
    public View getTaggedView(View view, String viewId, int generatedId) {
        view.setTag(viewId);
        view.setId(generatedId);
        return view;
    }

}
