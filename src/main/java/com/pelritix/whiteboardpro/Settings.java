/*
 * Fixed values shared across the app: a build flag, version and update labels, the full release
 * notes text, and many string constants that name individual settings. Nothing here holds state,
 * and every member is a public static final constant. Primitive and String constants like these
 * are inlined into the classes that use them, so changing a value here requires recompiling those
 * classes as well, not just this one.
 */
package com.pelritix.whiteboardpro;

public class Settings
{	
	// Values
	public static final boolean isAmazon = false;
	public static final String PRO = "pro";
	/**
	 * This integer is kept apart from the dotted labels in UPDATE_V and CHANGE_LOG. Nothing here
	 * ties them together, so each one is edited on its own.
	 */
	public static final int VERSION = 59;
	public static final String UPDATE = "update";
	/**
	 * The version part of this label repeats the first heading of CHANGE_LOG, so a new release
	 * needs both updated.
	 */
	public static final String UPDATE_V = "Update v5.1.5 - 3/14/17";
	/**
	 * One string holds every release note, newest first. Entries are separated by a blank line
	 * (two newline characters). Each entry starts with a heading line and then lists its changes
	 * on lines that begin with a hyphen. Newer entries use an 'Update' heading and older ones a
	 * 'Version' heading, so code that splits this text cannot rely on a single heading word.
	 */
	public static final String CHANGE_LOG = "Update v5.1.5\n-Updated for modern phones\n-Photo notes feature temporarily disabled\n\nUpdate v5.1.4\n-Transparent edit mode fix\n-Bigger changes in development\n\nUpdate v5.1.3\n-Photo Notes Drawing Mode\n-Option to hide fullscreen toggle triangle\n\nUpdate v5.1.2\n-Photo Note Improvements\n\nUpdate v5.1.1\n-Predefined Colors fix\n\nUpdate v5.1\n-Photo Notes\n\nUpdate v5.0.4\n-Right align text\n-Camera permission removal\n\nUpdate v5.0.3\n-Image board cropping fix (2)\n-Fix for update issues\n\nUpdate v5.0.2\n-Image board cropping fix\n-Widget alarm icon fix\n\nUpdate v5.0.1\n-Fix for 5x5 widgets\n\nUpdate v5.0\n-Improved Layout\n-Improved Help\n-List Widget\n\nUpdate v4.5.5\n-Fix for Recording notes\n\nUpdate v4.5.4\n-Fix for Android 1.5 devices\n\nUpdate v4.5.3\n-Modification for ICS devices\n\nUpdate v4.5.2\n-Improved performance on tablets\n-Bulleted List inserts bullet when enabled\n-Fixed Marker Undo\n\nVersion 4.5.1\n-Added option to set Global Edit to transparent or opaque background\n-Added option to hide Global Edit notification icon\n-Marker edit now rotates\n\nVersion 4.5\n-Added new feature 'Global Edit'\n-Added 'Clear Checked' option to Checklists\n-Progress dialog added to Marker toggle\n-Updated developer e-mail\n\nVersion 4.4.3\n-Updated application icon\n\nVersion 4.4.2\n-Option to change Marker edit orientation\n-Option to prevent Save button from quitting\n\nVersion 4.4.1\n-Transparent Editing\n-Various Improvements\n\nVersion 4.4\n-Added Checklists\n-3x3 Widget Added\n-Fixed Load Archive issue\n\nVersion 4.3.2\n-Multiple Text notes\n-Auto capitalize after period\n-Predefined Colors in Quick Color\n-Improved Email Developer system\n-Fixed Marker Undo Force Close\n\nVersion 4.3.1\n-Xoom fixes\n-Other error fixes\n\nVersion 4.3\n-Bulleted Lists\n-Scroll by Bullet\n-Decreased Widget Padding\n\nVersion 4.2.3\n-If enabled, cursor set to end on open\n-Minor fixes\n\nVersion 4.2.2\n-Added ability to Load archived notes\n-Option to set cursor at end of text note when keyboard displays\n-Fixed FCs\n\nVersion 4.2.1\n-Fixed board link issue\n-Prevent Force Closings\n\nVersion 4.2\n-Link boards\n-Added 3x2 widget size\n-Optional Save button\n-Fixed scrolling force close\n\nVersion 4.1.1\n-Toggle button disappears when soft keyboard opens in Text edit\n-Option to display widget button guidance (in Other config)\n\nVersion 4.1\n-Added Multiple Marker Notes\n-New Feature: 'Archive'\n-Added Sliding Drawer\n-All wide widget sizes can choose to not rotate note in Marker config\n\nVersion 4.0\n-Added Audio Notes\n-Fixed Xoom issues\n-Added another tab to config for better organizing\n\nVersion 3.9.1\n-Added alarm indicator icon to widget\n-Added thick/thin erase sizes\n-Support for Xoom, app no longer completely relies on external storage\n-Improved Text Note Backup\n-Added Email, Help, and Change Log buttons to bottom of General Config\n\nVersion 3.9\n-Added Note Alarms\n-Added Rounded Corners to Edit Boards\n-Removed Title Bar in Edit\n-Added Icons to Config Buttons\n\nVersion 3.8\n-Added Google's App Protection System\n-Change Border Thickness\n-Added Ability to Save Multiple Templates\n-Predefined Colors\n-Fixed 2x1 3x1 4x1 4x2 Marker note share\n-Decreased Voice to Text widget button\n\nVersion 3.7\n-Added 1x1 1x2 2x1\n-Added 'Clear button to the Text menu\n-Deceased vertical padding for widgets\n-Added % indicator for transparency slider\n-Fixed border issue on newly added widgets\n\nVersion 3.6.1\n-Changed app_name back to 'Whiteboard Pro'\n\nVersion 3.6\n-2x3 widget size added\n-Fixed 'Problem Loading' in Landscape\n-Some borders made thinner by 1px (for consistency)\n-Changed app_name to 'Whiteboard Pro - Notes'\n\nVersion 3.5\n-Change text font + style\n\nVersion 3.4.1\n-Fixed Force Close in Marker Config landscape\n\nVersion 3.4\n-Change border radius\n-1x4 widget size added\n-3x1 widget size added\n\nVersion 3.3.2\n-Fixed Force Close on scroll issue\n\nVersion 3.3.1\n-Support for xlarge screens\n\nVersion 3.3\n-4x3 widget aize added\n-Minor border thickness improvements\n\nVersion 3.2\n-Improved configuration\n-Save/Apply default board settings\n-Addressed scrolling issue with multiple widgets\n\nVersion 3.1\n-5x5 Widget Size Added (Tablets)\n-Show/Hide Widgets from Widget Menu\n\nVersion 3.0\n-2x4 Widget Size Added\n\nVersion 2.9.1\n-Removed LVL\n\nVersion 2.9\n-Share Notes\n\nVersion 2.8\n-Menu Icons\n-Static Save Button\n-Removed French Locale\n-Added LVL Licensing\n\nVersion 2.7\n-Fixed backup issue\n-Fixed close on rotate\n-Translations to German, Spanish, French, Japanese\n\nVersion 2.6\n-Voice to Text note input\n\nVersion 2.5\n-Three Text/Marker toggle locations\n-Current Config setting is indicated\n\nVersion 2.4\n-Option for 4x2 widget notes to not rotate\n-Fixed issue where image board 2 affected image board 1\n\nVersion 2.3\n-Use Personal Photo for Board\n\nVersion 2.2\n-Board images hidden from Gallery\n\nVersion 2.1\n-Left align text notes\n\nVersion 2.0\n-Larger text sizes available\n\nVersion 1.9\n-Undo option\n-Set edit only text color\n-Code cleaning\n\nVersion 1.8\n-Previous package had download problem, fixed\n\nVersion 1.7\n-Fixed scroll rotation error, works for every device\n\nVersion 1.6\n-Fixed scroll from being killed by task killer\n-Text notes backup to sdcard\n-Improved board saving\n\nVersion 1.5\n-Scrolling text notes\n-Fixed 'Erase'\n\nVersion 1.4\n-Semi-Transparency\n-Specify Top Layer (text on marker OR marker on text)\n\nVersion 1.3\n-Removed 'Close' button, simply use phone's back button\n-Faster saving\n-Improved toggle\n\nVersion 1.2\n-Rounded corners (looks better)\n\nVersion 1.1\n-Slight border improvement";
	
