package com.solvalio.pdf.jpeg;

/**
 * One component of a frame: what the frame and scan headers say, and the geometry worked out from it.
 */
public class ComponentInfo {
	/** Identifier and position in the frame header */
	public int componentId, componentIndex;
	/** Sampling factors as the frame header gives them */
	public int hSampFactor, vSampFactor;
	/** Table selectors */
	public int quantTableNo, dcTableNo, acTableNo;

	/** Index of the component's coefficient data; vertical sampling factor */
	public int dataIndex, vFactor;
	/** Blocks of this component in one MCU of the current scan, across and down */
	public int hSamp, vSamp;
	/** Size of the component in blocks */
	public int widthBlocks, heightBlocks;
	/** Sample size of a block, and its height after the IDCT */
	public int blockSize, scaledBlockHeight;
	/** Block rows in the last row of MCUs */
	public int lastRowHeight;

	/** The quantisation table latched when the component's first scan starts */
	public ComponentTables.QuantTable quantTable;
	/**
	 * The inverse DCT for this component's blocks; FrameReader.read sets the 8x8 one for every
	 * component.
	 */
	public IdctBase idct;
}
