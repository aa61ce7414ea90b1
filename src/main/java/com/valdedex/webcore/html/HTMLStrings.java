/*
 * Holds lowercase string literals for HTML tag names, attribute names, CSS property names and
 * keyword values, plus names that belong to no HTML or CSS standard, such as list, scroll and grid
 * keys. Each one is a public static final String set from a literal, so it is a compile-time
 * constant. Java inlines such constants into any class that reads them, and those classes keep the
 * old text until they are recompiled. No methods exist, so there is no shared state and no
 * required call order.
 */
package com.valdedex.webcore.html;

/**
 * Only static members are declared, so callers reach every name through the class, as in
 * HTMLStrings.KHStrA. Every value is lowercase, so comparing against mixed-case markup needs
 * equalsIgnoreCase or lowercasing first: "IMG".equals(KHStrImg) is false.
 */
public class HTMLStrings {
  /**
   * Tag names used bare, with no angle brackets; building an opening tag means concatenating, as
   * "<" + KHStrImg yields "<img".
   */
  public static final String KHStrA = "a"; 
  public static final String KHStrB = "b";
  public static final String KHStrBr = "br";
  public static final String KHStrHr = "hr";
  public static final String KHStrFont = "font";
  public static final String KHStrI = "i"; 
  public static final String KHStrImg = "img";
  public static final String KHStrStrong = "strong";
  public static final String KHStrU = "u";
  /**
   * These are value words rather than tag names. In CSS, "both" is a keyword of the clear
   * property.
   */
  public static final String KHStrBoth = "both";
  public static final String KHStrAll = "all";
  
  /**
   * These path and folder names are not HTML or CSS vocabulary.
   */
  public static final String KHStrFullPath = "fullpath";
  public static final String KHStrFolder = "folder";
  public static final String KHStrScanFolder = "scanfolder";
  
  public static final String KHStrEmbed = "embed";
  public static final String KHStrMenu = "menu";
  public static final String KHStrMenuItem = "menuitem";
  public static final String KHStrCmd = "cmd";
  public static final String KHStrObject = "object";
  public static final String KHStrData = "data";
  /**
   * Mixes tags (embed, menu, object, param) with attribute and value words (data, shape, rect,
   * circle). Shape and rect both appear, so a shape attribute check compares against these
   * literals as written.
   */
  public static final String KHStrPaddingRight = "padding-right";
  public static final String KHStrParam = "param";
  public static final String KHStrExpand = "expand";
  public static final String KHStrShape = "shape";
  public static final String KHStrRect = "rect";
  public static final String KHStrCircle = "circle";
  
  /**
   * Vertical position keywords; "top" is declared further down beside left and right.
   */
  public static final String KHStrMiddle = "middle";
  public static final String KHStrBottom = "bottom";
  public static final String KHStrAuto = "auto";
  
  public static final String KHStrForm = "form";
  
  public static final String KHStrLeft = "left";
  public static final String KHStrRight = "right";
  public static final String KHStrTop = "top";
  public static final String KHStrAlign = "align";
  
  /**
   * The four side variants join "border" with a hyphenated side, so KHStrBorder + "-" + KHStrTop
   * equals KHStrBorderTop.
   */
  public static final String KHStrBorder = "border";
  public static final String KHStrBorderTop = "border-top";
  public static final String KHStrBorderRight = "border-right";
  public static final String KHStrBorderBottom = "border-bottom";
  public static final String KHStrBorderLeft = "border-left";
  
  /**
   * Form control names. Several of them, such as checkbox, radio, password, hidden and number, are
   * values of the input element's type attribute rather than element names.
   */
  public static final String KHStrButton = "button";
  public static final String KHStrCheckbox = "checkbox";
  public static final String KHStrRadio = "radio";
  public static final String KHStrInput = "input";
  public static final String KHStrFile = "file";
  public static final String KHStrText = "text";
  public static final String KHStrValue = "value";
  public static final String KHStrTextArea = "textarea";
  public static final String KHStrRows = "rows";
  public static final String KHStrPassword = "password";
  public static final String KHStrNumber = "number";
  public static final String KHStrOption = "option";
  public static final String KHStrHidden = "hidden";
  public static final String KHStrSelect = "select";
  public static final String KHStrSelected = "selected";
  
