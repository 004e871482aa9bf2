/*
 * Corrects a longitude/latitude pair by adding offsets stored per 0.1-degree grid cell in a SQLite
 * table, with an in-memory cache in front of the database. getfixed1P applies the offset of the
 * one cell holding the point, while getfixed4P fetches the four cells around it and blends them by
 * where the point sits in its cell. Both go through getOffset, which builds an integer key with
 * getKey, checks the cache, and on a miss queries the table and stores the result in the next slot
 * of a 200-slot key ring. When any lookup throws, the input point comes back unchanged.
 */
package com.belraria.location;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class GMapFix {

	/**
	 * Walks 50 points diagonally in 0.01-degree steps from a fixed start and prints each corrected
	 * pair as latitude,longitude, since arr[1] holds latitude.
	 */
	public static void main(String args[]) throws Exception {
		double lng = 110.745196;
		double lat = 30.768549;
		for (int i = 0; i < 50; i++) {
			lng += 0.01;
			lat += 0.01;
			
			double arr[] = getfixed4P(lng, lat);
			System.out.println(i + ": " + arr[1] + "," + arr[0]);
		}
	}

	/**
	 * The database path comes from the gmapfix.db system property, with a built-in default.
	 */
	static private String dbFile = System.getProperty("gmapfix.db", "/media/cryptofs/apps/usr/palm/applications/com.wibozi.gmapfix/gmapfix.db");

	static {
		try {
			// Registers the SQLite JDBC driver so DriverManager can open jdbc:sqlite URLs; without
			// it getConnection throws, and the fix methods return the input unchanged.
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes the key ring and the map's initial capacity once, when the class loads.
	 */
	public static int cacheSize = 200;
	private static int[] cachedKeys = new int[cacheSize];
	private static Map<Integer, double[]> cachedOffset = new HashMap<Integer, double[]>(cacheSize * 2);

	// initial index =0, max = cache length-1
	private static int index = 0;
	/**
	 * Turns true at the first wrap of index and stays true, so from then on each insert first
	 * evicts the key already held in that slot.
	 */
	private static boolean earase = false;


	/**
	 * 1-order , bad precision
	 */
	public static double[] getfixed1P(double lng, double lat) {
		// Truncation toward zero gives the cell index: 110.84 becomes 1108.
		int lng10 = (int) (lng * 10);
		int lat10 = (int) (lat * 10);

		double[] offset1 = null;
		try { 
			// If the lookup throws, the position is returned uncorrected.
			offset1 = getOffset(lng10, lat10);
		} catch (Exception e) { 
			e.printStackTrace();
			return new double[] { lng, lat };
		} 

		// offset1[0] is the longitude offset and offset1[1] the latitude offset.
		return new double[] { lng + offset1[0], lat + offset1[1] };
	}


	/**
	 * 4-order, average the 4 orders; better precision
	 */
	public static double[] getfixed4P(double lng, double lat) {

		// The point lies in the cell whose lower corner is (lng10, lat10); lng11 and lat11 give
		// the opposite corner.
		int lng10 = (int) (lng * 10);
		int lat10 = (int) (lat * 10);

		int lng11 = lng10 + 1;
		int lat11 = lat10 + 1;

		double[] offset1 = null;
		double[] offset2 = null;
		double[] offset3 = null;
		double[] offset4 = null;
		try { 
			// The four corners are (left,bottom), (left,top), (right,bottom), (right,top); any
			// failing lookup falls back to the uncorrected point.
			offset1 = getOffset(lng10, lat10);
			offset2 = getOffset(lng10, lat11);
			offset3 = getOffset(lng11, lat10);
			offset4 = getOffset(lng11, lat11);
		} catch (Exception e) { 
			e.printStackTrace();
			return new double[] { lng, lat };
		}

		double offsetLngLeft = (offset1[0] + offset2[0]) / 2;
		double offsetLngRight = (offset3[0] + offset4[0]) / 2;

		// Weights are the fractional distances into the cell and sum to 1: lng 110.755196 gives
		// lng*10 = 1107.55196, so xWeightLeft 0.55196 and xWeightRight 0.44804.
		double xWeightLeft = lng * 10 - lng10;
		double xWeightRight = lng11 - lng * 10;

		// Each side's offset is weighted by the distance to the other side, so a point on the left
		// edge (xWeightLeft 0) takes the left offset alone.
		double offsetLng = offsetLngLeft * xWeightRight + offsetLngRight * xWeightLeft;


		// Latitude is blended the same way, with bottom and top sides each averaged over their two
		// corners.
		double offsetLatBottom = (offset1[1] + offset3[1]) / 2;
		double offsetLatTop = (offset2[1] + offset4[1]) / 2;

		double yWeightBottom = lat * 10 - lat10;
		double yWeightTop = lat11 - lat * 10;

		double offsetLat = offsetLatBottom * yWeightTop + offsetLatTop * yWeightBottom;

		return new double[] { lng + offsetLng, lat + offsetLat };
	}

	/**
	 * Joins the decimal digits of both indices and parses them, so getKey(1107, 307) gives
	 * 1107307; a joined value past the int range makes parseInt throw, which the fix methods
	 * catch.
	 */
	public static int getKey(int lng, int lat) {
		return Integer.parseInt(String.valueOf(lng) + String.valueOf(lat));
	}

	/**
	 * Returns {lngOffset, latOffset} for one cell; the array is the one held in the cache, so
	 * callers must not change it.
	 */
	private static double[] getOffset(int lng10, int lat10) throws Exception {
		int key = getKey(lng10, lat10);
		// look up the cache first
		double[] offset = cachedOffset.get(key);
		if (offset == null) { 
			// query from database
			offset = new double[2];
			Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
			try {
				String sql = "Select lockey, offset_lng, offset_lat from fixdata where lockey = " + key;
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);

				// A cell absent from the table yields a zero offset, which is cached like a real
				// row and not queried again.
				if (rs.next()) {
					offset[0] = rs.getDouble(2);
					offset[1] = rs.getDouble(3);
				} else {
					offset[0] = 0;
					offset[1] = 0;
				}

				rs.close();
				stmt.close();
			} finally {
				// closing the connection also closes a statement or result set left open by a failure
				conn.close();
			}

			// push cache
			synchronized (cachedKeys) {
				// reach limit
				if (index == cacheSize) {
					// index reaches cacheSize only after the last slot is filled, so this resets
					// it to 0.
					index = index % cacheSize;
					earase = true;
				}

				if (earase) {
					cachedOffset.remove(cachedKeys[index]);
				}

				cachedKeys[index] = key;
				cachedOffset.put(key, offset);
				index++;
			}
		}

		return offset;
	}
}
