/*
 * Per-copy runtime data for the tracking step, holding no state beyond what BaseStepData provides.
 */
package com.quaralia.dxp.trans.step.datats;

import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class EpointDatatsData extends BaseStepData implements StepDataInterface
{

	/**
	 * Constructor
	 * 
	 */
	public EpointDatatsData()
	{
		super();
	}

}
