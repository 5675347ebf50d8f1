/*
 * Holds remote and local annotations in separate id-keyed maps, each paired with a list that fixes
 * the drawing order. renderAnnotations draws every remote annotation and then every local one, so
 * local strokes are painted over remote ones. Selections are kept in their own list, which only
 * clearAnnotationSelections or clearAnnotations empties.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.graphics.GC;

/**
 * Models zero or more annotations.
 */
public class AnnotationModel {

	private HashMap<String, Annotation> annotationsById = null;
	private ArrayList<Annotation> annotationRenderList = null;
	private HashMap<String, Annotation> localAnnotationsById = null;
	private ArrayList<Annotation> localRenderList = null;
	private ArrayList<Annotation> selectedAnnotations = null;

	public AnnotationModel() {
		annotationsById = new HashMap<String, Annotation>();
		annotationRenderList = new ArrayList<Annotation>();
		localAnnotationsById = new HashMap<String, Annotation>();
		localRenderList = new ArrayList<Annotation>();
		selectedAnnotations = new ArrayList<Annotation>();
	}

	/**
	 * Replacing an id drops the old entry first, so the map and list never hold two annotations
	 * for one id, and a re-added annotation moves to the end of the draw order.
	 */
	public void addAnnotation(Annotation annotation) {
		String id = annotation.getId();
		removeAnnotation(id);
		annotationsById.put(id, annotation);
		annotationRenderList.add(annotation);
	}

	/**
	 * Returns null and leaves the list alone when the id is unknown.
	 */
	public Annotation removeAnnotation(String id) {
		Annotation annotation = annotationsById.remove(id);
		if (annotation != null)
			annotationRenderList.remove(annotation);
		return annotation;
	}

	public void addLocalAnnotation(Annotation annotation) {
		String id = annotation.getId();
		removeLocalAnnotation(id);
		localAnnotationsById.put(id, annotation);
		localRenderList.add(annotation);
	}

	public Annotation removeLocalAnnotation(String id) {
		Annotation annotation = localAnnotationsById.remove(id);
		if (annotation != null)
			localRenderList.remove(annotation);
		return annotation;
	}

	/**
	 * Also clears the local annotations and selections, whereas clearLocalAnnotations leaves the
	 * remote annotations and the selections in place.
	 */
	public void clearAnnotations() {
		clearLocalAnnotations();
		clearAnnotationSelections();
		annotationsById.clear();
		annotationRenderList.clear();
	}

	public void clearLocalAnnotations() {
		localAnnotationsById.clear();
		localRenderList.clear();
	}

	public void clearAnnotationSelections() {
		selectedAnnotations.clear();
	}

	public void selectAnnotation(Annotation annotation) {
		selectedAnnotations.add(annotation);
	}

	public void renderAnnotations(GC gc) {
		// Iterate through all remotely added annotations
		for (Annotation annotation : annotationRenderList) {
			annotation.render(gc);
		}
		// Iterate through all local annotations
		for (Annotation localAnnotation : localRenderList) {
			localAnnotation.render(gc);
		}
	}

}
