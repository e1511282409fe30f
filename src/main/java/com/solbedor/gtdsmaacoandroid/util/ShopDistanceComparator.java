/*
 * Orders shops nearest first by distance, treating a pair as equal when either shop or either
 * distance is null.
 */
package com.solbedor.gtdsmaacoandroid.util;

import com.solbedor.gtdsmaacoandroid.dao.Shop;

import java.util.Comparator;

public class ShopDistanceComparator implements Comparator<Shop> {
	@Override
	public int compare(Shop shop1, Shop shop2) {
		int result = 0;

		if (shop1 != null && shop2 != null) {
			Double distance1 = shop1.getDistance();
			Double distance2 = shop2.getDistance();

			if (distance1 != null && distance2 != null) {
				// Double.compareTo returns a negative value for 1.5 versus 3.0, so the nearer shop
				// sorts first.
				result = distance1.compareTo(distance2);
			}
		}

		return result;
	}
}
