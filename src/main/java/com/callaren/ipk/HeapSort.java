/*
 * Sorts a Double array ascending in place: it builds a max-heap bottom-up, then repeatedly swaps
 * the root to the end and re-sifts the shrinking heap.
 */
package com.callaren.ipk;

/**
 * 堆排序，从小到大原地排列
 */
public class HeapSort {

	public void sort(Double[] a) {
		for (int i = a.length / 2 - 1; i >= 0; i--) {
			sift(a, i, a.length);
		}
		for (int n = a.length - 1; n > 0; n--) {
			swap(a, 0, n);
			sift(a, 0, n);
		}
	}

	private void sift(Double[] a, int i, int n) {
		int c;
		// The children of i sit at 2i+1 and 2i+2, and n bounds the part of the array that is still
		// heap.
		while ((c = 2 * i + 1) < n) {
			if (c + 1 < n && a[c + 1].compareTo(a[c]) > 0) {
				c++;
			}
			if (a[i].compareTo(a[c]) >= 0) {
				return;
			}
			swap(a, i, c);
			i = c;
		}
	}

	private void swap(Double[] a, int i, int j) {
		Double t = a[i];
		a[i] = a[j];
		a[j] = t;
	}
}
