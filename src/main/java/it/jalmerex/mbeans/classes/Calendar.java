/*
 * Holds a calendar name and id; toString returns only the name.
 */
package it.jalmerex.mbeans.classes;

public class Calendar {
	public String name;
	public String id;
	
    public Calendar(String _name, String _id) {
    	name = _name;
    	id = _id;
	}
    
    public String toString() {
        return name;
    }
}
