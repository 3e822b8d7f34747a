/*
 * Loads a country table from a raw resource when constructed and keeps each column in its own
 * list, plus one Country object per row. Index i in every list refers to the same line of the
 * file. The getters return the live lists, and each setter replaces one list without touching the
 * others, so callers must keep them aligned.
 */
package it.jalmerex.mbeans.classes;

import android.content.Context;

import it.jalmerex.mbeans.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Countrys {
	
	/**
	 * One Country per line, built from five of the six columns; the quick-search value is not
	 * passed to it.
	 */
	private List<Country> countrys = new ArrayList<Country>();
	private List<String> countryNames = new ArrayList<String>();
	private List<String> countryPrefix = new ArrayList<String>();
	private List<String> countryImageName = new ArrayList<String>();
	private List<Integer> countryImportance = new ArrayList<Integer>();
	private List<Integer> countryPrefixQuickSearch = new ArrayList<Integer>();
	private List<String> countryIso = new ArrayList<String>();
	
	public Countrys(Context c){
		createLists(c);
	}

	public List<Country> getCountrys() {
		return countrys;
	}

	public void setCountrys(List<Country> countrys) {
		this.countrys = countrys;
	}

	public List<String> getCountryNames() {
		return countryNames;
	}
	public List<Integer> getCountryImportance() {
		return countryImportance;
	}
	public void setCountryImportance(List<Integer> countryImportance) {
		this.countryImportance = countryImportance;
	}
	public void setCountryNames(List<String> countryNames) {
		this.countryNames = countryNames;
	}

	public List<String> getCountryPrefix() {
		return countryPrefix;
	}

	public void setCountryPrefix(List<String> countryPrefix) {
		this.countryPrefix = countryPrefix;
	}

	public List<String> getCountryImageName() {
		return countryImageName;
	}

	public void setCountryImageName(List<String> countryImageName) {
		this.countryImageName = countryImageName;
	}

	private void createLists(Context c)
    { 	
    	// The stream is read in full inside the constructor, so building this object performs
    	// resource I/O.
    	InputStream is = c.getResources().openRawResource(R.raw.stati2);
    	
    	// The file is decoded as ISO-8859-1, so names with accented characters must be saved in
    	// that encoding.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("iso-8859-1"))); 
        String line = ""; 
        String[] RowData;  
        int current = 0;
        
        try
        { 
            while ((line = reader.readLine()) != null) 
            {   
            	// split drops trailing empty fields. For example, a line like "a;b;c;1;2;" yields
            	// only five elements, so reading RowData[5] throws and aborts the constructor.
            	RowData = line.split(";");

                /*0: Codice
                  1: iso
                  2: Nome Immagine bandiera
                  3: (int) Importanza nelle liste
                  4: Prefisso per la ricerca rapida
                  5: Nome Completo
                  */

                countryNames.add(current, RowData[5]);
                // Columns 3 and 4 must be integers, or NumberFormatException escapes the
                // constructor.
                countryImportance.add(current, Integer.parseInt(RowData[3]));
                countryImageName.add(current, RowData[2]);
                countryPrefix.add(current, RowData[0]);
                countryPrefixQuickSearch.add(current, Integer.parseInt(RowData[4]));
                countryIso.add(current, RowData[1]);
                
                //Crea l'oggetto country
                Country country = new Country(RowData[5], RowData[0], RowData[2], Integer.parseInt(RowData[3]), RowData[1]);
                countrys.add(country);
                
                // current always equals the list sizes, so add(current, …) appends to the end.
                current++;
            }
        }
            catch(IOException ex)
        {
        }
            finally
        {
            // The stream is closed even after a read error. Lists then keep only the rows read
            // before the failure, because the IOException is swallowed.
            if (is != null) 
            {
                try 
                {
                    is.close();
                } 
                    catch (IOException e) 
                 {
                 }
           }
        }	
    } 

	/**
	 * Exposed only as a separate list, aligned by index with the others.
	 */
	public List<Integer> getCountryPrefixQuickSearch() {
		return countryPrefixQuickSearch;
	}

	public void setCountryPrefixQuickSearch(List<Integer> countryPrefixQuickSearch) {
		this.countryPrefixQuickSearch = countryPrefixQuickSearch;
	}

	public List<String> getCountryIso() {
		return countryIso;
	}

	public void setCountryIso(List<String> countryIso) {
		this.countryIso = countryIso;
	}
	
}
