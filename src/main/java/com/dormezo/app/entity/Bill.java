/*
 * Account change record read through getters, with amounts, balances and coins kept as strings.
 */
package com.dormezo.app.entity;

public class Bill implements Comparable<Bill> {
	private String changestype;
	private String changestime;
	private String changesamount;
	private String currentbalance;
	private String operatorway;
	private String remark;
	private String changescoin;
	private String currentcoin;
	private String reflectway;

	public String getChangestype() {
		return changestype;
	}

	public String getChangestime() {
		return changestime;
	}

	public String getChangesamount() {
		return changesamount;
	}

	public String getCurrentbalance() {
		return currentbalance;
	}

	public String getOperatorway() {
		return operatorway;
	}

	public String getRemark() {
		return remark;
	}

	public String getChangescoin() {
		return changescoin;
	}

	public String getCurrentcoin() {
		return currentcoin;
	}

	public String getReflectway() {
		return reflectway;
	}

	@Override
	public int compareTo(Bill another) {
		// Compares another against this, so sorting puts the larger changestime string first. For
		// example, "10:30" sorts before "09:15". String.valueOf turns a null time into "null"
		// instead of throwing.
		return String.valueOf(another.changestime).compareTo(String.valueOf(changestime));
	}
}
