package com.solvalio.pdf.util;

import javax.swing.JPopupMenu;

/**
 * The popup menu the annotations pane shows for an annotation.
 */
public class PageComponentPopup extends JPopupMenu {
}
