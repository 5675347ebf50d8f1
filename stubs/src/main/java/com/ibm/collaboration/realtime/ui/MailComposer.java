/*
 * Stand-in for the client platform's mail composer. Instead of opening the user's mail program it
 * writes the message (subject and the path of the attached file) to an outbox folder, the
 * "mail.outbox" system property or ~/.meetings/outbox, one file a message.
 */
package com.ibm.collaboration.realtime.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class MailComposer {

	private String subject = "";
	private File file;

	public MailComposer(Object recipients) {
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * "Sends" the message: writes it to the outbox. Returns the message file, or null when it
	 * could not be written.
	 */
	public File invoke() {
		try {
			return write();
		} catch (IOException e) {
			java.util.logging.Logger.getLogger(MailComposer.class.getName()).warning("Mail not written: " + e.getMessage());
			return null;
		}
	}

	private File write() throws IOException {
		File outbox = new File(System.getProperty("mail.outbox",
				System.getProperty("user.home") + File.separator + ".meetings" + File.separator + "outbox"));
		outbox.mkdirs();
		File message = new File(outbox, "mail-" + System.currentTimeMillis() + ".txt");
		Writer w = new OutputStreamWriter(new FileOutputStream(message), "UTF-8");
		try {
			w.write("Subject: " + subject + "\n");
			if (file != null) {
				w.write("Attachment: " + file.getAbsolutePath() + "\n");
			}
		} finally {
			w.close();
		}
		return message;
	}
}
