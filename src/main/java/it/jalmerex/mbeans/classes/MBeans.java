/*
 * Holds two separate MBean lists, inBeans and outBeans, stored and returned as the same references
 * without copying.
 */
package it.jalmerex.mbeans.classes;

import java.util.List;

public class MBeans {

	
	private List<MBean> inBeans;
	private List<MBean> outBeans;
	
	public void setInBeans(List<MBean> inBeans) {
		this.inBeans = inBeans;
	}

	public void setOutBeans(List<MBean> outBeans) {
		this.outBeans = outBeans;
	}


    public List<MBean> getInBeans() {
		return inBeans;
	}

    public List<MBean> getOutBeans() {
    	return outBeans;
    }
}