	// Widget Config/Settings
	public static final String LAST_RESPONSE = "LAST_RESPONSE";
	/**
	 * WIDTH and HEIGHT hold the exact text 'Width' and 'Height'. TextDialog reads these keys from
	 * the 'WhiteboardPro' preferences through its own string literals, not through these
	 * constants, so changing the strings here would not reach it.
	 */
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	/**
	 * These three values are mixed-case phrases containing a space, unlike the upper-case names
	 * elsewhere in this class. Any lookup must match them exactly, spacing and case included.
	 */
	public static final String SCROLL_HEAD_SETTING = "Note Head";
	public static final String TEXT_HEAD_SETTING = "Text Head";
	public static final String MARKER_HEAD_SETTING = "Marker Head";
	/**
	 * Each guidance string equals its own constant name, as many members below also do, so a
	 * stored value is easy to trace back to its constant.
	 */
	public static final String GUIDANCE_SCROLL = "GUIDANCE_SCROLL";
	public static final String GUIDANCE_SPEECH = "GUIDANCE_SPEECH";
	public static final String GUIDANCE_AUDIO = "GUIDANCE_AUDIO";
	public static final String GUIDANCE_MARKER = "GUIDANCE_MARKER";
	
	// Default Settings
	public static final String DEFAULT_SETTINGS = "DEFAULT_SETTINGS";
	/**
	 * The grouping comments in this class only organise the source. Every constant is an
	 * independent string, and sitting under a header gives it no shared behaviour.
	 */
	public static final String ORIENTATION_LOCK_SETTING = "ORIENTATION_LOCK_SETTING";
	public static final String EDIT_MODE_LAYOUT = "EDIT_MODE_LAYOUT";
	public static final String HOME_EDIT_SETTING = "HOME_EDIT_SETTING";
	public static final String WIDGET_SORT_SETTING = "WIDGET_SORT_SETTING";
	
