/*
 * Builds the optional-content layers of a document from its OCProperties dictionary and keeps each
 * layer keyed by its group dictionary. loadLayers first reads the D configuration into the base
 * state and the ON, OFF and view-usage sets. It then creates groups from Order, rbgroups and OCGs,
 * and createGroup consults those sets when it gives each new group its initial state. Groups met
 * in Order go into the ordered layer list. Groups met only through rbgroups or the OCGs array
 * reach the map alone, via getGroup, which creates a group only when its dictionary has no entry
 * yet.
 */
package com.solvalio.pdf.graphics.resources;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.OptionalContentGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class LayerManager {
    /**
     * Maps each group dictionary to its layer; getGroup looks here first, while createGroup and
     * putLayer overwrite entries.
     */
    private Hashtable layerMap;
    /**
     * Layers in Order sequence, plus any that putLayer adds with addToList set; getLayer and
     * getLayerCount index into it.
     */
    private Vector layerList;
    /**
     * Initial state for a group named in neither set: 1 means on, 0 means off.
     */
    private int defaultState;
    /**
     * One Vector per rbgroups entry, each holding that entry's groups; it stays null until
     * loadLayers finds a D dictionary.
     */
    private Vector radioGroups;
    private HashSet onSet;
    private HashSet offSet;
    /**
     * Groups named in a View-event AS entry whose own Usage dictionary has View usage; the OFF
     * array does not switch these off.
     */
    private HashSet viewSet;

    public LayerManager() {
        layerMap = new Hashtable();
        layerList = new Vector();
        defaultState = 1;
        onSet = new HashSet();
        offSet = new HashSet();
        viewSet = new HashSet();
    }

    /**
     * Groups from OCGs that are not listed in Order or rbgroups are created last, after the D
     * configuration is read, and are not added to the layer list. Returns the live layer list,
     * not a copy.
     */
    public Vector loadLayers(PDFDictionary dict) throws PDFException {
        PDFDictionary oc = (PDFDictionary) dict.get("OCProperties");
        if (oc != null) {
            PDFDictionary d = (PDFDictionary) oc.get("D");
            if (d != null) {
                PDFName baseState = (PDFName) d.get("BaseState");
                if (baseState != null && baseState.isNamed("OFF"))
                    defaultState = 0;
                // The sets are rebuilt on each load, so entries from an earlier call do not affect
                // state decisions.
                onSet = new HashSet();
                PdfArray on = (PdfArray) d.get("ON");
                if (on != null) {
                    for (int ctr = 0; ctr < on.size(); ctr++)
                        onSet.add(on.getResolved(ctr));
                }
                offSet = new HashSet();
                PdfArray off = (PdfArray) d.get("OFF");
                if (off != null) {
                    for (int ctr = 0; ctr < off.size(); ctr++) {
                        offSet.add(off.getResolved(ctr));
                    }
                }
                viewSet = new HashSet();
                PdfArray as = (PdfArray) d.get("AS");
                if (as != null) {
                    for (int ctr1 = 0; ctr1 < as.size(); ctr1++) {
                        PdfObject o = as.getResolved(ctr1);
                        if (o != null && o instanceof PDFDictionary) {
                            PdfObject event = ((PDFDictionary) o).get("Event");
                            // Only usage applications triggered by the View event count; entries
                            // for other events are ignored.
                            if (event != null && event instanceof PDFName && event.isNamed("View")) {
                                PdfArray ocgs1 = (PdfArray) ((PDFDictionary) o).get("OCGs");
                                if (ocgs1 != null) {
                                    for (int ctr = 0; ctr < ocgs1.size(); ctr++) {
                                        PdfObject group = ocgs1.getResolved(ctr);
                                        if (group != null && group instanceof PDFDictionary) {
                                            PdfObject usage = ((PDFDictionary) group).get("Usage");
                                            if (usage != null && usage instanceof PDFDictionary && OptionalContentGroup
                                                    .hasUsage((PDFDictionary) usage, "View"))
                                                viewSet.add(group);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                PdfArray order = (PdfArray) d.get("Order");
                // createGroup replaces any map entry made earlier, so a group in Order
                // gets a new object carrying its configured state.
                for (int ctr = 0; order != null && ctr < order.size(); ctr++) {
                    PdfObject g = order.getResolved(ctr);
                    if (g instanceof PDFDictionary) {
                        createGroup((PDFDictionary) g, true);
                        continue;
                    }
                    // A nested array is read one level deep: its dictionaries become layers, while
                    // arrays nested inside it are not visited.
                    if (g instanceof PdfArray) {
                        PdfArray ga = (PdfArray) g;
                        // label strings in a nested order array are skipped
                        for (int cctr = 0; cctr < ga.size(); cctr++) {
                            PdfObject subGroup = ga.getResolved(cctr);
                            if (subGroup instanceof PDFDictionary)
                                createGroup((PDFDictionary) subGroup, true);
                        }
                    }
                }
                PdfArray rbgroups = (PdfArray) d.get("rbgroups");
                this.radioGroups = new Vector();
                if (rbgroups != null) {
                    for (int ctr = 0; ctr < rbgroups.size(); ctr++) {
                        // Each entry must resolve to an array of group dictionaries; anything else
                        // fails here or below with ClassCastException.
                        PdfArray radioGroup = (PdfArray) rbgroups.getResolved(ctr);
                        Vector rg = new Vector();
                        for (int ctr1 = 0; ctr1 < radioGroup.size(); ctr1++) {
                            // getGroup reuses the layer already made from Order when there is one;
                            // a group found only here is created but kept out of the layer list.
                            OptionalContentGroup group =
                                    getGroup((PDFDictionary) radioGroup.getResolved(ctr1));
                            rg.add(group);
                            // Every member of one radio group receives the same Vector rg.
                            group.setRadioGroup(rg);
                        }

                        radioGroups.add(rg);
                    }
                }
            }
            // This step also runs when there is no D dictionary; with a fresh manager, every group
            // then gets state 1 and the list stays empty.
            PdfArray ocgs = (PdfArray) oc.get("OCGs");
            if (ocgs != null) {
                for (int ocgCtr = 0; ocgCtr < ocgs.size(); ocgCtr++) {
                    PdfObject ocgObj = ocgs.getResolved(ocgCtr);
                    if (ocgObj != null && ocgObj instanceof PDFDictionary)
                        getGroup((PDFDictionary) ocgObj);
                }
            }
        }
        return layerList;
    }

    private OptionalContentGroup createGroup(PDFDictionary d,
            boolean addToList) throws PDFException {
        // A group dictionary without a Name string fails here with NullPointerException or
        // ClassCastException.
        String name = ((PDFString) d.get("Name")).getString();
        // ON wins, OFF applies only outside viewSet, and otherwise the base state holds; for
        // example, a group in both OFF and viewSet gets 0 under BaseState OFF but 1 with no
        // BaseState.
        int state = defaultState;
        if (onSet.contains(d)) {
            state = 1;
        } else if (offSet.contains(d) && (!viewSet.contains(d))) {
            state = 0;
        }
        OptionalContentGroup g =
                new OptionalContentGroup(d.getRoot(), name, state);
        layerMap.put(d, g);
        if (addToList)
            layerList.add(g);
        return g;
    }

    public OptionalContentGroup getGroup(PDFDictionary d)
        throws PDFException
    {
        OptionalContentGroup g = (OptionalContentGroup)layerMap.get(d);
        if (g == null) {
            g = createGroup(d, false);
        }
        return g;
    }

    /**
     * Registers a caller-built layer for a dictionary, replacing any existing entry, and appends
     * it to the list only when addToList is true.
     */
    public void putLayer(PDFDictionary d, Layer l, boolean addToList) {
        layerMap.put(d, l);
        if (addToList)
            layerList.add(l);
    }

    public int getLayerCount() {
        return layerList.size();
    }

    /**
     * ctr is a zero-based list index; Vector.get throws ArrayIndexOutOfBoundsException outside 0
     * to getLayerCount() minus one.
     */
    public Layer getLayer(int ctr) {
        return (Layer) layerList.get(ctr);
    }

    /**
     * Returns every mapped layer, including those kept out of the list, as the Hashtable's live
     * values view in no set order.
     */
    public Collection getGroups() {
        return layerMap.values();
    }
}
