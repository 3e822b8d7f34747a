package it.jalmerex.mbeans.classes;

/**
 * One line of the country table read by Countrys.
 */
public class Country {
    public String name;
    public String prefix;
    public String imageName;
    public int importance;
    public String iso;

    /**
     * The arguments go to the fields in the same order: name, prefix, imageName, importance, iso.
     */
    public Country(String _name, String _prefix, String _imageName, int _importance, String _iso) {
        name = _name;
        prefix = _prefix;
        imageName = _imageName;
        importance = _importance;
        iso = _iso;
    }
}
