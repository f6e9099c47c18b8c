package com.solvalio.pdf.annot;

/**
 * A widget with an export value: the value its field takes when the widget is on.
 */
public interface ExportValue {
	String getExportValue();
}
