/*
 * Stand-in for the client platform's theme service interface (user style sheets). No
 * implementation is registered without the platform, so callers find none.
 */
package com.ibm.rcp.jface.themes;

import java.net.URL;

public interface IThemeService {

	boolean containUserStyleSheet(URL styleSheet);

	void removeUserStyleSheet(URL styleSheet);

	void applyUserStyleSheet(URL styleSheet);
}
