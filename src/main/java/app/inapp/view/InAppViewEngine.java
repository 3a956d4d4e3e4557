/*
 * Turns a native in-app campaign's tree of containers and widgets into an Android view hierarchy
 * and wires clicks, focus and rating changes to the campaign's actions. buildInAppView is the
 * entry point. It builds a primary RelativeLayout that holds a pop-up RelativeLayout, which wraps
 * a LinearLayout tree built recursively by createContainer and createWidget, and then adds a close
 * icon, styling and an optional animation. The builders share mutable fields that must be set in
 * order: primaryContainerDimens before createPopUp, containerId before createContainer, and
 * containerView before applyAlignment. widgetRenderer may be swapped by image or video widgets and
 * is read later when styling. Any failure during building is caught at the top, logged, mapped to
 * an error code where it is known, and turned into a null result.
 */
package app.inapp.view;

import app.style.AlignmentStyle;
import app.style.ButtonStyle;
import app.style.ContainerStyle;
import app.style.ImageStyle;
import app.style.RatingStyle;
import app.style.TextStyle;
import app.style.WidgetStyle;

import app.model.BorderStyle;
import app.model.InAppWidget;
import app.model.Margins;
import app.model.NativeCampaign;
import app.model.Padding;
import app.model.RawPadding;
import app.model.ViewCreationMeta;
import app.model.Widget;
import app.model.WidgetContainer;
import app.model.WidgetContent;

import app.model.actions.InAppAction;

import app.model.enums.DisplayMode;
import app.model.enums.ItemType;
import app.model.enums.LayoutType;
import app.model.enums.WidgetType;

import app.resources.InAppResources;

import executor.ExecutorManager;

import app.sdk.model.Dimensions;
import app.sdk.model.SdkInstance;

import app.sdk.rating.CustomRatingComponent;
import app.sdk.rating.RatingIcon;

import app.sdk.utils.GlideSupport;
import utils.SdkUtils;

import inapp.actions.RatingChangeAction;

import inapp.cache.InAppFileManager;

import inapp.exceptions.MediaLoadException;
import inapp.exceptions.VideoLoadException;
import inapp.exceptions.ViewCreationException;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar;
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar;

import java.io.File;
import java.io.IOException;
import java.util.List;

import inapp.triggered.ImageRenderer;
import inapp.triggered.TriggeredActionHandler;

import inapp.videonudge.BaseNudgeViewBuilder;
import inapp.videonudge.NudgeViewBuilder;
import inapp.videonudge.ResizeableNudgeViewBuilder;
import inapp.videonudge.VideoNudgeViewBuilder;

public class InAppViewEngine extends BaseInAppView {

  /**
   * Used for all logging and passed on to the style helpers, builders and action handlers.
   */
  private final SdkInstance sdkInstance;

  private final NativeCampaign campaign;

  /**
   * Basis for turning style values into pixels through ViewStyleHelper.toDeviceUnits: horizontal
   * values scale against the width, vertical ones against the height.
   */
  private final Dimensions deviceDimens;

  /**
   * Display density, read once in the constructor; it multiplies every dp constant and border
   * width in this class.
   */
  private final float density;

  /**
   * Id of the container passed to createPopUp. createContainer compares each container's id with
   * it to tell the pop-up's direct child (which gets RelativeLayout params and no own styling)
   * from nested containers.
   */
  private int containerId;

  /**
   * Fetches images and gif files by URL, keyed by campaign id; shared with the video builder.
   */
  private final InAppFileManager imageLoader;

  private final ViewCreationMeta viewConfig;

  /**
   * Builds CUSTOM_RATING widgets; it gets the application context and the same density as this
   * engine.
   */
  private final CustomRatingBarCreator customRatingBarCreator;

  /**
   * Extra space taken by the primary container's border, from getStyleDimensionsToExclude.
   * createPrimaryContainer sets it before createPopUp reads it as the starting value to exclude,
   * and it is passed to styleContainer as well.
   */
  private Dimensions primaryContainerDimens;

  /**
   * Root view returned by buildInAppView. Click, focus and rating handlers pass it to the action
   * handler, so it is read when the user interacts, after building has finished.
   */
  private View inAppView;

  /**
   * Set only by createButton, when a button's style marks it primary. The close icon built in
   * createPrimaryContainer goes into a local variable of the same name and never touches this
   * field. buildInAppView hands this view to setupInAppView when it is set, otherwise the root
   * view.
   */
  private View closeButton = null;

  /**
   * Added to the primary container's top margin for POP_UP and FULL_SCREEN templates.
   */
  private final int statusBarHeight;

  /**
   * Nudge builder used for NON_INTRUSIVE layout and display-mode backgrounds. It is created in the
   * constructor only for NON_INTRUSIVE, and createImageView (resizeable gif) and createVideoView
   * replace it, so the last such widget built decides what setPrimaryContainerDimensions and
   * styleContainer later use.
   */
  private BaseNudgeViewBuilder widgetRenderer = null;

  /**
   * The pop-up view built by createPopUp, whose id (12345) applyAlignment uses as the anchor for
   * the close icon in POP_UP templates.
   */
  private View containerView;

  public InAppViewEngine(Context context, SdkInstance sdkInstance, NativeCampaign campaign,
      ViewCreationMeta viewConfig) {
    // The base view and the custom rating creator get the application context. The file manager
    // gets the context as passed, and density is read from that context's display metrics.
    super(context.getApplicationContext(), campaign, viewConfig);
    this.sdkInstance = sdkInstance;
    this.campaign = campaign;
    this.imageLoader = new InAppFileManager(context, sdkInstance);
    this.deviceDimens = viewConfig.getDeviceDimensions();
    this.density = context.getResources().getDisplayMetrics().density;
    this.statusBarHeight = viewConfig.getStatusBarHeight();
    this.customRatingBarCreator = new CustomRatingBarCreator(context.getApplicationContext(),
        sdkInstance, viewConfig, this.campaign, density);
    this.viewConfig = viewConfig;
    // Only NON_INTRUSIVE templates get a renderer here; for other templates widgetRenderer stays
    // null until an image or video widget sets it.
    if (campaign.getTemplateType()
        .equals("NON_INTRUSIVE")) {
      widgetRenderer = new BaseNudgeViewBuilder(sdkInstance, viewConfig, campaign, density);
    }
  }

