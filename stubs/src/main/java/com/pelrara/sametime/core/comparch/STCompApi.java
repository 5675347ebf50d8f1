// Stand-in for the community server toolkit: the marker type of a component's service API.
package com.pelrara.sametime.core.comparch;

public interface STCompApi {
}
