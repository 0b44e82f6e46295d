/*
 * A HashMap from path to size that keeps tailleKo equal to the sum of all stored sizes as entries
 * are put, replaced or removed.
 */
package com.privirio;

import java.util.HashMap;

public class FichiersList extends HashMap<String,Integer> 
{
	private static final long serialVersionUID = 1L;
	protected int tailleKo = 0;
	
	public int getTailleKo()
	{
		return this.tailleKo;
	}
	
	@Override
	public Integer put(String path, Integer taille)
	{
		// Adding first and then subtracting the replaced value keeps the total right. Example:
		// put("a",5) gives 5, then put("a",3) gives 8-5=3.
		tailleKo += taille;
		Integer ancienne = super.put(path, taille);
		if(ancienne != null)
			tailleKo -= ancienne;
		return ancienne;
	}
	
	@Override
	public Integer remove(Object path)
	{
		Integer taille = super.get(path);
		if(taille != null)
			tailleKo -= taille;
		return super.remove(path);
	}
}
