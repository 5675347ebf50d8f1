/*
 * Shared keys and numbers for the meeting tools controller and the toolbar actions. They cover the
 * shared container the controller reads, the notification names it posts, JSON property names,
 * tool indices and the stroke width action IDs. Other classes compare these values as exact
 * strings or as suffixes, so changing one changes which updates and notifications they recognise.
 */
package com.ibm.rtc.meetings.documents.tools;

/**
 * Constants for the meeting tools component.
 * 
 */
public class MeetingToolsConstants {
	
	// General static strings
	public static final String MEETING_TOOLS_MAP = "meetings.map.tools";
	public static final String LASER_POINTER_IMAGE = "ST9_mtg_pointer_presenter.png";
	public static final String LASER_POINTER_NON_PRESENTER_IMAGE = "ST9_mtg_pointer_non-presenter.png";
	
	// Events for laser pointer
	public static final String LASER_POINTER_DELETED_EVENT = "LPDeleted";
	public static final String LASER_POINTER_MOVED_EVENT = "LPMoved";

	// Static strings for laser pointer (and pointer annotation) properties
	public static final String LASER_POINTER_ID = "lp";
	public static final String LASER_POINTER_TYPE_POINTER = "pointer";
	public static final String X_POSITION_ID = "x";
	public static final String Y_POSITION_ID = "y";
	
	// Events for pointer annotations
	public static final String ANNOTATION_CREATED = "AnnotationCreated";
	public static final String ANNOTATION_DELETED = "AnnotationDeleted";
	public static final String ANNOTATIONS_CLEARED = "AnnotationsCleared";
	public static final String ANNOTATIONS_END_OF_UPDATE = "AnnotationsUpdateEnd";

	// Static strings for pointer annotation properties
	public static final String ANNOTATION_ID_SEPARATOR = ".";
	public static final String ANNOTATION_TYPE = "type";
	public static final String ANNOTATION_TYPE_HIGHLIGHTER = "hl";
	public static final String POINT_LIST_ID = "points";
	public static final String COLOR_ID = "color";
	public static final String OPACITY_ID = "opacity";
	public static final String OPACITY_SHORT_ID = "o";
	public static final String STROKE_THICKNESS_ID = "thickness";
	public static final String STROKE_WIDTH_ID = "width";
	public static final String STROKE_WIDTH_SHORT_ID = "w";

	// Other event strings
	public static final String START_FULL_SCREEN = "startFullScreen";
	public static final String STOP_FULL_SCREEN = "stopFullScreen";
	public static final String MEETING_TOOLS_ARE_ACTIVE = "meetingToolsAreActive";
	
	/**
	 * Sizes the controller's per-tool active array, so each tool ID below must lie from 0 to this
	 * value minus one or setToolIsActive ignores it.
	 */
	public static final int NUMBER_OF_MEETING_TOOLS = 3;
	public static final int HIGHLIGHTER_TOOL_ID = 0;
	public static final int POINTER_TOOL_ID = 1;
	public static final int PEN_TOOL_ID = 2;
	
	/**
	 * The order here matches the widths 3, 12 and 18 in StrokeWidthActionDelegate, and index 1 is
	 * the option checked by default.
	 */
	public static final String[] STROKE_WIDTH_NAMES = {
		"com.ibm.rtc.meetings.slides.actions.strokeWidth.thin",
		"com.ibm.rtc.meetings.slides.actions.strokeWidth.medium",
		"com.ibm.rtc.meetings.slides.actions.strokeWidth.thick"
	};
}
