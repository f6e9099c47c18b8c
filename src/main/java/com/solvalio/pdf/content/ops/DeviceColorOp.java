package com.solvalio.pdf.content.ops;

/**
 * A colour operator of a device space (rg/RG, g/G, k/K).
 */
public interface DeviceColorOp extends ColorOp
{
}