  /**
   * Sizes come back as attribute or property names only; any units or numbers live in the markup
   * being read.
   */
  public static final String KHStrWidth = "width";
  public static final String KHStrHeight = "height";
  
  /**
   * Event handler attributes are fully lowercase here ("onchange", "onclick"), matching how HTML
   * spells them.
   */
  public static final String KHStrChecked = "checked";
  public static final String KHStrOnchange = "onchange";
  public static final String KHStrOnclick = "onclick";
  
  public static final String KHStrP = "p";

  /**
   * Hyphenated array and option command names outside standard HTML. They follow the same
   * lowercase-hyphen pattern as the CSS properties, so a single map keyed by these strings can
   * hold both kinds.
   */
  public static final String KHStrValueArray = "value-array";
  public static final String KHStrTextArray = "text-array";
  public static final String KHStrOptionArray = "option-array";

  public static final String KHStrAddOption = "add-option";
  public static final String KHStrClearOptions = "clear-options";
  public static final String KHStrRemoveOption = "remove-option";
  public static final String KHStrClear = "clear";

  /**
   * Down and focus variants pair a class name with a style, as in "down-class" and "down-style".
   * "down-style" is declared much further down the class.
   */
  public static final String KHStrDownClass = "down-class";
  public static final String KHStrDown = "down";
  public static final String KHStrStyle = "style";
  public static final String KHStrTarget = "target";
  public static final String KHStrSrc = "src";
  public static final String KHStrFocusClass = "focus-class";
  public static final String KHStrFocusStyle = "focus-style";
  public static final String KHStrPaddingTop = "padding-top";

  /**
   * Custom keys follow. Only "format" and "stretch" are plain words; the scroll group all shares
   * the "scroll-" prefix.
   */
  public static final String KHStrRes = "res";
  public static final String KHStrFormData = "form-data";
  public static final String KHStrFormat = "format";
  public static final String KHStrScalingMode = "scaling-mode";
  public static final String KHStrStretch = "stretch";
  public static final String KHStrScrollAlpha = "scroll-alpha";
  public static final String KHStrScrollColor = "scroll-color";
  public static final String KHStrScrollLoop = "scroll-loop";
  public static final String KHStrScrollOnSlide = "scroll-on-slide";
  public static final String KHStrScrollVisible = "scroll-visible";
  public static final String KHStrScrollPos = "scroll-pos";
  public static final String KHStrScrollStep = "scroll-step";

  /**
   * Command and list keys. Note that "selected-index" and "list-selected-index" are separate
   * literals, so a lookup for one never matches the other.
   */
  public static final String KHStrUpdate = "update";
  public static final String KHStrUpdateAll = "update-all";
  public static final String KHStrCreateGrid = "create-grid";
  public static final String KHStrCreateList = "create-list";
  public static final String KHStrSelector = "selector";
  public static final String KHStrDrawLines = "draw-lines";
  public static final String KHStrListItemHtml = "list-item-html";
  public static final String KHStrListSelectedIndex = "list-selected-index";
  public static final String KHStrListTopIndex = "list-top-index";
  public static final String KHStrSelectedIndex = "selected-index";
  public static final String KHStrListItemCount = "list-item-count";
  /**
   * Range and timing keys; the numbers they name come from whatever is parsed, not from this
   * class.
   */
  public static final String KHStrMin = "min";
  public static final String KHStrMax = "max";
  public static final String KHStrInterval = "interval";
  public static final String KHStrCreateSlides = "create-slides";
  public static final String KHStrWaitLoad = "waitload";
  public static final String KHStrScroll = "scroll";
  public static final String KHStrSize = "size";
  public static final String KHStrBufSize = "buf-size";
  public static final String KHStrTitle = "title";
  public static final String KHStrLogin = "login";
  
