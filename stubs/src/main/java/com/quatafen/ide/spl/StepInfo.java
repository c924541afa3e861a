// Stand-in for the host engine (not rebuilt): what a step into a called script reports to the IDE.
package com.quatafen.ide.spl;

import com.quatafen.common.CellLocation;

public class StepInfo {
	public byte type;
	public CellLocation funcLocation;
	public CellLocation exeLocation;
	public int endRow;
	public String filePath;
}
