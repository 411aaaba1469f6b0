/*
 * Read-only holder for one recharge rule: four private fields, each returned by a getter, with no
 * setter or constructor that assigns them.
 */
package com.dormezo.app.entity;

public class RechargeRule {
	private String name;
	private double lowestmoney;
	private int presentedflag;
	private String presented;

	public String getName() {
		return name;
	}

	public double getLowestmoney() {
		return lowestmoney;
	}

	public int getPresentedflag() {
		return presentedflag;
	}

	public String getPresented() {
		return presented;
	}
}
