/*
 * Holds a boolean grid whose rows are keyed by the values in indecies and whose columns are keyed
 * by the values in targets. Callers look up a cell by those values, not by array position.
 */
package org.norlara.meridianprc.core;

public class DecisionTable {
	private boolean mTable[][];
	private int[] mIndecies,mTargets;
	
	public DecisionTable(int[] indecies, int[]targets){
		mIndecies = indecies;
		mTargets = targets;
		mTable = new boolean[indecies.length][targets.length];
	}
	
	public void setRow(int mode, int index,boolean[] row) throws IllegalArgumentException{
		if (row.length != mTargets.length)
			throw new IllegalArgumentException("Row length must be the same as targets");
		mTable[locateIndex(index)] = row;
	}
	
	public void enable(int index, int ...targets){
		for (int t: targets)
			mTable[locateIndex(index)][locateTarget(t)] = true;
	}
	
	public void disable(int index, int ...targets){
		for (int t: targets)
			mTable[locateIndex(index)][locateTarget(t)] = false;
	}

	public void enableColumn(int target){
		for (int i = 0 ; i < mIndecies.length ; ++i)
			mTable[i][locateTarget(target)] = true;
	}
	
	public boolean get(int index,int target){
		return mTable[locateIndex(index)][locateTarget(target)];
	}
	
	/**
	 * A linear search returns the array position of a key, or -1 when it is not listed, so every
	 * method expects keys taken from the constructor arrays.
	 */
	private int locateIndex(int i){
		for (int j = 0 ; j < mIndecies.length ; ++j)
			if (mIndecies[j] == i)
				return j;
		return -1;
	}

	private int locateTarget(int t){
		for (int j = 0 ; j < mTargets.length ; ++j)
			if (mTargets[j] == t)
				return j;
		return -1;
	}
}
