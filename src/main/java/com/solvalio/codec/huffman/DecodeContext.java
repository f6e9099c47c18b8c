package com.solvalio.codec.huffman;

/**
 * The state of one decoding run that tables are built for.
 */
public class DecodeContext {
}
