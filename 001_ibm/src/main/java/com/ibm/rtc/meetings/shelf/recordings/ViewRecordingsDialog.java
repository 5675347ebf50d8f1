/*
 * Dialog listing a room's server recordings in a two-column table of name and format.
 * configureRecordingInfo must run before the dialog opens, since the title uses the space name.
 * The table is filled while the dialog area is built, from fetchRecordings, which asks the server
 * through the given connection manager. Errors and an empty list each show as a single notice row
 * instead of recordings.
 */
package com.ibm.rtc.meetings.shelf.recordings;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.shelf.strings.Messages;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.connection.ResponseHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The room's server recordings (GET host/strecordings/&lt;space&gt; answers
 * {"recordings":[{"name":..,"format":..,"startTime":..}, ...]}), listed by name and format.
 */
public class ViewRecordingsDialog extends Dialog {

	private HttpClientManager httpClientManager;
	private String spaceId;
	private String spaceName;
	private boolean isHost;
	private Table table;

	public ViewRecordingsDialog(Shell parent) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public void configureRecordingInfo(HttpClientManager manager, String aSpaceId, String aSpaceName, boolean host) {
		this.httpClientManager = manager;
		this.spaceId = aSpaceId;
		this.spaceName = aSpaceName;
		this.isHost = host;
	}

	public boolean isHost() {
		return isHost;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(NLS.bind(Messages.recordings_dialog_title, spaceName));
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 400;
		data.heightHint = 200;
		table.setLayoutData(data);
		// The two columns, 280 and 100 pixels wide, match the two cells of each row
		// fetchRecordings returns.
		new TableColumn(table, SWT.LEFT).setWidth(280);
		new TableColumn(table, SWT.LEFT).setWidth(100);
		for (String[] row : fetchRecordings()) {
			new TableItem(table, SWT.NONE).setText(row);
		}
		return area;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	/**
	 * Rows of name and format; one row with a notice when there are none or the list can't be
	 * had.
	 */
	public List<String[]> fetchRecordings() {
		final List<String[]> rows = new ArrayList<String[]>();
		try {
			// URLEncoder writes a space as "+", which in a path is not a space, so it is turned
			// into "%20": "team room" becomes "team%20room".
			String url = httpClientManager.getHostURL() + "/strecordings/" + URLEncoder.encode(spaceId, "UTF-8").replaceAll("\\+", "%20");
			// The handler adds rows to the list this method returns, one row per recording on
			// status 200.
			httpClientManager.execMethod(new GetMethod(url), new ResponseHandler() {
				public void processResponse(int status, HttpMethod method) {
					if (status != 200) {
						// Any status other than 200 gives a single row with the status in the
						// message and an empty format cell.
						rows.add(new String[] { NLS.bind(Messages.recordings_dialog_error, Integer.valueOf(status)), "" });
						return;
					}
					try {
						JSONObject reply = JSONObject.parse(method.getResponseBodyAsString());
						JSONArray list = (JSONArray) reply.get("recordings");
						// A reply without "recordings" adds nothing; a recording missing a name or
						// format shows "null" in that cell.
						for (int i = 0; list != null && i < list.size(); i++) {
							JSONObject rec = (JSONObject) list.get(i);
							rows.add(new String[] { String.valueOf(rec.get("name")), String.valueOf(rec.get("format")) });
						}
					} catch (IOException e) {
						rows.add(new String[] { NLS.bind(Messages.recordings_dialog_error, e.getMessage()), "" });
					}
				}
			});
		} catch (IOException e) {
			rows.add(new String[] { NLS.bind(Messages.recordings_dialog_error, e.getMessage()), "" });
		}
		// No rows at all, whether the list was empty or missing, gives the empty notice.
		if (rows.isEmpty()) {
			rows.add(new String[] { Messages.recordings_dialog_empty, "" });
		}
		return rows;
	}
}
