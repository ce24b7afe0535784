/*
 * Keeps the favourites as an insertion-ordered map from address to title, plus two parallel arrays
 * that hold them for JSON storage. Calls must follow this order: init() after loading, then add,
 * contains and remove, then finish() before saving. The array getters return only what was loaded
 * or what finish() last wrote, never later changes to the map.
 */
package com.garralia.titani.classes;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;

/**
 * Favourites, one entry per address in the order they were added. Gson saves the two parallel
 * arrays; init() builds the working list from them and finish() writes them back.
 */
public class Preferits {
	@Expose
	private String[] urls = null;
	@Expose
	private String[] titols = null;
	private LinkedHashMap<String, String> preferits = null;

	/**
	 * Must run before add, contains or remove, since the map is created only here.
	 */
	public void init() {
		preferits = new LinkedHashMap<String, String>();
		// Pairs the arrays by index up to the shorter one, and gives an empty map if either array
		// is null. A repeated address keeps its first position but takes the later title, so urls
		// {a,b,a} with titols {A,B,C} give a=C, b=B.
		for (int cont1 = 0; urls != null && titols != null && cont1 < urls.length && cont1 < titols.length; cont1++) {
			preferits.put(urls[cont1], titols[cont1]);
		}
	}

	public void finish() {
		// Keys and values iterate in the same insertion order, so the two arrays stay parallel.
		urls = preferits.keySet().toArray(new String[0]);
		titols = preferits.values().toArray(new String[0]);
	}

	public void add(String url, String titol) {
		preferits.put(url, titol);
	}

	public boolean contains(String url) {
		return preferits.containsKey(url);
	}

	public void remove(String url) {
		preferits.remove(url);
	}

	public String[] getUrlsAsArray() {
		return urls;
	}

	public String[] getTitolsAsArray() {
		return titols;
	}
}