	// Text Settings
	public static final String TEXT_EDIT_SETTING = "TEXT_EDIT_SETTING";
	public static final String TEXT_EDIT_COLOR_SETTING = "TEXT_EDIT_COLOR_SETTING";
	public static final String TEXT_ABOVE_SETTING = "TEXT_ABOVE_SETTING";
	public static final String TEXT_BULLET_SETTING = "TEXT_BULLET_SETTING";
	/**
	 * Each bullet symbol is a one-character string except BULLET_NUMBER, which is the two letters
	 * 'NL'. Code that measures or strips a bullet therefore cannot assume a length of 1. Several
	 * symbols are written as Unicode escapes, which Java turns into single characters before
	 * compiling.
	 */
	public static final String BULLET_OPEN = "\u00ba";
	public static final String BULLET_FILL = "\u2022";
	public static final String BULLET_NUMBER = "NL";
	public static final String BULLET_CROSS = "\u2020";
	public static final String BULLET_CROSS2 = "\u2021";
	public static final String BULLET_CHECK = "\u221a";
	public static final String BULLET_LESS = "<";
	public static final String BULLET_GREATER = ">";
	public static final String BULLET_PLUS = "+";
	public static final String BULLET_MINUS = "-";
	public static final String BULLET_STAR = "*";
	public static final String BULLET_OTHER = "\u00DE";
	/**
	 * After the bullet symbols come more text-appearance setting names. These are names, not
	 * symbols to insert into a note.
	 */
	public static final String TEXT_ALIGN_SETTING = "TEXT_ALIGN_SETTING";
	public static final String TEXT_STYLE_SETTING = "TEXT_STYLE_SETTING";
	public static final String TEXT_TYPEFACE_SETTING = "TEXT_TYPEFACE_SETTING";
	public static final String TEXT_SIZE_SETTING = "TEXT_SIZE_SETTING";
	public static final String TEXT_COLOR_SETTING = "TEXT_COLOR_SETTING";
	/**
	 * The scroll names come in three parts: whether scrolling is on, what it scrolls by, and how
	 * far.
	 */
	public static final String TEXT_SCROLL_SETTING = "TEXT_SCROLL_SETTING";
	public static final String TEXT_SCROLL_BY_SETTING = "TEXT_SCROLL_BY_SETTING";
	public static final String TEXT_SCROLL_AMOUNT_SETTING = "TEXT_SCROLL_AMOUNT_SETTING";
	public static final String TEXT_VOICE_SETTING = "TEXT_VOICE_SETTING";
	
