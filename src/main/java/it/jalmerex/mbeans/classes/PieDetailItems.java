/*
 * Mutable holder for one bar's count and colour, read by PieChart.
 */
package it.jalmerex.mbeans.classes;

public class PieDetailItems {
	public float percent;
	public int color;
	public int count;
}
