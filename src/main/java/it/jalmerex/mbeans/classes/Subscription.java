/*
 * Holds a subscription offer's name, full and discounted prices, and validity in months, exposed
 * through plain getters and setters that do no checks.
 */
package it.jalmerex.mbeans.classes;

public class Subscription {
	private String name;
	/**
	 * The boxed prices stay null until set, so callers that unbox them must set them first.
	 */
	private Double fullPrice;
	private Double discountPrice;
	private int validityMonths;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Double getFullPrice() {
		return fullPrice;
	}
	public void setFullPrice(Double fullPrice) {
		this.fullPrice = fullPrice;
	}
	public Double getDiscountPrice() {
		return discountPrice;
	}
	public void setDiscountPrice(Double discountPrice) {
		this.discountPrice = discountPrice;
	}
	public int getValidityMonths() {
		return validityMonths;
	}
	public void setValidityMonths(int validityMonths) {
		this.validityMonths = validityMonths;
	}
}
