/*
 * Holds a dash array and phase. Tracking records this operator as the tracker's dash, and
 * rendering checks the array before applying it. Writing emits the array, or an empty one when it
 * is null.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the line dash pattern (d). An empty array, or one without a positive length, is a solid
 * line.
 */
public class DashOperator implements TrackedOp
{
	private float[] dash;
	private float phase;

	public DashOperator(float[] dash, float phase)
	{
		this.dash = dash;
		this.phase = phase;
	}

	public float[] getDash()
	{
		return dash;
	}

	public float getPhase()
	{
		return phase;
	}

	public void track(GraphicsStateTracker t)
	{
		t.dashOp = this;
	}

	public void render(GraphicsRenderer r)
	{
		boolean solid = true;
		// Any negative entry ends rendering without changing the dash. An empty, null or all-zero
		// array counts as solid: {0,0} sets null, while {3,0} is passed on unchanged.
		for (int i = 0; dash != null && i < dash.length; i++)
		{
			if (dash[i] < 0)
				return;
			if (dash[i] > 0)
				solid = false;
		}
		r.setDashPattern(solid ? null : dash, phase);
	}

	public void write(ContentStream c)
	{
		c.setDashPattern(dash == null ? new float[0] : dash, phase);
	}

	public Operator copy()
	{
		// The array is cloned, so the copy's dash can be edited independently of this one.
		return new DashOperator(dash == null ? null : (float[]) dash.clone(), phase);
	}

	public String getCommand()
	{
		return "d";
	}
}
