/*
 * Holds the settings of one toolbar contribution, filled by setters, and builds its action lazily.
 * getAction creates the action once, from the extension element's class attribute. Without an
 * element, or when creation fails, it makes a disabled placeholder instead. It then copies id,
 * label, tooltip and image onto the action wherever the action left them unset. getDisplayOrder
 * feeds the toolbar ordering.
 */
package com.ibm.rtc.meetings.ui;

import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * One entry of the room toolbar contributions: an action (type 1), created from its extension
 * element's class on first use, or a label (type 0).
 */
public class PresentationContribution {

	private static final Logger logger = Logger.getLogger(PresentationContribution.class.getName());

	private int type;
	private String id;
	private String label;
	private String style;
	private String alignment;
	private String toolTipText;
	private ImageDescriptor imageDescriptor;
	/**
	 * Defaults to 0, so a contribution without an order ties with others at 0 and sorts before any
	 * positive order.
	 */
	private Integer displayOrder = Integer.valueOf(0);
	private IConfigurationElement configurationElement;
	private AbstractMeetingAction action;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getStyle() {
		return style;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	public void setImageDescriptor(ImageDescriptor imageDescriptor) {
		this.imageDescriptor = imageDescriptor;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getDisplayOrder() {
		return displayOrder.intValue();
	}

	public void setConfigurationElement(IConfigurationElement configurationElement) {
		this.configurationElement = configurationElement;
	}

	/**
	 * The action, created once. What the extension gives (id, name, tooltip, icon) fills what the
	 * action has not set itself. A label gets a disabled action that shows its text.
	 */
	public synchronized AbstractMeetingAction getAction() {
		// Synchronized with this null check so two first calls cannot create two actions.
		if (action == null) {
			if (configurationElement == null) {
				action = new LabelAction();
				action.setEnabled(false);
			} else {
				try {
					action = (AbstractMeetingAction) configurationElement.createExecutableExtension("class");
				} catch (CoreException e) {
					// A class that cannot be created is logged with the contribution id and
					// replaced by the same disabled placeholder used for labels.
					logger.log(Level.WARNING, "Action not created: " + id, e);
					action = new LabelAction();
					action.setEnabled(false);
				}
			}
			// Values the action set for itself win; the extension's values only fill gaps, and a
			// null label, tooltip or image is never copied.
			if (action.getId() == null) {
				action.setId(id);
			}
			if (action.getText() == null && label != null) {
				action.setText(label);
			}
			if (action.getToolTipText() == null && toolTipText != null) {
				action.setToolTipText(toolTipText);
			}
			if (action.getImageDescriptor() == null && imageDescriptor != null) {
				action.setImageDescriptor(imageDescriptor);
			}
		}
		return action;
	}

	private static class LabelAction extends AbstractMeetingAction {
		/**
		 * The placeholder ignores policies; it only shows text.
		 */
		protected void handlePolicyAvailable(Map policies) {
		}
	}

	public String toString() {
		// Falls back to the label for entries without an id.
		return "PresentationContribution[" + (id != null ? id : label) + ", " + displayOrder + "]";
	}
}