  /**
   * "overflow", "visible", "center" and "text-align" are standard CSS words. "clip" and "dense"
   * appear here next to them.
   */
  public static final String KHStrClip = "clip";
  public static final String KHStrDense = "dense";
  public static final String KHStrOverflow = "overflow";
  public static final String KHStrVisible = "visible";
  public static final String KHStrCenter = "center";
  public static final String KHStrTextAlign = "text-align";
  
  /**
   * Link-related attribute names: rel and href are standard attributes of a and link elements.
   */
  public static final String KHStrRel = "rel";
  public static final String KHStrContext = "context";
  public static final String KHStrHref = "href";
  
  public static final String KHStrHover = "hover";
  public static final String KHStrLoginOut = "loginout";

  /**
   * Hatch pattern names for "background-pattern", which is not a standard CSS property.
   * Comparisons must use the literals exactly as stored.
   */
  public static final String KHStrForwardDiagonalHatch = "forward-diagnoal-hatch";
  public static final String KHStrRearwardDiagonalHatch = "rearward-diagnoal-hatch";
  public static final String KHStrHorizontalHatch = "horizontal-hatch";
  public static final String KHStrVerticalHatch = "vertical-hatch";
  public static final String KHStrSquareCrossHatch = "square-cross-hatch";
  public static final String KHStrDiamondCrossHatch = "diamond-cross-hatch";
  
  /**
   * Border-style keywords; "inset" and "outset" are declared separately further down.
   */
  public static final String KHStrSolid = "solid";
  public static final String KHStrDashed = "dashed";
  public static final String KHStrDotted = "dotted";
  
  /**
   * Background properties; the repeat and position keywords for background-repeat are grouped near
   * the end of the class.
   */
  public static final String KHStrBackgroundColor = "background-color";
  public static final String KHStrBackgroundImage = "background-image";
  public static final String KHStrBackgroundPattern = "background-pattern";

  public static final String KHStrLineColor = "line-color";
  public static final String KHStrLineVAlign = "line-valign";

  /**
   * Timer event names follow the "on" prefix pattern of the handlers above.
   */
  public static final String KHStrOntimer = "ontimer";
  public static final String KHStrOnexpired = "onexpired";
  public static final String KHStrStep = "step";
  
  public static final String KHStrSpan = "span";
  public static final String KHStrDiv = "div";  
  
  /**
   * "red" is the only color declared here; the other color keywords are grouped near the end.
   */
  public static final String KHStrColor = "color";
  public static final String KHStrRed = "red";
  
  public static final String KHStrTable = "table";
  public static final String KHStrCaption = "caption";
  public static final String KHStrAlt = "alt";
  
  /**
   * Item style keys come in pairs, a plain one and a focus one, like the down and focus pairs
   * above.
   */
  public static final String KHStrAlpha = "alpha";
  public static final String KHStrItemStyle = "item-style";
  public static final String KHStrItemFocusStyle = "item-focus-style";

  public static final String KHStrLineHeight = "line-height";
  public static final String KHStrLineWrap = "line-wrap";
  public static final String KHStrListEmptyHtml = "list-empty-html";

  /**
   * Table row and cell tags (tr, td) follow "html", while the table and caption tags are declared
   * earlier.
   */
  public static final String KHStrHtml = "html";
  
  public static final String KHStrTr = "tr";
  public static final String KHStrTd = "td";

  /**
   * Meta tag pieces: an http-equiv refresh meta element carries its delay in the "content"
   * attribute.
   */
  public static final String KHStrMeta = "meta";
  public static final String KHStrRefresh = "refresh";  
  public static final String KHStrContent = "content";
  public static final String KHStrCharSet = "charset";

