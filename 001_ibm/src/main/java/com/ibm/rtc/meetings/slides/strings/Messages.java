/*
 * Holds the slides UI's localized strings as public static fields. The Eclipse NLS class fills
 * these fields from a properties bundle when this class is first initialized.
 * NLS.initializeMessages matches each key in the bundle to the field of the same name and assigns
 * the text for the current locale. Callers then just read a field, such as
 * Messages.actions_share_label, with no lookup call. Adding a string takes both a field here and a
 * key in the bundle file. The fields must stay public, static and non-final so that the reflective
 * assignment can set them.
 */
package com.ibm.rtc.meetings.slides.strings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle, which NLS resolves as messages.properties in this package. When a
	 * locale-suffixed variant such as messages_fr.properties exists for the current locale, its
	 * values replace the default ones. The //$NON-NLS-1$ marker tells the Eclipse string
	 * externalization checks that this literal is a key, not text to translate.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.slides.strings.messages"; //$NON-NLS-1$

	/**
	 * Each field name is also its bundle key, matched exactly, including case and underscores. If
	 * a field is renamed without renaming its key, it gets no translation. NLS then fills it with
	 * a missing-message placeholder rather than leaving it null, so the problem appears as odd
	 * text in the UI instead of as an exception.
	 */
	public static String sharing_transcript_message;

	public static String actions_share_label;

	public static String actions_stopsharing_label;

	public static String actions_rename_label;

	public static String dialog_rename_title;

	public static String dialog_rename_message;

	public static String actions_remove_label;

	public static String actions_removeall_label;

	public static String actions_downloadall_label;

	public static String actions_paste_label;

	public static String actions_copy_label;

	public static String actions_download_label;

	public static String actions_cancel_label;

	public static String action_sendfile_label;

	public static String meeting_tools_erase_all_tooltip;

	public static String meeting_tools_erase_all_title;

	public static String meeting_tools_erase_all_message;

	public static String meeting_tools_erase_all_ok_button;

	public static String meeting_tools_erase_all_dlg_message;

	public static String meeting_tools_erase_all_dlg_clearpage_btn;

	public static String meeting_tools_erase_all_dlg_clearEntireFile_btn;

	public static String meeting_tools_pen_tooltip;

	public static String meeting_tools_highlighter_tooltip;

	public static String meeting_tools_color_ltgreen;

	public static String meeting_tools_color_red;

	public static String meeting_tools_color_pink;

	public static String meeting_tools_color_blue;

	public static String meeting_tools_color_ltblue;

	public static String meeting_tools_color_yellow;

	public static String meeting_tools_color_dkgreen;

	public static String meeting_tools_color_maroon;

	public static String meeting_tools_color_orange;

	public static String meeting_tools_color_purple;

	public static String meeting_tools_color_tan;

	public static String meeting_tools_color_olive;

	public static String meeting_tools_laser_pointer_tooltip;

	public static String previous_page_tooltip;

	public static String next_page_tooltip;

	public static String show_thumbnails_tooltip;

	public static String hide_thumbnails_tooltip;

	public static String create_slides_action;

	public static String get_slides_action;

	public static String goto_last_page_tooltip;

	public static String goto_first_page_tooltip;

	/**
	 * Like every field here, these are set only once, during class initialization. A key added to
	 * the properties file without a matching field is reported by NLS as unused and is otherwise
	 * ignored.
	 */
	public static String documentUploader_addAnotherFile;

	public static String documentUploader_browseFile_label;

	public static String documentUploader_browseFile_button;

	public static String documentUploader_browseFile_remove_tooltip;

	public static String documentUploader_browseFile_shareImmediately;

	public static String documentUploader_text;

	public static String documentUploader_size_error_title;

	public static String documentUploader_size_too_large_message;

	public static String documentUploader_size_too_small_message;

	public static String documentUploader_quota_reached_message;

	public static String toolbar_page_label;

	public static String toolbar_self_presenting_label;

	public static String toolbar_is_presenting_label;

	public static String toolbar_self_presenting_with_filename_label;

	public static String toolbar_other_presenting_with_filename_label;

	public static String content_name_label;

	public static String content_added_label;

	public static String content_added_date_label;

	public static String content_modified_date_label;

	public static String content_size_label;

	public static String content_size_unit_label;

	public static String content_times_shared_label;

	public static String content_conversion_label;

	public static String content_page_count_label;

	public static String content_size_label_kilobyte;

	public static String content_size_label_megabyte;

	public static String content_not_converted_label;

	public static String content_converted_locally_label;

	public static String content_convert_failed_label;

	public static String content_converted_server_label;

	public static String content_convert_failed_title;

	public static String download_failure_title;

	public static String download_failure_message;

	public static String download_failure_button;

	public static String upload_unknown_error_title;

	public static String upload_unknown_error_message;

	public static String document_added_stream_message;

	public static String document_updated_stream_message;

	public static String document_added_specific_file_stream_message;

	public static String document_updated_specific_file_stream_message;

	public static String document_added_screencap_message;

	public static String document_updated_screencap_message;

	public static String previewLabel;

	public static String content_details_stored;

	public static String content_details_version;

	public static String content_open_file;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class only holds statics, so no instance is ever made. The static block runs once per
	 * class loader, on first access to any field, so every field is filled before any caller can
	 * read it.
	 */
	private Messages() {
	}
}