  /**
   * Returns the finished root view, or null when the primary container could not be built or
   * anything threw. Callers must handle null; no exception leaves this method.
   */
  public View buildInAppView() {
    try {
      sdkInstance.logger.logWithDefaultLevel(this::logCreateInApp);
      sdkInstance.logger.logWithDefaultLevel(this::logDeviceDimensions);

      inAppView = createPrimaryContainer(campaign.getPrimaryContainer());
      if (inAppView == null) {
        return null;
      }

      sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logInAppComplete);
      // The primary container's style is always treated as a ContainerStyle. A resource id of -1
      // means no animation is attached.
      ContainerStyle container = (ContainerStyle) campaign.getPrimaryContainer().style;
      if (container.getAnimation() != null
          && container.getAnimation().getResourceId() != -1) {
        Animation anim =
            AnimationUtils.loadAnimation(super.getContext(),
                container.getAnimation().getResourceId());
        // setFillAfter keeps the view in the animation's final state instead of snapping back when
        // the animation ends.
        anim.setFillAfter(true);
        inAppView.setAnimation(anim);
      }

      // Making the root clickable lets it take touches on its empty areas itself.
      inAppView.setClickable(true);

      // The second argument is the button marked primary by createButton when there is one,
      // otherwise the root view itself.
      ViewStyleHelper.setupInAppView(sdkInstance, super.getContext(),
          closeButton == null ? inAppView : closeButton, inAppView, campaign);

      return inAppView;
    } catch (Throwable e) {
      // Catches Throwable so building never crashes the host. UnsupportedOperationException comes
      // from the Glide checks in createImageView and styleContainer, and MediaLoadException from
      // failed image or gif fetches and scaling. VideoLoadException is declared on the video path.
      // Other failures, such as ViewCreationException or IllegalStateException, are only logged.
      sdkInstance.logger.log(1, e, InAppViewEngine::logInAppPrefix);
      if (e instanceof UnsupportedOperationException) {
        reportError(campaign, "IMP_GIF_LIB_MIS", sdkInstance);
      } else if (e instanceof MediaLoadException) {
        reportError(campaign, "IMP_IMG_FTH_FLR", sdkInstance);
      } else if (e instanceof VideoLoadException) {
        reportError(campaign, "IMP_VDO_FTH_FLR", sdkInstance);
      }
      return null;
    }
  }

  /**
   * Builds the outer layout in a fixed order. It computes and stores the border exclusion, builds
   * and adds the pop-up from the first CONTAINER item, checks that the first WIDGET item is a
   * close button, sizes the container to at least its measured content, adds the close icon if
   * shown, and then applies layout params, padding and background.
   */
  private View createPrimaryContainer(WidgetContainer primaryContainer)
      throws IOException, ViewCreationException, MediaLoadException, VideoLoadException {
    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logPrimaryContainer);
    RelativeLayout fullWidthContainer = new RelativeLayout(super.getContext());

    ContainerStyle containerStyle = (ContainerStyle) primaryContainer.style;

    // Starts from zero exclusion, so the result is only this container's border counted on both
    // sides. For example, a 2dp border at density 3 gives 6px per side, which is 12 × 12.
    Dimensions container =
        getStyleDimensionsToExclude(primaryContainer, new Dimensions(0, 0));
    primaryContainerDimens = container;

    // Containers get their model id plus 20000 as view id; createWidget uses an offset of 30000
    // for widgets.
    fullWidthContainer.setId(primaryContainer.getId() + 20000);

    // Only the first CONTAINER item is used; any later containers among the primary container's
    // items are ignored.
    Widget containerInAppWidget = findWidgetByType(primaryContainer.items, ItemType.CONTAINER);
    if (containerInAppWidget == null) {
      throw new IllegalStateException("Unexpected Widget type");
    }
    // createPopUp reads primaryContainerDimens, so the assignment above must come first.
    View popup = createPopUp((WidgetContainer) containerInAppWidget.getInAppWidget(), fullWidthContainer);

    if (popup == null) {
      throw new ViewCreationException(
          "One of the container/widget creation wasn't successful cannot create view further");
    }
    // Stored before applyAlignment runs, because that method anchors the close icon to this view's
    // id.
    containerView = popup;

    fullWidthContainer.addView(popup);

    // the primary container's widget must be a close button
    InAppWidget closeButton;
    // Only the first WIDGET item is checked, and it must be a close button; anything else makes
    // building fail with IllegalStateException.
    Widget closeInAppWidget = findWidgetByType(primaryContainer.items, ItemType.WIDGET);
    if (closeInAppWidget == null) {
      throw new IllegalStateException("Unexpected Widget type");
    }
    closeButton = (InAppWidget) closeInAppWidget.getInAppWidget();

    if (closeButton.getWidgetType() != WidgetType.CLOSE_BUTTON) {
      throw new IllegalStateException("Unexpected Widget type. Expected widget type is close button.");
    }

    Dimensions containerDimensions = ViewStyleHelper.resolveDimensions(deviceDimens, containerStyle);
    sdkInstance.logger.logWithDefaultLevel(() -> logPrimaryDimension(containerDimensions));
    // Measures the whole layout at its natural size, and the larger of the style height and the
    // measured height wins. For example, a style height of 400px with content measuring 520px
    // gives 520px, which is then passed to createCloseButton and styleContainer.
    Dimensions measuredDimensions = measureView(fullWidthContainer);
    sdkInstance.logger.logWithDefaultLevel(() -> logComputedDimension(measuredDimensions));
    int actualWidth = Math.max(containerDimensions.height, measuredDimensions.height);
    containerDimensions.height = actualWidth;

    // The close icon is only built when its style says it is displayed. It is added after the
    // pop-up, so in the RelativeLayout it is drawn on top of the pop-up.
    if (closeButton.getContent().style.isDisplayed()) {
      final View inflatedCloseButton =
          createCloseButton(closeButton, containerDimensions);
      // applyAlignment casts to RelativeLayout.LayoutParams, which createCloseButton has just set.
      applyAlignment(inflatedCloseButton, (AlignmentStyle) closeButton.getContent().style);
      fullWidthContainer.addView(inflatedCloseButton);
    }


    // Params and padding are set after all children exist. styleContainer may insert a background
    // image at index 0, beneath the pop-up and the close icon.
    setPrimaryContainerDimensions(primaryContainer, containerDimensions, fullWidthContainer);
    styleContainer(fullWidthContainer, containerStyle, containerDimensions, true,
        primaryContainerDimens);
    // Clips children to the outline of the container's background, so rounded border corners also
    // cut off child content.
    fullWidthContainer.setClipToOutline(true);
    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logPrimaryCreated);
    return fullWidthContainer;
  }

  /**
   * Returns the primary container's style for display-mode checks, and throws if the campaign has
   * no primary container.
   */
  private ContainerStyle getPrimaryContainer() {
    if (campaign.getPrimaryContainer() == null) {
      throw new IllegalStateException("no primary container found");
    }
    return (ContainerStyle) campaign.getPrimaryContainer().style;
  }

  private void setPrimaryContainerDimensions(WidgetContainer container, Dimensions primaryContainer,
      RelativeLayout backgroundContainer) throws ViewCreationException {

    // Applies the primary container's margins, size and padding. NON_INTRUSIVE templates hand
    // layout to widgetRenderer; every other template gets a fixed pixel width and a height that
    // matches the parent.
    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logPrimaryDimensionsStart);
    ContainerStyle containerStyle = (ContainerStyle) container.style;
    Padding margin =
        ViewStyleHelper.resolveMargins(sdkInstance, deviceDimens, containerStyle.getMargins());
    if (campaign.getTemplateType().equals("POP_UP") || campaign.getTemplateType()
        .equals("FULL_SCREEN")) {
      // Padding's constructor takes left, right, top, bottom, the same order transformPadding
      // uses. For example, a top margin of 24px with a 63px status bar becomes 87px.
      margin = new Padding(margin.left, margin.right, margin.top + statusBarHeight, margin.bottom);
    }

    if (campaign.getTemplateType().equals("NON_INTRUSIVE")) {
      // Relies on the renderer the constructor created for NON_INTRUSIVE, or on a replacement set
      // by an image or video widget.
      widgetRenderer.applyLayout(backgroundContainer, containerStyle, primaryContainer);
    } else {
      // Uses only the computed width; the height passed in from createPrimaryContainer is not used
      // on this branch, because the height matches the parent.
      RelativeLayout.LayoutParams containerParams =
          new RelativeLayout.LayoutParams(primaryContainer.width, ViewGroup.LayoutParams.MATCH_PARENT);
      containerParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
      backgroundContainer.setLayoutParams(containerParams);
    }
    // Padding is applied for every template, after the layout params.
    Padding padding = transformPadding(container.style.getPadding());
    backgroundContainer.setPadding(padding.left, padding.top,
        padding.right, padding.bottom);
    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logPrimaryDimensionsDone);
  }

  // Container children could be a container or a widget

  private View createContainer(WidgetContainer container, RelativeLayout primaryContainer,
      Dimensions exclude) throws IOException, ViewCreationException, MediaLoadException,
      VideoLoadException {

    // Builds a LinearLayout for one container and recurses into child containers. Children are
    // added in model order, hidden items are skipped, and a failed child aborts the whole build.
    // The result is sized by setViewDimensionsPopUp; nested containers also get their own
    // alignment, padding and background, while the pop-up's direct child only gets a click action
    // and an id.
    LinearLayout containerView = new LinearLayout(super.getContext());

    // Any other layout type keeps the LinearLayout default, which is horizontal.
    switch (container.layoutType) {
      case VERTICAL:
        containerView.setOrientation(LinearLayout.VERTICAL);
        break;

      case HORIZONTAL:
        containerView.setOrientation(LinearLayout.HORIZONTAL);
        break;
      default:
        break;
    }

    // create the child elements
    View child = null;
    for (Widget inAppWidget : container.items) {
      switch (inAppWidget.getType()) {
        case CONTAINER:
          WidgetContainer childContainer = (WidgetContainer) inAppWidget.getInAppWidget();
          // A hidden container is skipped with continue, so it never reaches the null check below
          // or the parent.
          if (!childContainer.style.isDisplayed()) {
            sdkInstance.logger.logWithDefaultLevel(
                () -> logContainerHidden(childContainer));
            continue;
          }
          // Exclusion grows with depth: each level adds its own doubled border. For example, an
          // incoming 12px with a 2dp border at density 2 passes 16px to its children.
          child = createContainer(childContainer, primaryContainer,
              getStyleDimensionsToExclude(container, exclude));
          break;
        case WIDGET:
          final InAppWidget inAppWidgetItem = (InAppWidget) inAppWidget.getInAppWidget();
          if (!inAppWidgetItem.getContent().style.isDisplayed()) {
            sdkInstance.logger.logWithDefaultLevel(
                () -> logContainerWidgetHidden(inAppWidgetItem));
            continue;
          }

          // Widgets get the same grown exclusion, which text, button, rating and image widgets
          // subtract from their width.
          child =
              createWidget(inAppWidgetItem, container.layoutType, primaryContainer,
                  getStyleDimensionsToExclude(container, exclude));
          break;
        default:
          break;
      }

      // Reaching this with null means nothing was built for the item, and building stops with an
      // exception that buildInAppView catches and turns into null.
      if (child == null) {
        // WARNING: Create View flow has gone wrong, and we are unable to create a view
        throw new ViewCreationException(
            "One of the container/widget creation wasn't successful cannot create view further");
      }

      containerView.addView(child);
    }
    sdkInstance.logger.logWithDefaultLevel(
        () -> logContainerCreated(container));

    // The pop-up's direct child sits in a RelativeLayout, so it gets RelativeLayout params; nested
    // containers sit in LinearLayouts and get LinearLayout params.
    setViewDimensionsPopUp(containerView, container.style, containerId == container.getId());

    ContainerStyle containerStyle = (ContainerStyle) container.style;
    // Skipped for the pop-up's direct child, because createPopUp applies padding, margins and
    // background from the same style to its RelativeLayout wrapper.
    if (containerId != container.getId()) {
      // The cast is valid because setViewDimensionsPopUp has just set LinearLayout params for a
      // nested container.
      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) containerView.getLayoutParams();

      ViewStyleHelper.applyContainerLayoutParams(layoutParams, container.style, deviceDimens);

      containerView.setLayoutParams(layoutParams);
      // apply layout attributes -> alignment, according to parent
      ViewStyleHelper.applyLayoutParams(layoutParams, container.layoutType, containerStyle);

      Padding padding = transformPadding(containerStyle.getPadding());

      // Border space is added only when both background and border are set, the same rule as
      // getStyleDimensionsToExclude. For example, a 2dp border at density 2.5 adds 5px to each
      // side's padding.
      int borderSpacing = 0;
      if (containerStyle.getBackground() != null && containerStyle.getBorder() != null) {
        borderSpacing = (int) (containerStyle.getBorder().getWidth() * density);
      }

      containerView
          .setPadding(padding.left + borderSpacing, padding.top + borderSpacing,
              padding.right + borderSpacing, padding.bottom + borderSpacing);
      applyContainerStyle(containerView, containerStyle);
    }

    // Every container, including the pop-up's direct child, gets the click action from its style.
    ViewStyleHelper.applyClickAction(containerView, containerStyle.getClickAction());

    containerView.setId(container.getId() + 20000);
    return containerView;
  }

  private View createPopUp(WidgetContainer inAppContainer,
      RelativeLayout primaryContainer) throws IOException, ViewCreationException,
      MediaLoadException, VideoLoadException {

    RelativeLayout containerView = new RelativeLayout(super.getContext());
    // Must be set before createContainer runs, so that the container built next is recognised as
    // the pop-up's direct child.
    containerId = inAppContainer.getId();

    // first create the child layout
    Dimensions dimen =
        getStyleDimensionsToExclude(inAppContainer,
            new Dimensions(primaryContainerDimens.width, primaryContainerDimens.height));
    View child =
        createContainer(inAppContainer, primaryContainer, dimen);

    if (child == null) {
      // WARNING: Create View flow has gone wrong and we are unable to create a view
      throw new ViewCreationException(
          "One of the container/widget creation wasn't successful cannot create view further");
    }
    ContainerStyle style = (ContainerStyle) inAppContainer.style;

    // The wrapper wraps its content, and its margins come from the same style as the child
    // container.
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    applyMargins(layoutParams, inAppContainer.style);
    containerView.setLayoutParams(layoutParams);
    Padding padding = transformPadding(style.getPadding());
    containerView
        .setPadding(padding.left, padding.top, padding.right,
            padding.bottom);
    // Width comes from the style and height from the child's measured natural height, so the
    // background image, if any, matches the content's height.
    Dimensions dimensions = new Dimensions(ViewStyleHelper.resolveDimensions(deviceDimens, inAppContainer.style).width,
        measureView(child).height);
    sdkInstance.logger.logWithDefaultLevel(() -> logPopUpDimensions(dimensions));
    // isPrimaryContainer is false, so a background image's height is reduced by the exclusion as
    // well as its width.
    styleContainer(containerView, style, dimensions, false, primaryContainerDimens);
    containerView.addView(child);
    // The campaign's dismiss action is attached to the pop-up wrapper.
    ViewStyleHelper.applyDismissAction(sdkInstance, containerView, campaign.getDismissAction());
    // Fixed id that applyAlignment later uses, through containerView, to anchor the close icon.
    containerView.setId(12345);
    return containerView;
  }

  private View createWidget(InAppWidget inAppWidget, LayoutType layoutType,
      RelativeLayout primaryContainer,
      Dimensions exclude) throws IOException, ViewCreationException, MediaLoadException,
      VideoLoadException {
    sdkInstance.logger.logWithDefaultLevel(
        () -> logCreateWidget(inAppWidget));
    sdkInstance.logger.logWithDefaultLevel(() -> logWidgetExclude(exclude));
    View widget = null;
    // Dispatches on widget type. TEXT and FEEDBACK_TEXT share one builder, and any other type
    // leaves widget null, which fails below with the type in the message.
    switch (inAppWidget.getWidgetType()) {

      case TEXT:
      case FEEDBACK_TEXT:
        widget =
            createTextView(inAppWidget, layoutType, exclude);
        break;

      case BUTTON:
        widget =
            createButton(inAppWidget, layoutType, exclude);
        break;

      case IMAGE:
        widget =
            createImageView(inAppWidget, layoutType, primaryContainer, exclude);
        break;

      case CUSTOM_RATING:
        widget = createCustomRatingBar(inAppWidget, layoutType, exclude);
        break;

      case RATING:
        widget = createRatingBar(inAppWidget, layoutType, exclude);
        break;

      case VIDEO:
        widget = createVideoView(inAppWidget, layoutType, primaryContainer, exclude);
        break;

      default:
        break;
    }

    if (widget == null) {
      throw new ViewCreationException("View type not recognised." + " " + "Type " + inAppWidget.getWidgetType());
    }

    // Widget view ids are the model id plus 30000, where containers use 20000.
    widget.setId(inAppWidget.getId() + 30000);
    widget.setClickable(true);
    // Adds a click listener only when the widget has an action list.
    addAction(widget, inAppWidget.getActions());
    ViewStyleHelper.applyWidgetEvents(sdkInstance, widget, inAppWidget.getEvents());
    // The same flag controls focus by key and by touch. A focus listener is attached only when it
    // is true, so non-focusable widgets never run focus actions.
    final boolean focusable = inAppWidget.getContent().style.isFocusable();
    widget.setFocusable(focusable);
    widget.setFocusableInTouchMode(focusable);

    if (focusable) {
      widget.setOnFocusChangeListener(
          (v, hasFocus) -> this.onFocusChange(inAppWidget, v, hasFocus));
    }
    return widget;
  }

  private View createCloseButton(InAppWidget closeButton,
      Dimensions containerDimensions) {
    sdkInstance.logger.logWithDefaultLevel(
        () -> logCloseButton(closeButton));
    // Falls back to the bundled close icon when the campaign's image cannot be loaded, so a
    // missing icon never stops building.
    Bitmap closeBitmap =
        imageLoader
            .getImageFromUrl(super.getContext(), closeButton.getContent().value,
                campaign.getCampaignId());
    if (closeBitmap == null) {
      closeBitmap =
          BitmapFactory.decodeResource(super.getContext().getResources(),
              InAppResources.closeIcon);
    }
    ImageView closeView = new ImageView(super.getContext());
    // The touch area is 42dp square, with its height capped at the container's height; the bitmap
    // is scaled to 24dp with 6dp padding. At density 2 this gives an 84px box, a 48px bitmap and
    // 12px padding; a container only 60px tall makes the box 84 × 60.
    int size = (int) (42.0F * density);
    Dimensions imgDimens = new Dimensions(size, Math.min(size, containerDimensions.height));
    int bmSize = (int) (24.0F * density);
    Dimensions bmDimens = new Dimensions(bmSize, bmSize);
    closeView.setImageBitmap(ViewStyleHelper.scaleBitmap(closeBitmap, bmDimens));
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imgDimens.width,
        imgDimens.height);
    int padding = (int) (6.0F * density);
    Padding imgPadding = new Padding(padding, padding, padding, padding);
    closeView.setPadding(imgPadding.left, imgPadding.top, imgPadding.right, imgPadding.bottom);
    closeView.setLayoutParams(layoutParams);
    closeView.setClickable(true);
    // Clicking runs the close widget's own actions; with a null list, addAction logs and attaches
    // no listener.
    addAction(closeView, closeButton.getActions());

    return closeView;
  }

  /**
   * For POP_UP templates the icon is pinned to the pop-up's top corner and pulled out by 21dp,
   * half its 42dp box, so it straddles the corner. Other templates pin it to the parent's edge.
   * Positions other than LEFT and RIGHT add no rule.
   */
  private void applyAlignment(View closeView, AlignmentStyle alignment) {
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) closeView.getLayoutParams();

    switch (alignment.getPosition()) {
      case RIGHT:
        if (campaign.getTemplateType()
            .equals("POP_UP")) {
          final int rightOffset = ViewStyleHelper.toDeviceUnits(alignment.getMargins().right,
              deviceDimens.width);
          layoutParams.addRule(RelativeLayout.ALIGN_TOP, containerView.getId());
          layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, containerView.getId());
          // The margin starts at 0 from createCloseButton. For example, at density 3 (21dp = 63px)
          // with a converted right margin of 30px, the result is -33, so the icon reaches 33px
          // beyond the pop-up's right edge.
          layoutParams.rightMargin =
              (int) (layoutParams.rightMargin + (rightOffset - 21.0F * density));
        } else {
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        break;
      case LEFT:
        if (campaign.getTemplateType()
            .equals("POP_UP")) {
          final int offset = ViewStyleHelper.toDeviceUnits(alignment.getMargins().left,
              deviceDimens.width);
          layoutParams.addRule(RelativeLayout.ALIGN_TOP, containerView.getId());
          layoutParams.addRule(RelativeLayout.ALIGN_LEFT, containerView.getId());
          // Mirrors the RIGHT case on the left edge, using the style's left margin.
          layoutParams.leftMargin =
              (int) (layoutParams.leftMargin + (offset - 21.0F * density));
        } else {
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        break;
      default:
        break;
    }

    if (campaign.getTemplateType()
        .equals("POP_UP")) {
      // Applied to POP_UP only, after either side, moving the icon 21dp up so it overlaps the
      // pop-up's top edge.
      layoutParams.topMargin -= (int) (21.0F * density);
    }

    closeView.setLayoutParams(layoutParams);
  }

  /**
   * Builds an image widget. A gif in a campaign whose primary container has a display mode is
   * sized from the primary container and wrapped by a ResizeableNudgeViewBuilder; every other
   * image is sized from its own style. Loading sets the ImageView's size, which is then copied
   * into FrameLayout params with alignment, margins and padding.
   */
  private View createImageView(InAppWidget inAppWidget, LayoutType layoutType,
      RelativeLayout primaryContainer, Dimensions exclude) throws ViewCreationException,
      MediaLoadException {
    sdkInstance.logger.logWithDefaultLevel(() -> logCreateImageWidget(inAppWidget));
    // whether the imageview is a gif or not
    ImageView imageView;

    View createdImageView;
    final boolean isGif = SdkUtils.isGifUrl(inAppWidget.getContent().value);
    // Glide is required for every image, not only gifs; without it the
    // UnsupportedOperationException maps to a missing gif library error in buildInAppView.
    if (GlideSupport.isGlideAvailable()) {
      imageView = new ImageView(super.getContext());
    } else {
      sdkInstance.logger.logAt(2, InAppViewEngine::logGifDependencyMissing);
      throw new UnsupportedOperationException(
          "Library support not found: Image and gif require Glide library.");
    }

    ImageStyle imageStyle = (ImageStyle) inAppWidget.getContent().style;

    ContainerStyle primaryContainerStyle = getPrimaryContainer();
    // Custom loading needs both a gif URL and a display mode on the primary container.
    boolean requiresCustomLoading = isGif && (primaryContainerStyle.getDisplayMode() != null);

    Dimensions imageDimens;
    if (requiresCustomLoading) {
      imageDimens = ViewStyleHelper.resolveDimensions(deviceDimens, primaryContainerStyle);
    } else {
      imageDimens = ViewStyleHelper.resolveDimensions(deviceDimens, imageStyle);
    }

    Dimensions campaignDimension = imageDimens;
    sdkInstance.logger.logWithDefaultLevel(() -> logCampaignDimension(campaignDimension));
    sdkInstance.logger.logWithDefaultLevel(() -> logImageToExclude(exclude));
    if (requiresCustomLoading) {
      // Replaces the shared renderer, so later steps such as styleContainer and
      // setPrimaryContainerDimensions use this builder.
      widgetRenderer =
          new ResizeableNudgeViewBuilder(super.getContext(), sdkInstance, viewConfig, campaign,
              density, imageView);
    }

    if (primaryContainerStyle.getDisplayMode() == DisplayMode.FULLSCREEN) {
      // FULLSCREEN overwrites both sides with the renderer's dimensions, taken from the primary
      // container's style.
      Dimensions fullScreen = widgetRenderer.getDimensions(primaryContainerStyle);
      sdkInstance.logger.logWithDefaultLevel(() -> logFullscreenDimensions(fullScreen));
      imageDimens.width = fullScreen.width;
      imageDimens.height = fullScreen.height;
    }

    // Target size before loading; for example, 600 × 300 with 12 × 12 excluded gives 588 × 288.
    // Both loaders then recompute the height from the aspect ratio.
    Dimensions loadDimensions =
        new Dimensions(imageDimens.width - exclude.width, imageDimens.height - exclude.height);

    if (isGif) {
      loadGif(imageView, requiresCustomLoading, inAppWidget, imageStyle,
          loadDimensions, imageStyle.getBorder());
    } else {
      loadBitmap(imageView, inAppWidget, loadDimensions, imageStyle.getBorder());
    }
    // Relies on loadGif and loadBitmap always setting layout params before returning, including
    // the empty-value path in loadBitmap.
    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(imageView.getLayoutParams().width,
            imageView.getLayoutParams().height);
    if (requiresCustomLoading) {
      // a gif with a display mode set is centered
      layoutParams.gravity = Gravity.CENTER;
    } else {
      ViewStyleHelper.applyFrameLayoutParams(layoutParams, layoutType, imageStyle);
    }

    // Margins are set on the FrameLayout params after alignment, so they apply in both branches.
    Padding margin =
        ViewStyleHelper.resolveMargins(sdkInstance, deviceDimens, imageStyle.getMargins());
    sdkInstance.logger.logWithDefaultLevel(() -> logImageMarginSpacing(margin));
    layoutParams.setMargins(margin.left, margin.top, margin.right,
        margin.bottom);
    imageView.setLayoutParams(layoutParams);

    Padding padding = transformPadding(imageStyle.getPadding());
    sdkInstance.logger.logWithDefaultLevel(() -> logImagePadding(padding));
    imageView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    sdkInstance.logger.logWithDefaultLevel(() -> logWidgetCreated(inAppWidget));
    if (requiresCustomLoading) {
      sdkInstance.logger.logWithDefaultLevel(() -> logResizeableGifContainer());

      // The ImageView is handed to the builder's constructor, and buildView returns the container
      // around it.
      createdImageView =
          ((ResizeableNudgeViewBuilder) widgetRenderer).buildView(layoutType, primaryContainer,
              exclude);
    } else {
      createdImageView = imageView;
    }
    return createdImageView;
  }

  /**
   * Builds a button: text, size, color and font come first; padding is set before measuring so the
   * natural height includes it. The height rises to the style's minimum when the measured height
   * is below it; NON_INTRUSIVE templates subtract the exclusion from the width, and a display mode
   * makes the width match the parent.
   */
  private Button createButton(InAppWidget inAppWidget, LayoutType layoutType,
      Dimensions exclude) {
    sdkInstance.logger.logWithDefaultLevel(() -> logCreateButton(inAppWidget));
    Button buttonToShow = new Button(super.getContext());
    applyTextContent(buttonToShow, inAppWidget.getContent());

    ButtonStyle buttonStyle = (ButtonStyle) inAppWidget.getContent().style;

    sdkInstance.logger.logWithDefaultLevel(() -> logButtonStyle(buttonStyle));

    // apply style

    buttonToShow.setTextSize(buttonStyle.getTextStyle().getSize());

    if (buttonStyle.getTextStyle().getColor() != null) {
      buttonToShow.setTextColor(ViewStyleHelper.resolveTextColor(sdkInstance, buttonStyle));
    }

    // getIdentifier returns 0 when no font of that name exists in the app's resources, so the
    // default typeface stays.
    int resId = super.getContext().getResources().getIdentifier(
        buttonStyle
            .getTextStyle()
            .getFontName(), "font", super.getContext().getPackageName());

    if (resId > 0) {
      Typeface typeface = ResourcesCompat.getFont(super.getContext(), resId);
      buttonToShow.setTypeface(typeface);
    }

    // Calculate the Dimensions of the button to make any budget adjustments to prevent UI
    // distortion

    Dimensions buttonPseudoDimensions =
        ViewStyleHelper.resolveDimensions(deviceDimens, inAppWidget.getContent().style);
    sdkInstance.logger.logWithDefaultLevel(() -> logButtonCampaign(buttonPseudoDimensions));

    Padding buttonPadding = transformPadding(buttonStyle.getPadding());
    sdkInstance.logger.logWithDefaultLevel(() -> logButtonPadding(buttonPadding));

    buttonToShow.setPadding(buttonPadding.left, buttonPadding.top, buttonPadding.right,
        buttonPadding.bottom);

    Dimensions dimensions = measureView(buttonToShow);
    sdkInstance.logger.logWithDefaultLevel(() -> logButtonCalculated(dimensions));

    // enforce the minimum height given in the style

    final int minHeightInPx = dpToPx(buttonStyle.getMinHeight());
    sdkInstance.logger.logWithDefaultLevel(() -> logButtonMinHeight(minHeightInPx));

    // Compares the minimum with the measured height, not the style height. For example, a 48dp
    // minimum at density 2 is 96px; a measured 80px sets the height to 96 whatever the style
    // height was.
    if (minHeightInPx > dimensions.height) {
      buttonPseudoDimensions.height = minHeightInPx;
    }

    if (campaign.getTemplateType()
        .equals("NON_INTRUSIVE")) {
      buttonPseudoDimensions.width -= exclude.width;
    }

    sdkInstance.logger.logWithDefaultLevel(() -> logButtonFinal(buttonPseudoDimensions));

    LinearLayout.LayoutParams layoutParams;

    // With a display mode the button fills the width and keeps only the computed height.
    if (getPrimaryContainer().getDisplayMode() != null) {
      layoutParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              buttonPseudoDimensions.height);
    } else {
      layoutParams =
          new LinearLayout.LayoutParams(buttonPseudoDimensions.width, buttonPseudoDimensions.height);
    }
    ViewStyleHelper.applyLayoutParams(layoutParams, layoutType, buttonStyle);

    Padding margin =
        ViewStyleHelper.resolveMargins(sdkInstance, deviceDimens, buttonStyle.getMargins());
    layoutParams.setMargins(margin.left, margin.top, margin.right,
        margin.bottom);
    buttonToShow.setLayoutParams(layoutParams);

    final Drawable buttonBackgroundDrawable =
        ViewStyleHelper.createButtonBackground(sdkInstance, density, buttonStyle);

    ViewStyleHelper.applyBackground(buttonToShow, buttonBackgroundDrawable, campaign.getTemplateType());

    Integer alignment = ViewStyleHelper.parseGravity(buttonStyle.getGravity());
    if (alignment != null) {
      // The parsed gravity is OR-ed with CENTER; with no parsed gravity the text is simply
      // centered.
      buttonToShow.setGravity(Gravity.CENTER | alignment);
    } else {
      buttonToShow.setGravity(Gravity.CENTER);
    }

    // The last primary button built wins; it is the view buildInAppView passes to setupInAppView.
    if (buttonStyle.getPrimaryInfo() != null && buttonStyle.getPrimaryInfo().isPrimary()) {
      this.closeButton = buttonToShow;
    }
    return buttonToShow;
  }

  private MoECustomRatingBar createCustomRatingBar(InAppWidget inAppWidget,
      LayoutType layoutType, Dimensions exclude) {
    sdkInstance.logger.logWithDefaultLevel(() -> logCustomRatingBar(inAppWidget));
    // The creator builds the bar, and this engine only attaches the change listener.
    MoECustomRatingBar ratingBar =
        customRatingBarCreator.create(inAppWidget, layoutType, exclude);
    CustomRatingComponent component = (CustomRatingComponent) inAppWidget.getContent();
    ratingBar.setOnRatingBarChangeListener(
        (bar, rating, fromUser) -> this.onRatingChanged(inAppWidget, component, bar, rating,
            fromUser));
    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logCustomRatingCreated);
    return ratingBar;
  }

  /**
   * Handles a rating change by finding the widget's RatingChangeAction, looking up the icon for
   * the rating cut to an int (3.0 looks up 3), writing that icon's value into the nested actions,
   * and running them with the current activity. Each missing piece logs and returns; Throwable is
   * caught so the listener never throws.
   */
  private void onRatingChanged(InAppWidget inAppWidget, CustomRatingComponent component,
      RatingBar ratingBar, float rating, boolean fromUser) {
    try {
      sdkInstance.logger.logWithDefaultLevel(() -> logRatingChanged(rating));
      RatingChangeAction ratingAction =
          ViewStyleHelper.findRatingChangeAction(inAppWidget.getActions());
      if (ratingAction == null) {
        sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logRatingActionNull);
        return;
      }
      RatingIcon ratingIcon = (RatingIcon) component.getRatingIcons().get((int) rating);
      if (ratingIcon == null) {
        sdkInstance.logger.logAt(1, () -> logRatingIconMissing(rating));
        return;
      }
      ViewStyleHelper.applyRatingValue(ratingAction.getActions(), ratingIcon.getValue());
      // Without a current activity the action cannot run, so it returns before anything executes.
      Activity activity = com.moengage.inapp.internal.CurrentActivityProvider.getActivity();
      if (activity == null) {
        sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logAddActionNull);
        return;
      }
      new TriggeredActionHandler(activity, sdkInstance).execute(inAppView, ratingAction, campaign);
    } catch (Throwable t) {
      sdkInstance.logger.log(1, t, InAppViewEngine::logCustomRatingHeader);
    }
  }

  private MoERatingBar createRatingBar(InAppWidget inAppWidget, LayoutType layoutType,
      Dimensions toExclude) {
    sdkInstance.logger.logWithDefaultLevel(() -> logRatingWidget(inAppWidget));
    MoERatingBar view = new MoERatingBar(super.getContext());
    // Not an indicator, so the user can change the rating.
    view.setIsIndicator(false);
    RatingStyle style = (RatingStyle) inAppWidget.getContent().style;
    view.setNumStars(style.getStarCount());
    // Half steps allow values like 3.5; otherwise ratings move in whole stars.
    view.setStepSize(style.isHalfStepEnabled() ? 0.5f : 1f);
    view.setColor(ViewStyleHelper.parseColor(style.getColor()));
    Dimensions ratingBarDimensions = ViewStyleHelper.resolveDimensions(deviceDimens, style);
    // Width comes from the style; height is the star size in dp times density, so 32 at density
    // 2.5 is 80px.
    Dimensions ratingSize = new Dimensions(ratingBarDimensions.width, (int) (style.getStarSize() * density));
    if (campaign.getTemplateType()
        .equals("NON_INTRUSIVE")) {
      // Only NON_INTRUSIVE templates take the exclusion off the width.
      ratingSize.width -= toExclude.width;
    }
    sdkInstance.logger.logWithDefaultLevel(() -> logRatingDimensions(ratingSize));
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(ratingSize.width, ratingSize.height);
    ViewStyleHelper.applyLayoutParams(layoutParams, layoutType, style);
    Padding margin =
        ViewStyleHelper.resolveMargins(sdkInstance, deviceDimens, style.getMargins());
    layoutParams.setMargins(margin.left, margin.top, margin.right,
        margin.bottom);
    view.setLayoutParams(layoutParams);
    // The drawable starts empty and only gets a border when one is set; it is always handed to
    // applyBackground.
    GradientDrawable gradientDrawable = new GradientDrawable();
    if (style.getBorder() != null) {
      ViewStyleHelper.applyBorder(style.getBorder(), gradientDrawable, density);
    }
    ViewStyleHelper.applyBackground(view, gradientDrawable, campaign.getTemplateType());
    return view;
  }

  /**
   * Builds a text widget: text, size, color, font and padding first. The width is the style width
   * minus the exclusion for every template, and the height wraps the content. Then come margins,
   * the background color and border drawable, gravity, visibility and an optional line limit.
   */
  private TextView createTextView(InAppWidget inAppWidget, LayoutType layoutType,
      Dimensions exclude) {
    sdkInstance.logger.logWithDefaultLevel(() -> logTextWidget(inAppWidget));
    TextView textView = new TextView(super.getContext());
    applyTextContent(textView, inAppWidget.getContent());
    TextStyle textStyle = (TextStyle) inAppWidget.getContent().style;
    // apply style

    textView.setTextSize(textStyle.getTextStyle().getSize());

    if (textStyle.getTextStyle().getColor() != null) {
      textView.setTextColor(ViewStyleHelper.resolveTextColor(sdkInstance, textStyle));
    }

    int resId = super.getContext().getResources().getIdentifier(
        textStyle
            .getTextStyle()
            .getFontName(), "font", super.getContext().getPackageName());
    if (resId > 0) {
      Typeface typeface = ResourcesCompat.getFont(super.getContext(), resId);
      textView.setTypeface(typeface);
    }
    Dimensions textWidgetDimension =
        ViewStyleHelper.resolveDimensions(deviceDimens, inAppWidget.getContent().style);
    // For example, a 600px style width with 16px excluded leaves 584px.
    textWidgetDimension.width -= exclude.width;
    sdkInstance.logger.logWithDefaultLevel(() -> logTextDimension(textWidgetDimension));
    sdkInstance.logger.logWithDefaultLevel(() -> logExcludeDimension(exclude));
    textWidgetDimension.height = LinearLayout.LayoutParams.WRAP_CONTENT;

    Padding padding = transformPadding(textStyle.getPadding());
    sdkInstance.logger.logWithDefaultLevel(() -> logTextPadding(padding));
    textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    sdkInstance.logger.logWithDefaultLevel(() -> logFinalDimensions(textWidgetDimension));

    LinearLayout.LayoutParams textParams =
        new LinearLayout.LayoutParams(textWidgetDimension.width, textWidgetDimension.height);
    ViewStyleHelper.applyLayoutParams(textParams, layoutType, textStyle);
    Padding margin =
        ViewStyleHelper.resolveMargins(sdkInstance, deviceDimens, textStyle.getMargins());
    textParams.setMargins(margin.left, margin.top, margin.right,
        margin.bottom);
    textView.setLayoutParams(textParams);

    // apply any border and background
    GradientDrawable gradientDrawable = new GradientDrawable();
    if (textStyle.getBackground() != null) {
      if (textStyle.getBackground().getColor() != null) {
        gradientDrawable.setColor(ViewStyleHelper.parseColor(textStyle.getBackground().getColor()));
      }
    }

    if (textStyle.getBorder() != null) {
      ViewStyleHelper.applyBorder(textStyle.getBorder(), gradientDrawable, density);
    }
    ViewStyleHelper.applyBackground(textView, gradientDrawable, campaign.getTemplateType());

    Integer alignment = ViewStyleHelper.parseGravity(textStyle.getGravity());
    // With no parsed gravity, text is centered except for plain TEXT in NON_INTRUSIVE templates,
    // which keep the TextView default; FEEDBACK_TEXT is always centered.
    if (alignment != null) {
      textView.setGravity(alignment | Gravity.CENTER);
    } else {
      if (!campaign.getTemplateType().equals("NON_INTRUSIVE")
          || inAppWidget.getWidgetType() == WidgetType.FEEDBACK_TEXT) {
        textView.setGravity(Gravity.CENTER);
      }

    }

    // Visibility comes straight from the style's value.
    textView.setVisibility(textStyle.getVisibility().getValue());
    // A maxLines of -1 means no limit; any other value caps the line count and ends cut text with
    // an ellipsis.
    if (textStyle.getMaxLines() != -1) {
      textView.setMaxLines(textStyle.getMaxLines());
      textView.setEllipsize(TextUtils.TruncateAt.END);
    }
    return textView;
  }

  private View createVideoView(InAppWidget inAppWidget,
      LayoutType layoutType, RelativeLayout primaryContainer,
      Dimensions toExclude)
      throws IOException, ViewCreationException, VideoLoadException {

    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logVideoView);
    // The video builder becomes the shared renderer, so later styling uses it.
    VideoNudgeViewBuilder videoBuilder =
        new VideoNudgeViewBuilder(getContext(), sdkInstance, viewConfig, campaign, imageLoader,
            density, inAppWidget);
    widgetRenderer = videoBuilder;
    return videoBuilder.buildView(layoutType, primaryContainer, toExclude);
  }

  private void applyTextContent(TextView view, WidgetContent content) {
    view.setText(content.value);
    // Turns off all-caps so text shows as the campaign gives it, including on buttons.
    view.setAllCaps(false);
  }

  /**
   * With a null list no listener is set, so clicks on the view run nothing.
   */
  private void addAction(View viewToAdd, List<InAppAction> actions) {
    if (actions == null) {
      sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logNoActionType);
      return;
    }
    sdkInstance.logger.logWithDefaultLevel(
        () -> logExecuteAction(actions));

    // The list is kept by the listener and read when the view is clicked.
    viewToAdd.setOnClickListener((v) -> onClick(actions, v));
  }

  /**
   * On gaining focus the focus action runs first; the focus change is applied for both gain and
   * loss. Throwable is caught so focus events never throw.
   */
  private void onFocusChange(InAppWidget inAppWidget, View v, boolean hasFocus) {
    sdkInstance.logger.logWithDefaultLevel(
        () -> logFocusChange(hasFocus));
    try {
      if (hasFocus) {
        ViewStyleHelper
            .applyFocusAction(super.getContext(), sdkInstance, v, inAppView, this.campaign);
      }

      ViewStyleHelper.applyFocusChange(sdkInstance, v, inAppWidget, hasFocus);
    } catch (Throwable t) {
      sdkInstance.logger.log(1, t, InAppViewEngine::logFocusChangeHeader);
    }
  }

  /**
   * Converts the style's margins straight into the params: left and right against the device
   * width, top and bottom against the device height.
   */
  private void applyMargins(RelativeLayout.LayoutParams layoutParams, WidgetStyle style) {

    Margins margin = style.getMargins();

    layoutParams.leftMargin =
        ViewStyleHelper.toDeviceUnits(margin.left, deviceDimens.width);
    layoutParams.rightMargin =
        ViewStyleHelper.toDeviceUnits(margin.right, deviceDimens.width);
    layoutParams.topMargin =
        ViewStyleHelper.toDeviceUnits(margin.top, deviceDimens.height);
    layoutParams.bottomMargin =
        ViewStyleHelper.toDeviceUnits(margin.bottom, deviceDimens.height);
  }

  /**
   * All actions share one handler and run in list order. Without a current activity, none run.
   */
  private void onClick(List<InAppAction> actions, View v) {
    Activity activity = com.moengage.inapp.internal.CurrentActivityProvider.getActivity();
    if (activity == null) {
      sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logActivityNull);
      return;
    }
    TriggeredActionHandler actionHandler =
        new TriggeredActionHandler(activity, sdkInstance);
    for (InAppAction inAppAction : actions) {
      sdkInstance.logger.logWithDefaultLevel(
          () -> logOnClick(inAppAction));
      // redirect to trigger action handler
      actionHandler.execute(inAppView, inAppAction, campaign);
    }
  }

  // helper methods

  private Widget findWidgetByType(List<Widget> widgets, ItemType type) {
    // Returns the first item of the given type, or null when none match or the list is empty.
    for (Widget widget : widgets) {
      if (widget.getType() == type) {
        return widget;
      }
    }
    return null;
  }

  private Dimensions measureView(View view) {
    // MeasureSpec.UNSPECIFIED places no limit on the view, so the result is the content's natural
    // size.
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

    return new Dimensions(view.getMeasuredWidth(), view.getMeasuredHeight());
  }

  private Padding transformPadding(RawPadding nativePadding) {
    // Sides that are 0 stay 0 without conversion. Left and right scale against the device width,
    // top and bottom against the height; arguments go in the order left, right, top, bottom.
    Padding padding = new Padding(nativePadding.left == 0 ? 0
        : ViewStyleHelper.toDeviceUnits(nativePadding.left, deviceDimens.width),
        nativePadding.right == 0 ? 0
            : ViewStyleHelper.toDeviceUnits(nativePadding.right,
            deviceDimens.width), nativePadding.top == 0 ? 0
        : ViewStyleHelper.toDeviceUnits(nativePadding.top, deviceDimens.height),
        nativePadding.bottom == 0 ? 0
            : ViewStyleHelper.toDeviceUnits(nativePadding.bottom, deviceDimens.height));
    sdkInstance.logger.logWithDefaultLevel(() -> logTransformPadding(padding));
    return padding;
  }

  /**
   * Sets the background color, and when a border is set builds a border drawable filled with that
   * same color and hands it to applyBackground, so the fill is kept together with the border.
   */
  private void applyContainerStyle(LinearLayout containerView, ContainerStyle containerStyle) {
    if (containerStyle.getBackground() != null) {
      if (containerStyle.getBackground().getColor() != null) {
        containerView.setBackgroundColor(
            ViewStyleHelper.parseColor(containerStyle.getBackground().getColor()));
      }
    }

    if (containerStyle.getBorder() != null) {
      GradientDrawable gradientDrawable =
          ViewStyleHelper.createBorderDrawable(containerStyle.getBorder(), density);
      if (containerStyle.getBackground() != null) {
        if (containerStyle.getBackground().getColor() != null) {
          gradientDrawable
              .setColor(ViewStyleHelper.parseColor(containerStyle.getBackground().getColor()));
        }
      }
      ViewStyleHelper.applyBackground(containerView, gradientDrawable, campaign.getTemplateType());
    }
  }

  private Dimensions getStyleDimensionsToExclude(WidgetContainer container,
      Dimensions exclude) {
    sdkInstance.logger.logWithDefaultLevel(
        InAppViewEngine::logStyleExcludeStart);
    ContainerStyle containerStyle = (ContainerStyle) container.style;
    int borderWidth = 0;
    // Border space counts only when both background and border are set, the same condition as
    // createContainer's border padding.
    if (containerStyle.getBackground() != null && containerStyle.getBorder() != null) {
      borderWidth = (int) (containerStyle.getBorder().getWidth() * density);
    }
    // these will need budgeting for border offset
    Dimensions toExcludePrimaryContainer = new Dimensions(borderWidth * 2, borderWidth * 2);
    sdkInstance.logger.logWithDefaultLevel(this::logPrimaryExclude);
    sdkInstance.logger.logWithDefaultLevel(
        () -> logExcludeDimensions(toExcludePrimaryContainer));
    toExcludePrimaryContainer.width += exclude.width;
    toExcludePrimaryContainer.height += exclude.height;
    sdkInstance.logger.logWithDefaultLevel(
        () -> logCompletedExclude(toExcludePrimaryContainer));
    return toExcludePrimaryContainer;
  }

  /**
   * Fetches the gif file, derives the height from the style's aspect ratio, sets the layout params
   * and scale type, and posts the rendering to the main thread.
   */
  private void loadGif(ImageView imageView, boolean requiresCustomLoading,
      InAppWidget inAppWidget, ImageStyle imageStyle,
      Dimensions imageDimensions, BorderStyle border) throws MediaLoadException {
    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logLoadGifStart);
    File gif =
        imageLoader.getGifFromUrl(inAppWidget.getContent().value, campaign.getCampaignId());

    // A missing or null file throws, and buildInAppView reports it as an image fetch failure.
    if (gif == null || !gif.exists()) {
      throw new MediaLoadException("Gif Download failure");
    }

    sdkInstance.logger.logWithDefaultLevel(() -> logGifRealDimensions(imageStyle));
    // For example, a style of 400 × 300 at a target width of 588 gives 300 × 588 / 400 = 441.
    int height = (int) (imageStyle.getHeight() * imageDimensions.width / imageStyle.getWidth());
    imageDimensions.height = height;
    sdkInstance.logger.logWithDefaultLevel(() -> logLoadGifFinal(imageDimensions));
    ImageView.ScaleType scaleType;

    // Custom loading uses centered FrameLayout params and stretches the gif to fill them;
    // otherwise it uses LinearLayout params and keeps the aspect ratio inside them.
    if (requiresCustomLoading) {
      FrameLayout.LayoutParams imageLayout =
          new FrameLayout.LayoutParams(imageDimensions.width, height);
      imageLayout.gravity = Gravity.CENTER;

      imageView.setLayoutParams(imageLayout);
      scaleType = ImageView.ScaleType.FIT_XY;

    } else {
      imageView.setLayoutParams(new LinearLayout.LayoutParams(imageDimensions.width, height));
      scaleType = ImageView.ScaleType.FIT_CENTER;
    }
    imageView.setScaleType(scaleType);
    // Rendering happens later on the main thread, so a failure there is only logged by loadGifFile
    // and cannot stop building.
    ExecutorManager.INSTANCE.getMainHandler().post(() -> loadGifFile(imageView, gif, border));
    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logLoadGifDone);
  }

  /**
   * Renders the gif with its border; any Throwable is logged and the ImageView stays empty.
   */
  private void loadGifFile(ImageView imageView, File gif, BorderStyle borderStyle) {
    try {
      ImageRenderer
          .render(super.getContext(), sdkInstance, imageView, gif, borderStyle, density, true);
    } catch (Throwable t) {
      sdkInstance.logger.log(1, t, InAppViewEngine::logStyleContainerHeader);
    }
  }

  /**
   * Downloads the bitmap, sets the height from the image's real aspect ratio at the target width,
   * scales it and renders it with the border. A failed download or failed scaling throws
   * MediaLoadException.
   */
  private void loadBitmap(ImageView imageView, InAppWidget inAppWidget,
      Dimensions imageDimensions, BorderStyle borderStyle) throws MediaLoadException {
    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logLoadBitmapStart);
    // A null image value leaves the ImageView empty, at the given size. The caller reads
    // imageView.getLayoutParams() afterwards.
    if (inAppWidget.getContent().value == null) {
      imageView.setLayoutParams(new LinearLayout.LayoutParams(imageDimensions.width, imageDimensions.height));
      return;
    }
    Bitmap imageBm =
        imageLoader
            .getImageFromUrl(super.getContext(), inAppWidget.getContent().value,
                campaign.getCampaignId());
    if (imageBm == null) {
      throw new MediaLoadException("Image Download failure");
    }

    Dimensions realDimensions = new Dimensions(imageBm.getWidth(), imageBm.getHeight());
    sdkInstance.logger.logWithDefaultLevel(() -> logBitmapDimensions(realDimensions));
    // Integer division truncates. For example, a 1200 × 800 image at a width of 588 gives 800 ×
    // 588 / 1200 = 392.
    imageDimensions.height = (realDimensions.height * imageDimensions.width) / realDimensions.width;
    sdkInstance.logger.logWithDefaultLevel(() -> logFinalLoadDimensions(imageDimensions));
    imageView.setLayoutParams(new LinearLayout.LayoutParams(imageDimensions.width, imageDimensions.height));

    // Scaled to the recomputed size, so the bitmap matches the params set just above.
    Bitmap bitmap = ViewStyleHelper.scaleBitmap(imageBm, imageDimensions);
    if (bitmap == null) {
      throw new MediaLoadException("Image Scaling failure");
    }
    ImageRenderer
        .render(super.getContext(), sdkInstance, imageView, bitmap, borderStyle, density, false);
    sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logLoadBitmapDone);
  }

  /**
   * Applies a container's background: with an image URL it builds a background ImageView, and
   * otherwise a color and border drawable. It returns at once when there is no background, which
   * also skips applyBorderOffset.
   */
  private void styleContainer(RelativeLayout backgroundLayout,
      ContainerStyle containerStyle,
      Dimensions containerDimensions, Boolean isPrimaryContainer,
      Dimensions excludePrimaryContainer)
      throws MediaLoadException {
    this.sdkInstance.logger.logWithDefaultLevel(InAppViewEngine::logStyleContainerStart);

    if (containerStyle.getBackground() == null) return;

    int borderWidth = 0;
    int borderRadius = 0;

    if (containerStyle.getBorder() != null) {
      borderWidth = (int) (containerStyle.getBorder().getWidth() * density);
      // The radius is only logged here; the border style itself goes to the renderer or to
      // applyBorder.
      borderRadius = (int) containerStyle.getBorder().getRadius();
    }
    final int loggedBorderWidth = borderWidth;
    final int loggedBorderRadius = borderRadius;
    sdkInstance.logger.logWithDefaultLevel(
        () -> logBorderStyle(loggedBorderWidth, loggedBorderRadius));

    if (containerStyle.getBackground().getImageUrl() != null) {
      // background image or gif
      sdkInstance.logger.logWithDefaultLevel(
          InAppViewEngine::logBackgroundContent);
      Bitmap backgroundBitmap;
      ImageView backgroundImage;
      // Background images need Glide too; without it the exception maps to the same error code as
      // in createImageView.
      if (GlideSupport.isGlideAvailable()) {
        backgroundImage = new ImageView(super.getContext());
      } else {
        sdkInstance.logger.logAt(2, InAppViewEngine::logStyleGifMissingGlide);
        throw new UnsupportedOperationException(
            "Library support not found: Image and gif require Glide library.");
      }

      RelativeLayout.LayoutParams layoutParams;
      // With a display mode, the background fills its parent and, if the current renderer is a
      // NudgeViewBuilder, is also handed to that builder; any other renderer only logs an error.
      if (getPrimaryContainer().getDisplayMode() != null) {
        layoutParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (widgetRenderer instanceof NudgeViewBuilder) {
          ((NudgeViewBuilder) widgetRenderer).setBackgroundView(containerStyle, backgroundImage);
        } else {
          sdkInstance.logger.logAt(1, InAppViewEngine::logResizeableNudgeError);
        }
      } else {
        // Pop-up wrappers shrink both sides by the exclusion, while the primary container only
        // shrinks its width. For example, a 600 × 500 pop-up with 12 × 12 excluded gets a 588 ×
        // 488 background.
        int bitmapHeight = !isPrimaryContainer
            ? containerDimensions.height - excludePrimaryContainer.height
            : containerDimensions.height;
        layoutParams =
            new RelativeLayout.LayoutParams(containerDimensions.width - excludePrimaryContainer.width,
                bitmapHeight);
      }

      backgroundImage.setLayoutParams(layoutParams);
      backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
      boolean isGif;
      Object backgroundRendermate;
      // Gifs are passed on as a File, other images as a scaled Bitmap; isGif tells the renderer
      // which one it gets.
      if (SdkUtils.isGifUrl(containerStyle.getBackground().getImageUrl())) {
        isGif = true;
        backgroundRendermate =
            imageLoader
                .getGifFromUrl(containerStyle.getBackground().getImageUrl(),
                    campaign.getCampaignId());
        if (backgroundRendermate == null || !((File) backgroundRendermate).exists()) {
          throw new MediaLoadException("Gif Download failure");
        }
      } else {
        isGif = false;
        backgroundBitmap =
            imageLoader
                .getImageFromUrl(super.getContext(), containerStyle.getBackground().getImageUrl(),
                    campaign.getCampaignId());
        if (backgroundBitmap == null) {
          throw new MediaLoadException("Image Download failure");
        }

        // Scaled to the full container size, not the reduced size used for the layout params.
        backgroundBitmap =
            ViewStyleHelper.scaleBitmap(backgroundBitmap, containerDimensions);
        if (backgroundBitmap == null) {
          throw new MediaLoadException("Image Scaling failure");
        }
        backgroundRendermate = backgroundBitmap;

      }

      ImageRenderer
          .render(super.getContext(), sdkInstance, backgroundImage, backgroundRendermate,
              containerStyle.getBorder(),
              density, isGif);

      // Index 0 places the background beneath any content already in the layout or added later.
      backgroundLayout.addView(backgroundImage, 0);
    } else {
      GradientDrawable backgroundDrawable = new GradientDrawable();
      if (containerStyle.getBackground().getColor() != null) {
        backgroundDrawable
            .setColor(ViewStyleHelper.parseColor(containerStyle.getBackground().getColor()));
      }
      if (containerStyle.getBorder() != null) {
        ViewStyleHelper.applyBorder(containerStyle.getBorder(), backgroundDrawable, density);
      }
      ViewStyleHelper.applyBackground(backgroundLayout, backgroundDrawable, campaign.getTemplateType());
    }

    // Reached for both branches whenever a background exists; the offset is 0 when no border is
    // set.
    ViewStyleHelper.applyBorderOffset(borderWidth, backgroundLayout);
  }

  private void setViewDimensionsPopUp(View containerView,
      WidgetStyle containerStyle,
      Boolean isPrimaryContainer) {

    // Takes the style size and raises the height to at least the measured content. FULLSCREEN
    // primary containers replace the height with MATCH_PARENT. The params class depends on the
    // parent: RelativeLayout for the pop-up's direct child, LinearLayout otherwise.
    Dimensions styleCampaignDimens =
        ViewStyleHelper.resolveDimensions(deviceDimens, containerStyle);
    sdkInstance.logger.logWithDefaultLevel(() -> logPopUpDimension(styleCampaignDimens));
    Dimensions measuredDimensions = measureView(containerView);
    sdkInstance.logger.logWithDefaultLevel(() -> logComputedPopUpDimension(measuredDimensions));

    styleCampaignDimens.height = Math.max(styleCampaignDimens.height, measuredDimensions.height);
    if (getPrimaryContainer().getDisplayMode() == DisplayMode.FULLSCREEN) {
      styleCampaignDimens.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }
    if (isPrimaryContainer) {

      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(styleCampaignDimens.width, styleCampaignDimens.height);
      containerView.setLayoutParams(layoutParams);
    } else {
      LinearLayout.LayoutParams linearLayoutParams =
          new LinearLayout.LayoutParams(styleCampaignDimens.width, styleCampaignDimens.height);

      containerView.setLayoutParams(linearLayoutParams);
    }
  }

  private int dpToPx(double dp) {
    // Standard dp-to-pixel conversion truncated to int; for example, 48dp at density 2.0 gives
    // 96px.
    return (int) TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp,
            super.getContext().getResources().getDisplayMetrics());
  }

  /**
   * Message suppliers for the logger run from here to the end of the class. The static ones only
   * format their arguments; this one, logDeviceDimensions and logPrimaryExclude read instance
   * fields.
   */
  private String logCreateInApp() {
    return "InApp_8.4.0_ViewEngine createInApp() : Will try to create in-app view for campaign-id: "
        + campaign.getCampaignId();
  }

  private static String logCreateImageWidget(InAppWidget inAppWidget) {
    return "InApp_8.4.0_ViewEngine createImageView() : Will create this widget: " + inAppWidget;
  }

  private static String logPrimaryContainer() {
    return "InApp_8.4.0_ViewEngine createPrimaryContainer() : will create primary container";
  }

  private String logDeviceDimensions() {
    return "InApp_8.4.0_ViewEngine createInApp() : Device Dimensions: " + deviceDimens + " "
        + "Status " + "Bar height: " + statusBarHeight;
  }

  private static String logPrimaryCreated() {
    return "InApp_8.4.0_ViewEngine createPrimaryContainer() : creation completed.";
  }

  private static String logPrimaryDimensionsStart() {
    return "InApp_8.4.0_ViewEngine setPrimaryContainerDimensions() : will set dimensions";
  }

  private static String logPrimaryDimensionsDone() {
    return "InApp_8.4.0_ViewEngine setPrimaryContainerDimensions() : completed";
  }

  private static String logPrimaryDimension(Dimensions primaryContainer) {
    return "InApp_8.4.0_ViewEngine createPrimaryContainer() : Campaign Dimension: " + primaryContainer;
  }

  private static String logPopUpDimensions(Dimensions dimensions) {
    return "InApp_8.4.0_ViewEngine createPopUp() : Pop up view Dimensions: " + dimensions;
  }

  private static String logPopUpDimension(Dimensions styleCampaignDimens) {
    return "InApp_8.4.0_ViewEngine setViewDimensionsPopUp() : Campaign Dimension " + styleCampaignDimens;
  }

  private static String logComputedPopUpDimension(Dimensions measuredDimensions) {
    return "InApp_8.4.0_ViewEngine setViewDimensionsPopUp() : Computed dimension: " + measuredDimensions;
  }

  private static String logComputedDimension(Dimensions measuredDimensions) {
    return "InApp_8.4.0_ViewEngine createPrimaryContainer() : Computed Dimension: " + measuredDimensions;
  }

  private static String logContainerCreated(WidgetContainer container) {
    return "InApp_8.4.0_ViewEngine createContainer() : " + container.style;
  }

  private static String logFinalDimensions(Dimensions textWidgetDimension) {
    return "InApp_8.4.0_ViewEngine createTextView() : Final Dimensions: " + textWidgetDimension;
  }

  private static String logTextPadding(Padding padding) {
    return "InApp_8.4.0_ViewEngine createTextView() : Padding: " + padding;
  }

  private static String logExcludeDimension(Dimensions exclude) {
    return "InApp_8.4.0_ViewEngine createTextView() : toExclude: " + exclude;
  }

  private static String logTextDimension(Dimensions textWidgetDimension) {
    return "InApp_8.4.0_ViewEngine createTextView() : Campaign Dimension: " + textWidgetDimension;
  }

  private static String logTextWidget(InAppWidget inAppWidget) {
    return "InApp_8.4.0_ViewEngine createTextView() : Will create text widget: " + inAppWidget;
  }

  private static String logRatingDimensions(Dimensions ratingSize) {
    return "InApp_8.4.0_ViewEngine createRatingBar() : Campaign dimensions: " + ratingSize;
  }

  private static String logRatingWidget(InAppWidget inAppWidget) {
    return "InApp_8.4.0_ViewEngine createRatingBar() : Will create rating widget: " + inAppWidget;
  }

  private static String logCustomRatingHeader() {
    return "InApp_8.4.0_ViewEngine createCustomRatingBar() : ";
  }

  private static String logRatingIconMissing(float rating) {
    return "InApp_8.4.0_ViewEngine createCustomRatingBar() : Couldn't find rating icon for rating " + rating;
  }

  /**
   * Used by onRatingChanged when no activity is available.
   */
  private static String logAddActionNull() {
    return "InApp_8.4.0_ViewEngine addAction() : Activity is null, Returning";
  }

  private static String logRatingActionNull() {
    return "InApp_8.4.0_ViewEngine createCustomRatingBar() onRatingChanged() : ratingChangeAction is null.";
  }

  private static String logRatingChanged(float rating) {
    return "InApp_8.4.0_ViewEngine createCustomRatingBar() : onRatingChanged() : rating: " + rating;
  }

  private static String logCustomRatingCreated() {
    return "InApp_8.4.0_ViewEngine createCustomRatingBar() : MoECustomRatingBar created successfully.";
  }

  private static String logCustomRatingBar(InAppWidget inAppWidget) {
    return "InApp_8.4.0_ViewEngine createCustomRatingBar() : Will create rating widget: " + inAppWidget;
  }

  private static String logButtonCampaign(Dimensions buttonPseudoDimensions) {
    return "InApp_8.4.0_ViewEngine createButton() : Campaign Dimension: " + buttonPseudoDimensions;
  }

  private static String logButtonFinal(Dimensions buttonPseudoDimensions) {
    return "InApp_8.4.0_ViewEngine createButton() : Final Dimensions: " + buttonPseudoDimensions;
  }

  private static String logButtonMinHeight(int minHeightInPx) {
    return "InApp_8.4.0_ViewEngine createButton() : Minimum height for widget: " + minHeightInPx;
  }

  private static String logButtonCalculated(Dimensions dimensions) {
    return "InApp_8.4.0_ViewEngine createButton() : Calculated Dimensions: " + dimensions;
  }

  private static String logButtonPadding(Padding buttonPadding) {
    return "InApp_8.4.0_ViewEngine createButton() : Padding: " + buttonPadding;
  }

  private static String logButtonStyle(ButtonStyle buttonStyle) {
    return "InApp_8.4.0_ViewEngine createButton() : Style: " + buttonStyle;
  }

  private static String logCreateButton(InAppWidget inAppWidget) {
    return "InApp_8.4.0_ViewEngine createButton() : Will create button widget " + inAppWidget;
  }

  private static String logFullscreenDimensions(Dimensions fullScreen) {
    return "InApp_8.4.0_ViewEngine createImageView(): fullscreen Dimensions: " + fullScreen;
  }

  private static String logImageToExclude(Dimensions exclude) {
    return "InApp_8.4.0_ViewEngine createImageView() : toExclude: " + exclude;
  }

  private static String logCampaignDimension(Dimensions imageDimens) {
    return "InApp_8.4.0_ViewEngine createImageView() : Campaign Dimension: " + imageDimens;
  }

  private static String logGifDependencyMissing() {
    return "InApp_8.4.0_ViewEngine createImageView() : Image is of gif type, gif dependency not present";
  }

  private static String logLoadGifStart() {
    return "InApp_8.4.0_ViewEngine loadGif() : will load gif in ImageView.";
  }

  /**
   * Prints the style's width and height as ints, the same values loadGif uses as its aspect ratio.
   */
  private static String logGifRealDimensions(ImageStyle imageStyle) {
    return "InApp_8.4.0_ViewEngine loadGif() : Real dimensions: " + new Dimensions((int) imageStyle.getWidth(),
        (int) imageStyle.getHeight());
  }

  private static String logLoadGifFinal(Dimensions imageDimensions) {
    return "InApp_8.4.0_ViewEngine loadGif() : Final Dimensions: " + imageDimensions;
  }

  private static String logLoadGifDone() {
    return "InApp_8.4.0_ViewEngine loadGif() : completed";
  }

  private static String logLoadBitmapStart() {
    return "InApp_8.4.0_ViewEngine loadBitmap() : will load bitmap in ImageView.";
  }

  private static String logBitmapDimensions(Dimensions realDimensions) {
    return "InApp_8.4.0_ViewEngine loadBitmap() : Image dimensions: " + realDimensions;
  }

  private static String logFinalLoadDimensions(Dimensions imageDimensions) {
    return "InApp_8.4.0_ViewEngine loadBitmap() : Final dimensions: " + imageDimensions;
  }

  private static String logLoadBitmapDone() {
    return "InApp_8.4.0_ViewEngine loadBitmap() : completed";
  }

  private static String logStyleExcludeStart() {
    return "InApp_8.4.0_ViewEngine getStyleDimensionsToExclude() : will set dimensions";
  }

  /**
   * Prints the field, not the method's result; during the first call, from createPrimaryContainer,
   * the field is still unset and prints as null.
   */
  private String logPrimaryExclude() {
    return "InApp_8.4.0_ViewEngine getStyleDimensionsToExclude() : primaryContainerExcludeDimen: "
        + primaryContainerDimens;
  }

  private static String logExcludeDimensions(Dimensions toExclude) {
    return "InApp_8.4.0_ViewEngine getStyleDimensionsToExclude() : toExclude: " + toExclude;
  }

  private static String logCompletedExclude(Dimensions toExclude) {
    return "InApp_8.4.0_ViewEngine getStyleDimensionsToExclude() : completed toExclude: " + toExclude;
  }

  private static String logStyleContainerStart() {
    return "InApp_8.4.0_ViewEngine styleContainer() : will style container";
  }

  private static String logBorderStyle(int borderWidth, int borderRadius) {
    return "InApp_8.4.0_ViewEngine styleContainer() : borderWidth: " + borderWidth + ", borderRadius: "
        + borderRadius;
  }

  private static String logStyleGifMissingGlide() {
    return "InApp_8.4.0_ViewEngine styleContainer() : Image is of gif type,glide library is missing.";
  }

  private static String logBackgroundContent() {
    return "InApp_8.4.0_ViewEngine styleContainer() : background has content.";
  }

  /**
   * Header for the Throwable logged by buildInAppView's catch.
   */
  private static String logInAppPrefix() {
    return "InApp_8.4.0_ViewEngine createInApp() : ";
  }

  private static String logInAppComplete() {
    return "InApp_8.4.0_ViewEngine createInApp() : InApp creation complete, returning created view.";
  }

  private static String logVideoView() {
    return "InApp_8.4.0_ViewEngine createVideoView(): ";
  }

  private static String logResizeableNudgeError() {
    return "InApp_8.4.0_ViewEngine styleContainer() : error styling resizeable nudge.";
  }

  private static String logResizeableGifContainer() {
    return "InApp_8.4.0_ViewEngine createImageView() : resizeable gif, creating container";
  }

  /**
   * Header for failures logged by loadGifFile.
   */
  private static String logStyleContainerHeader() {
    return "InApp_8.4.0_ViewEngine styleContainer() : ";
  }

  private static String logImageMarginSpacing(Padding margin) {
    return "InApp_8.4.0_ViewEngine createImageView() : Image marginSpacing: " + margin;
  }

  private static String logTransformPadding(Padding padding) {
    return "InApp_8.4.0_ViewEngine transformPadding() : Padding: " + padding;
  }

  private static String logCreateWidget(InAppWidget inAppWidget) {
    return "InApp_8.4.0_ViewEngine createWidget() : Creating widget: " + inAppWidget;
  }

  private static String logWidgetExclude(Dimensions exclude) {
    return "InApp_8.4.0_ViewEngine createWidget() : toExclude: " + exclude;
  }

  private static String logCloseButton(InAppWidget closeButton) {
    return "InApp_8.4.0_ViewEngine createCloseButton() : Will create close button. " + closeButton;
  }

  private static String logImagePadding(Padding padding) {
    return "InApp_8.4.0_ViewEngine createImageView() : Image Padding: " + padding;
  }

  private static String logWidgetCreated(InAppWidget inAppWidget) {
    return "InApp_8.4.0_ViewEngine createImageView() : widget: " + inAppWidget + " creation completed";
  }

  private static String logNoActionType() {
    return "InApp_8.4.0_ViewEngine addAction() : View does not have any actionType.";
  }

  private static String logExecuteAction(List<InAppAction> inAppActions) {
    return "InApp_8.4.0_ViewEngine addAction() : Will try to execute actionType: " + inAppActions;
  }

  private static String logFocusChange(boolean hasFocus) {
    return "InApp_8.4.0_ViewEngine onFocusChange() : hasFocus: " + hasFocus;
  }

  private static String logFocusChangeHeader() {
    return "InApp_8.4.0_ViewEngine onFocusChange() :";
  }

  private static String logOnClick(InAppAction inAppAction) {
    return "InApp_8.4.0_ViewEngine onClick() : Will execute actionType: " + inAppAction;
  }

  /**
   * Used by onClick when no activity is available, so no click actions run.
   */
  private static String logActivityNull() {
    return "InApp_8.4.0_ViewEngine addAction() : Activity is null, Returning";
  }

  private static String logContainerHidden(WidgetContainer childContainer) {
    return "InApp_8.4.0_ViewEngine createContainer() : Display type of container is false. Will not create container. " +
        childContainer;
  }

  private static String logContainerWidgetHidden(InAppWidget inAppWidget) {
    return "InApp_8.4.0_ViewEngine createContainer() : Display type of widget is false. Will not create widget. " +
        inAppWidget;
  }
}