  public static final String KHStrImage = "image";
  
  public static final String KHStrBody = "body";
  public static final String KHStrBackground = "background";
  public static final String KHStrCache = "cache";

  public static final String KHStrLegend = "legend";
  public static final String KHStrTimer = "timer";
  
  public static final String KHStrRemark = "remark";
  public static final String KHStrScript = "script";
  public static final String KHStrHead = "head";
  
  /**
   * These differ from the DOM's camelCase innerHTML and innerText only in case, so a lookup keyed
   * on the DOM spelling finds them only after lowercasing.
   */
  public static final String KHStrInnerHtml = "innerhtml";
  public static final String KHStrInnerText = "innertext";
  
  /**
   * Values for the CSS display property, with "none" declared near the end.
   */
  public static final String KHStrDisplay = "display";
  public static final String KHStrInline = "inline";
  public static final String KHStrBlock = "block";
  
  public static final String KHStrBack = "back";
  public static final String KHStrForward = "forward";
  
  /**
   * Form submission attribute names and button type values; "submit" and "reset" are values of the
   * type attribute.
   */
  public static final String KHStrType = "type";
  public static final String KHStrSubmit = "submit";
  public static final String KHStrName = "name";
  public static final String KHStrId = "id";
  public static final String KHStrReset = "reset";
  
  public static final String KHStrFilter = "filter";
  public static final String KHStrCounter = "counter";
  
  public static final String KHStrInset = "inset";
  public static final String KHStrOutset = "outset";
  public static final String KHStrAction = "action";
  
  public static final String KHStrInputMode = "input-mode";

  /**
   * Attribute names for image maps follow: map and area are elements, coords and usemap are
   * attributes.
   */
  public static final String KHStrTabStop = "tabstop";

  public static final String KHStrLink = "link";

  public static final String KHStrMethod = "method";
  public static final String KHStrEncType = "enctype";

  public static final String KHStrMap = "map";
  public static final String KHStrArea = "area";
  public static final String KHStrCoords = "coords";

  public static final String KHStrSymbol = "symbol";
  
  public static final String KHStrUseMap = "usemap";

  /**
   * Body load event and a focus keyword; "focusing" and "direct-focus" are separate literals
   * further down.
   */
  public static final String KHStrOnLoad = "onload";
  public static final String KHStrFocus = "focus";

  public static final String KHStrPaddingLeft = "padding-left";
  public static final String KHStrPadding = "padding";
  
  /**
   * Ends with a period, unlike KHStrStyle, so it serves as a prefix: KHStrStyleDot + KHStrColor
   * yields "style.color".
   */
  public static final String KHStrStyleDot = "style.";

  public static final String KHStrCheck = "check";

  public static final String KHStrMargin = "margin";
  
  public static final String KHStrMarginTop = "margin-top";
  
  /**
   * "max-length" is hyphenated, so it matches only input spelled with the hyphen.
   */
  public static final String KHStrMaxLength = "max-length";
  
  public static final String KHStrMaxWidth = "max-width";

  public static final String KHStrMarginRight = "margin-right";

  /**
   * Positioning property; its values "absolute" and "relative" appear near the end.
   */
  public static final String KHStrPosition = "position";
  public static final String KHStrAnimation = "animation";
  
  public static final String KHStrComment = "comment";
  public static final String KHStrAnnotation = "annotation";

  public static final String KHStrLi = "li";

  public static final String KHStrClassId = "classid";

  public static final String KHStrDownStyle = "down-style";

  public static final String KHStrClass = "class";

  /**
   * Font properties; their keyword values (bold, italic, oblique and the size names) are grouped
   * at the end.
   */
  public static final String KHStrFontStyle = "font-style";
  public static final String KHStrFontFamily = "font-family";
  public static final String KHStrFontSize = "font-size";

