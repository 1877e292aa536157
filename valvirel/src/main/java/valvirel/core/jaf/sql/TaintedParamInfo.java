/*
 * Pairs a tainted parameter string with its taint data; only the package-private constructor sets
 * both.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

import valvirel.core.tainting.TaintData;

@Inaccessible
public class TaintedParamInfo {
	
	private final String taintedParam;
	
	private final TaintData[] taintData;
	
	TaintedParamInfo(String taintedParam, TaintData[] taintData) {
		this.taintedParam = taintedParam;
		this.taintData = taintData;
	}
	
	public String getTaintedParam() {
		return this.taintedParam;
	}
	
	/**
	 * Returns the stored array reference itself, so callers and this object share one array.
	 */
	public TaintData[] getTaintData() {
		return this.taintData;
	}
	
}