	// Marker Settings
	public static final String MARKER_SIZE_SETTING = "MARKER_SIZE_SETTING";
	/**
	 * Marker names follow the same pattern as the text ones: each value equals its identifier.
	 */
	public static final String MARKER_COLOR_SETTING = "MARKER_COLOR_SETTING";
	public static final String MARKER_TOGGLE_SETTING = "MARKER_TOGGLE_SETTING";
	
	// Audio Settings
	public static final String AUDIO_BUTTON_SETTING = "AUDIO_BUTTON_SETTING";
	/**
	 * AUDIO_ICON and ALARM_ICON do not carry the _SETTING suffix that their neighbours use, but
	 * their strings still equal their identifiers.
	 */
	public static final String AUDIO_ICON = "AUDIO_ICON";
	public static final String ALARM_ICON = "ALARM_ICON";
	
	// Board Settings
	public static final String GLOBAL_BACKGROUND_SETTING = "GLOBAL_BACKGROUND_SETTING";
	/**
	 * Board and border colour each have a separate alpha name, so colour and transparency are
	 * identified independently.
	 */
	public static final String BOARD_COLOR_SETTING = "BOARD_COLOR_SETTING";
	public static final String BOARD_ALPHA_SETTING = "BOARD_ALPHA_SETTING";
	public static final String BORDER_COLOR_SETTING = "BORDER_COLOR_SETTING";
	public static final String BORDER_ALPHA_SETTING = "BORDER_ALPHA_SETTING";
	public static final String BORDER_RADIUS_SETTING = "BORDER_RADIUS_SETTING";
	public static final String BORDER_THICKNESS_SETTING = "BORDER_THICKNESS_SETTING";
	public static final String FULLSCREEN_TOGGLE_SETTING = "FULLSCREEN_TOGGLE_SETTING";
	
	// Other Settings
	public static final String SAVE_BUTTON_SETTING = "SAVE_BUTTON_SETTING";
	/**
	 * Like the settings above, these values are plain upper-case names that equal their
	 * identifiers.
	 */
	public static final String HIDDEN_TAB_SETTING = "HIDDEN_TAB_SETTING";
	
	// Global Edit System
	public static final String GLOBAL_EDIT = "GLOBAL_EDIT_";
	/**
	 * GLOBAL_EDIT ends with an underscore, so text appended to it stays separated from the prefix.
	 * GLOBAL_HIDE_SETTING is a complete name with no trailing underscore.
	 */
	public static final String GLOBAL_HIDE_SETTING = "GLOBAL_HIDE_SETTING";
	
	// Account Information
	public static final String EMAIL = "notes.developer";
	/**
	 * EMAIL and DOMAIN each hold one part of a single contact value, and neither is complete
	 * alone. The second part already begins with the '@' separator, so joining the two needs no
	 * extra character.
	 */
	public static final String DOMAIN = "@gmail.com";
	
	// Hard Coded Setting Values
	public static final String LINK_PRIMARY = "LINK_PRIMARY_";
	/**
	 * LINK_PRIMARY, LINK_WSIZE, LINK_WID, MARKER_SELECT and TEXT_SELECT end in an underscore, so
	 * each value differs from its identifier and reads as a prefix. PHOTO_MODE and
	 * PHOTO_POINT_SETTING below are whole names without one.
	 */
	public static final String LINK_WSIZE = "LINK_WSIZE_";
	public static final String LINK_WID = "LINK_WID_";
	public static final String MARKER_SELECT = "MARKER_SELECT_";
	public static final String TEXT_SELECT = "TEXT_SELECT_";
	public static final String PHOTO_MODE = "PHOTO_MODE";
	public static final String PHOTO_POINT_SETTING = "PHOTO_POINT_SETTING";
}
