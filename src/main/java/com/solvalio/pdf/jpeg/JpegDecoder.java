package com.solvalio.pdf.jpeg;

import java.io.IOException;

import com.solvalio.logging.Log;

public class JpegDecoder {
	
	/**
	 * Initialize the JPEG Decoder.
	 * 
	 * @param	expectedVersion	Client compatibility value.
	 * @throws 	JpegException  
	 */
	public static DecompressState create (int expectedVersion) throws JpegException {
		// Create the decompression state.
		DecompressState state = new DecompressState();

		// Only the value 90 is accepted. Any other value throws before the tables are touched.
		if (expectedVersion != 90) {
			throw new JpegException ("Bad libjpeg version." );
		}
		
		state.versionOk = true;

		// Initialize the dc tables.
		
		for (int i = 0; i < 4; i++) {
			state.dcTables[i] = null;
		}

		// Initialize the ac, quantization tables.
		
		for (int i = 0; i < 4; i++) {
			state.acTables [i] = null;
			state.quantTables [i] = null;
		}

		// Set up the header reader.
		state.headerReader = state.markerReader = new JpegMarkerReader(state);
		
		state.markers = new MarkerReader();
		
		// Ready to read the header.
		state.stage = 200;
		
		return state;
	}

	public static void setupColorSpace(DecompressState state) {
		switch (state.numComponents) {
			case 1 :
				state.outColorSpace = 1;
				state.outComponents = 1;
				break;
			case 3 :
				if (state.sawJfifMarker) {
					// JFIF implies YCbCr.
					state.outColorSpace = 3;
				} else if (state.sawAdobeMarker) {
					// If transform was specified.
					switch (state.adobeTransform) {
						case 0 : 
							state.outColorSpace = 2;
							break;
						case 1 : 
							state.outColorSpace = 3;
							break;
						default : 
							// Unknown transform, set to YCbCr.
							state.outColorSpace = 3;
							break;
					}
				} else {
					// No transform specified, look at color IDs.
					int cid0 = state.components[0].componentId;
					int cid1 = state.components[1].componentId;
					int cid2 = state.components[2].componentId;

					// Component IDs 1, 2, 3 select the same code as the JFIF case.
					if (cid0 == 1 && cid1 == 2 && cid2 == 3) {
						state.outColorSpace = 3;
					} else if (cid0 == 82 && cid1 == 71 && cid2 == 66) {
						state.outColorSpace = 2;
					} else {
						Log.message("JPEG: Unknown CS ID, assume it's YCbCr");
						state.outColorSpace = 3;
					}
				}
				state.outComponents = 2;
				break;
			case 4 :
				if (state.sawAdobeMarker) {
					// If transform was specified.
					switch (state.adobeTransform) {
						case 0 : 
							state.outColorSpace = 4;
							break;
						case 2 : 
							state.outColorSpace = 5;
							break;
						// For four components, only transform 0 gives 4. Transform 2 and any
						// unknown transform both give 5.
						default : 
							state.outColorSpace = 5;
							break;
					}
				} else {
					// No transform specified.
					state.outColorSpace = 4;
				}
				state.outComponents = 4;
				break;
			default :
				// Component counts other than 1, 3 and 4 mark both outputs as -1.
				state.outColorSpace = -1;
				state.outComponents = -1;
				break;
		}

		// Set defaults
		state.suspended = false;
		state.bufferFull = false;
		state.pendingRows = 0;
		
		// Ready for buffers.
		state.needsInit = true;
		state.firstPass = true;
	}

	// Reads input while the header is being processed and reports the result.
	public static int decode(DecompressState state, boolean nullImage) throws JpegException, IOException {
		int rc;
		
		// This method may be called only while the header is being read, that is, at stage 200 or
		// 201.
		if (state.stage != 200 && state.stage != 201) {
			throw new JpegException ("JPEG: Bad state: " + state.stage);
		}

		rc = decodeStep (state);
		if (rc == 1)
			rc = 1;
		else if (rc == 2) {
			// End of data with nullImage set is an error. Otherwise finishImage runs before 2 is
			// returned.
			if (nullImage)
				throw new JpegException ("JPEG: No image");
			state.finishImage();
			rc = 2;
		}

		return rc;
	}
	
	static int decodeStep (DecompressState state) throws JpegException, IOException {
		int rc;

		switch (state.stage) {
		
			// Read jpeg header and prepare for scanning.
			case 200 :
				// After the markers and frame are read, control falls through so the scan
				// processor runs in this same call.
				state.markers.readMarkers(state);
				state.frameReader.read(state);
				state.stage = 201;
				// Fall through.
				
			case 201 :
				rc = state.markers.scanProcessor.process (state);
				// The colour space is set up only once process returns 1. From stage 202 on, later
				// calls return 1 without reading input.
				if (rc == 1) {
					setupColorSpace (state);
					state.stage = 202;
				}
				break;
				
			// Header is complete.
			case 202 :
				rc = 1;
				break;
			
			// Stage 209 is not listed here and falls to the default case, which throws.
			case 203 :
			case 204 :
			case 205 :
			case 206 :
			case 207 :
			case 208 :
			case 210 :
				rc = state.markers.scanProcessor.process (state);
				break;
				
			default :
				throw new JpegException ("JPEG: Bad state: " + state.stage);
		}
		
		return rc;
	}

	/**
	 * Returns whether the end of the image was reached.
	 * @throws JpegException 
	 */
	boolean isReady(DecompressState state) throws JpegException {
		if (state.stage >= 200 && state.stage <= 210) {
			return state.markers.eoi;
		}
		throw new JpegException ("JPEG: Bad State: " + state.stage);
	}
	
	/**
	 * Returns whether the current scan is complete.
	 * @throws JpegException 
	 */
	boolean isComplete(DecompressState state) throws JpegException {
		// This is valid only after the header is complete, unlike isReady, which also accepts 200
		// and 201.
		if (state.stage >= 202 && state.stage <= 210) {
			return state.markers.scanComplete;
		}
		throw new JpegException ("JPEG: Bad State: " + state.stage);
	}

	/**
	 * Request to process remainder of data.
	 */
	boolean finish(DecompressState state) throws JpegException, IOException {
		// A stage of 205 or 206 that is not suspended is flushed through the restarter. Stage 207
		// jumps to 210, 210 passes through, and any other stage throws.
		if ((state.stage != 205 && state.stage != 206) || state.suspended) {
			if (state.stage == 207) {
				state.stage = 210;
			} else if (state.stage != 210) {
				throw new JpegException ("JPEG: Bad State: " + state.stage);
			}
		} else {
			if (state.bytesAvailable < state.minBytes)
				throw new JpegException ("JPEG: Too little data.");

			state.restarter.process (state);
			state.stage = 210;
		}
		
		// A false return means process returned 0 before EOI. Because the stage is now 210,
		// calling again is accepted.
		do {
			if (state.markers.eoi) {
				state.finishImage();
				return true;
			}
		} while (state.markers.scanProcessor.process (state) != 0);

		return false;
	}
}
