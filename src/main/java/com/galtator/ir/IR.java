/*
 * Three count queries, the last one per brand index; each may throw.
 */
package com.galtator.ir;

public interface IR {
	int GetTotalCount() throws Exception;
	
	int GetBrandTotalCount() throws Exception;
	
	int GetBrandCount(int dwBrandIndex) throws Exception;
}