  public static final String KHStrFontWeight = "font-weight";
  public static final String KHStrVisibility = "visibility";

  public static final String KHStrTextDecoration = "text-decoration";
  
  public static final String KHStrMarginBottom = "margin-bottom";
  public static final String KHStrPaddingBottom = "padding-bottom";

  public static final String KHStrMarginLeft = "margin-left";
  public static final String KHStrBorderWidth = "border-width";
  public static final String KHStrFloat = "float";

  public static final String KHStrBorderColor = "border-color";
  
  /**
   * Boolean-style attributes: in HTML, readonly and disabled act by being present, not by their
   * value.
   */
  public static final String KHStrReadOnly = "readonly";
  
  public static final String KHStrEnabled = "enabled";
  public static final String KHStrDisabled = "disabled";
  public static final String KHStrFocusSrc = "focus-src";
  
  public static final String KHStrFocusing = "focusing";

  public static final String KHStrDirectFocus = "direct-focus";;

  /**
   * These are strings, not booleans: KHStrTrue.equals(Boolean.toString(true)) holds, and
   * Boolean.parseBoolean(KHStrTrue) returns true.
   */
  public static final String KHStrTrue = "true";
  public static final String KHStrFalse = "false";
  public static final String KHStrError = "error";

  /**
   * Background keywords: "repeat-x" and "repeat-y" tile along one axis only, "no-repeat" draws the
   * image once.
   */
  public static final String KHStrTransparent = "transparent";  
  public static final String KHStrBackgroundRepeat = "background-repeat";  
  public static final String KHStrRepeat = "repeat";  
  public static final String KHStrNoRepeat = "no-repeat";
  public static final String KHStrRepeatX = "repeat-x";
  public static final String KHStrRepeatY = "repeat-y";
  public static final String KHStrBackgroundPosition = "background-position";
  
  /**
   * Media and download names sit outside HTML's own element set apart from "video".
   */
  public static final String KHStrVideo = "video";
  public static final String KHStrMusic = "music";
  
  public static final String KHStrDownload = "download";
  
  public static final String KHStrBlockQuote = "blockquote";
  
  /**
   * Values for "position"; "static" and "fixed" are not declared, so only these two can be matched
   * through this class.
   */
  public static final String KHStrAbsolute = "absolute";
  public static final String KHStrRelative = "relative";
  
  /**
   * A general keyword shared by several CSS properties, such as display and border-style.
   */
  public static final String KHStrNone = "none";
  
  /**
   * Named CSS color keywords; "red" is declared earlier beside "color".
   */
  public static final String KHStrBlack = "black";
  public static final String KHStrWhite = "white";
  public static final String KHStrGray = "gray";
  public static final String KHStrGreen = "green";
  public static final String KHStrBlue = "blue";
  public static final String KHStrCyan = "cyan";
  public static final String KHStrMagenta = "magenta";
  public static final String KHStrYellow = "yellow";
  
  /**
   * Device identifier key, not an HTML or CSS name.
   */
  public static final String KHStrImei = "imei";

  /**
   * CSS absolute font-size keywords, declared in ascending order from smallest to largest.
   */
  public static final String KHStrXXSmall = "xx-small";
  public static final String KHStrXSmall = "x-small";
  public static final String KHStrSmall = "small";
  public static final String KHStrMedium = "medium";
  public static final String KHStrLarge = "large";
  public static final String KHStrXLarge = "x-large";
  public static final String KHStrXXLarge = "xx-large";
  
  /**
   * Values for font-weight and font-style; "normal" is not declared.
   */
  public static final String KHStrBold = "bold";
  public static final String KHStrItalic = "italic";
  public static final String KHStrOblique = "oblique";

  /**
   * Values for text-decoration; both end the list with no trailing member after them.
   */
  public static final String KHStrLineThrough = "line-through";
  public static final String KHStrUnderline = "underline";
  
}
