package com.solvalio.pdf.jpeg;

/**
 * A quantisation table as a DQT segment defines it.
 */
public class QuantTable extends ComponentTables.QuantTable {
}
